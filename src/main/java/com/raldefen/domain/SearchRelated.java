/*
 * Holds the related part of a search response: a list of related searches and a list under the
 * "csi" key, both of ListItem objects. Only the related searches have a getter.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchRelated extends Model implements Parcelable {
  @SerializedName("related_searches")
  private List<ListItem> relatedSearches;

  @SerializedName("csi")
  private List<ListItem> csi;

  public static final Parcelable.Creator<SearchRelated> CREATOR = new Parcelable.Creator<SearchRelated>() {

    @Override
    public SearchRelated createFromParcel(Parcel in) {
      return Model.createInstance(in, SearchRelated.class);
    }

    @Override
    public SearchRelated[] newArray(int size) {
      return new SearchRelated[size];
    }
  };

  public SearchRelated() {
  }

  public List<ListItem> getRelatedSearches() {
    return relatedSearches;
  }
}
