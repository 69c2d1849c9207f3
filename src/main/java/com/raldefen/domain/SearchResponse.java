/*
 * Holds a search response: an HTML ad string, company results, related searches, a redirect, a
 * target view and a message. On its first call, getAd turns the ad HTML into an Ad object and
 * caches it.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchResponse extends Model implements Parcelable {
  @SerializedName("ad")
  private String adHtml;

  /**
   * this field extracted from {@link #adHtml}
   */
  private Ad adBanner;

  @SerializedName("results")
  private SearchCompanies results;

  @SerializedName("related")
  private SearchRelated related;

  @SerializedName("redirect")
  private String redirect;

  @SerializedName("target_view")
  private String targetView;

  @SerializedName("message")
  private String message;

  public final static Parcelable.Creator<SearchResponse> CREATOR = new Parcelable.Creator<SearchResponse>() {

    @Override
    public SearchResponse createFromParcel(Parcel in) {
      return Model.createInstance(in, SearchResponse.class);
    }

    @Override
    public SearchResponse[] newArray(int size) {
      return new SearchResponse[size];
    }
  };

  public SearchResponse() {
  }

  public Ad getAd() {
    // Parses only once. When adHtml is null this returns null, and after the first build the
    // cached adBanner is returned even if parsing found nothing.
    if (this.adBanner == null && this.adHtml != null) {

      this.adBanner = new Ad();
      this.adBanner.setCategory(String.valueOf(1000));

      Log.e("URL", this.adHtml);
      final Pattern pattern=Pattern.compile("coid=(\\d+)");
      final Matcher matcher=pattern.matcher(adHtml);
      // Takes the first "coid=" followed by digits; splitting the match on "=" leaves the digits,
      // so "...coid=42&x=1" gives company id "42". With no match the company id is left unset.
      if (matcher.find()) {
        String companyID = adHtml.substring(matcher.start(), matcher.end()).split("=")[1];
        this.adBanner.setCompanyId(companyID);
        Log.e( "COMPANY", "Company ID = "  + companyID);
      }

      // The url is the text between the marker IMG SRC plus opening quote and the next closing
      // quote followed by " ALT", matched case-sensitively. For IMG SRC="a.gif" ALT="x" it is
      // "a.gif". If either marker is missing, the url is left unset.
      String[] arr = this.adHtml.split("<IMG SRC=\"");
      if (arr.length > 1) {
        arr = arr[1].split("\" ALT");
        if (arr.length > 1) {
          this.adBanner.setUrl(arr[0]);
          Log.e("COMPANY", "URL = " + this.adBanner.getUrl());
        }
      }
    }
    return this.adBanner;
  }

  public SearchCompanies getResults() {
    return results;
  }

  public SearchRelated getRelated() {
    return related;
  }

  public String getRedirect() {
    return redirect;
  }

  @Override
  public String toString() {
    return "SearchResponse{" +
            "adBanner=" + adBanner +
            ", results=" + results +
            ", related=" + related +
            ", redirect=" + redirect +
            '}';
  }

  public String getMessage() {
    return message;
  }
}
