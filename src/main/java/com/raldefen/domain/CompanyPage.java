/*
 * Wraps a company page: its title, one CompanyProfile, and the list of link items for that
 * profile. initState hands the list to the profile and then lets the profile derive its flags from
 * it.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CompanyPage extends Model implements Parcelable {
  @SerializedName("page_title")
  private String pageTitle;

  @SerializedName("profile")
  private CompanyProfile profile;

  @SerializedName("list")
  private List<ListItem> listItems;

  public final static Parcelable.Creator<CompanyPage> CREATOR = new Parcelable.Creator<CompanyPage>() {

    @Override
    public CompanyPage createFromParcel(Parcel in) {
      return Model.createInstance(in, CompanyPage.class);
    }

    @Override
    public CompanyPage[] newArray(int size) {
      return new CompanyPage[size];
    }
  };

  public CompanyPage() {
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public CompanyProfile getProfile() {
    return profile;
  }

  @Override
  public void initState() {
    // Order matters: setUrls must run before profile.initState, which reads urls. The profile
    // keeps a reference to this same list, and a null list leaves it with no flags and an empty
    // extraValues map. A missing profile skips both steps.
    if (profile != null) {
      profile.setUrls(listItems);
      profile.initState();
    }
  }

  @Override
  public String toString() {
    return "CompanyPage{" +
            "pageTitle='" + pageTitle + '\'' +
            ", profile=" + profile +
            ", listItems=" + listItems +
            '}';
  }
}
