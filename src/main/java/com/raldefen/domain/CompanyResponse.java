/*
 * Top-level wrapper for a company response, holding the CompanyPage found under the "page" key;
 * getPage returns null when the JSON has no such key.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CompanyResponse extends Model implements Parcelable {
  @SerializedName("page")
  private CompanyPage page;

  public final static Parcelable.Creator<CompanyResponse> CREATOR = new Parcelable.Creator<CompanyResponse>() {

    @Override
    public CompanyResponse createFromParcel(Parcel in) {
      // Parcel restore delegates to Model.createInstance, like the other model classes.
      return Model.createInstance(in, CompanyResponse.class);
    }

    @Override
    public CompanyResponse[] newArray(int size) {
      return new CompanyResponse[size];
    }
  };

  public CompanyResponse() {
  }

  public CompanyPage getPage() {
    return page;
  }

  @Override
  public String toString() {
    return "CompanyResponse{" +
            "page=" + page +
            '}';
  }
}
