/*
 * Top-level wrapper that holds the ListItemPage under the "page" key, mirroring CompanyResponse;
 * getPage returns null when that key is missing.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ListItemResponse extends Model implements Parcelable {
  @SerializedName("page")
  private ListItemPage page;

  public final static Parcelable.Creator<ListItemResponse> CREATOR = new Parcelable.Creator<ListItemResponse>() {

    @Override
    public ListItemResponse createFromParcel(Parcel in) {
      // Delegates parcel restore to Model.createInstance with this class as the target type.
      return Model.createInstance(in, ListItemResponse.class);
    }

    @Override
    public ListItemResponse[] newArray(int size) {
      return new ListItemResponse[size];
    }
  };

  public ListItemResponse() {
  }

  public ListItemPage getPage() {
    return page;
  }

  @Override
  public String toString() {
    return "ListItemResponse{" +
            "page=" + page +
            '}';
  }
}
