/*
 * Holds one company record read from JSON through the SerializedName keys and exposes it as a
 * RaldefenListItem whose title is the name and whose url is the profile url. The type field has no
 * SerializedName annotation and is assigned by setType, for example by
 * SearchCompanies.setAsClients. isBig reports whether type equals CLIENT.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Company extends Model implements Parcelable, RaldefenListItem {
  public final static String CLIENT = "Client";
  public final static String NONCLIENT = "Non-Client";

  @SerializedName("coid")
  private String id;

  @SerializedName("company")
  private String name;

  @SerializedName("webabrv")
  private String webAbbrev;

  @SerializedName("profile_url")
  private String profileUrl;

  @SerializedName("icon_cnt")
  private String iconCount;

  @SerializedName("products_list_abbreviated")
  private String productsListAbbreviated;

  private String type;

  public final static Parcelable.Creator<Company> CREATOR = new Parcelable.Creator<Company>() {

    @Override
    public Company createFromParcel(Parcel in) {
      // Rebuilds a Company from a parcel by delegating to Model.createInstance with this class as
      // the target type.
      return Model.createInstance(in, Company.class);
    }

    @Override
    public Company[] newArray(int size) {
      return new Company[size];
    }
  };

  public Company() {
  }

  @Override
  public String getTargetView() {
    return null;
  }

  @Override
  public String getTitle() {
    return this.name;
  }

  @Override
  public String getUrl() {
    return this.profileUrl;
  }

  /**
   * Always 0 for companies, unlike HomeRow, which carries a category drawable.
   */
  @Override
  public int getIcon() {
    return 0;
  }

  /**
   * True only when type is exactly "Client"; a null or "Non-Client" type gives false.
   */
  @Override
  public boolean isBig() {
    return CLIENT.equals(type);
  }

  @Override
  public String getId() {
    return this.id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return "Company{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", webAbbrev='" + webAbbrev + '\'' +
            ", profileUrl='" + profileUrl + '\'' +
            ", iconCount='" + iconCount + '\'' +
            ", productsListAbbreviated='" + productsListAbbreviated + '\'' +
            ", type='" + type + '\'' +
            '}';
  }
}
