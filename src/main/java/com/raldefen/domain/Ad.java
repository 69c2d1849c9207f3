/*
 * Holds one banner ad that Gson fills from JSON and that screens pass to each other as a
 * Parcelable. getUrlImage turns its url into a fetched bitmap.
 */
package com.raldefen.domain;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.raldefen.activity.ActivityUtil;

/**
 * Banner ad: a list page's "ad", or the one SearchResponse.getAd builds from the ad HTML. Its
 * category and company id open the advertiser's profile.
 */
public class Ad extends Model implements Parcelable {
  /**
   * These JSON keys also govern parcelling, since Model writes the whole object out as JSON under
   * the same names.
   */
  @SerializedName("cat")
  private String category;

  @SerializedName("coid")
  private String companyId;

  @SerializedName("url")
  private String url;

  /**
   * Reads back the JSON string that Model.writeToParcel wrote, so an ad survives being put into an
   * Intent.
   */
  public final static Parcelable.Creator<Ad> CREATOR = new Parcelable.Creator<Ad>() {

    @Override
    public Ad createFromParcel(Parcel in) {
      return Model.createInstance(in, Ad.class);
    }

    @Override
    public Ad[] newArray(int size) {
      return new Ad[size];
    }
  };

  public Ad() {
  }

  public String getCategory() {
    return category;
  }

  public void setCategory(String category) {
    this.category = category;
  }

  public String getCompanyId() {
    return companyId;
  }

  public void setCompanyId(String companyId) {
    this.companyId = companyId;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  /**
   * Loads the banner image over the network, so it must run off the UI thread. A relative url is
   * taken under baseUrl. Returns null when the ad has no url.
   */
  public Bitmap getUrlImage(String baseUrl) {
    if (url == null) {
      return null;
    }
    // Only these two schemes count as absolute. The base is prefixed as it stands, with no
    // separator added, so a base "B" and the url "/ads/a.png" give "B/ads/a.png".
    boolean isAbsolute = url.startsWith("http://") || url.startsWith("https://");
    return ActivityUtil.loadImage(isAbsolute ? url : baseUrl + url);
  }

  @Override
  public String toString() {
    return "Ad{" +
            "category='" + category + '\'' +
            ", companyId='" + companyId + '\'' +
            ", url='" + url + '\'' +
            '}';
  }
}
