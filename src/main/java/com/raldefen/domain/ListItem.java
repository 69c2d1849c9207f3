/*
 * Represents one entry of a server list read from JSON keys. As a RaldefenListItem its title is
 * the text and its url is the url field; getId is always null and getIcon is always 0.
 * CompanyProfile.initState reads getText and getUrl from these items to decide which sections a
 * company has.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class ListItem extends Model implements RaldefenListItem {
  @SerializedName("company")
  private String company;

  @SerializedName("thumb")
  private String thumb;

  @SerializedName("graphic")
  private String graphic;

  private String name;

  @SerializedName("text")
  private String text;

  @SerializedName("url")
  private String url;

  @SerializedName("link")
  private String link;

  @SerializedName("target_view")
  private String targetView;

  /**
   * Has no SerializedName annotation; setIsClient assigns it and isBig reports it, and it is false
   * until set.
   */
  private boolean isClient;

  public final static Parcelable.Creator<ListItem> CREATOR = new Parcelable.Creator<ListItem>() {

    @Override
    public ListItem createFromParcel(Parcel in) {
      return Model.createInstance(in, ListItem.class);
    }

    @Override
    public ListItem[] newArray(int size) {
      return new ListItem[size];
    }
  };

  public ListItem() {
  }

  @Override
  public String getTitle() {
    return this.text;
  }

  @Override
  public String getId() {
    return null;
  }

  @Override
  public String getUrl() {
    return this.url;
  }

  @Override
  public int getIcon() {
    return 0;
  }

  /**
   * Unlike Company, the result comes from the isClient flag, not from a type string.
   */
  public boolean isBig() {
    return isClient;
  }

  public String getCompany() {
    return company;
  }

  public String getGraphic() {
    return graphic;
  }

  public String getText() {
    return text;
  }

  /**
   * Changing text also changes getTitle and changes which section CompanyProfile.initState matches
   * for this item.
   */
  public void setText(String text) {
    this.text = text;
  }

  public String getLink() {
    return link;
  }

  public String getTargetView() {
    return targetView;
  }

  public void setIsClient(boolean isClient) {
    this.isClient = isClient;
  }

  @Override
  public String toString() {
    return "ListItem{" +
            "company='" + company + '\'' +
            ", thumb='" + thumb + '\'' +
            ", graphic='" + graphic + '\'' +
            ", name='" + name + '\'' +
            ", text='" + text + '\'' +
            ", url='" + url + '\'' +
            ", link='" + link + '\'' +
            ", targetView='" + targetView + '\'' +
            ", isClient=" + isClient +
            '}';
  }
}
