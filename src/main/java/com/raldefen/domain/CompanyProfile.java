/*
 * Holds a company's profile details from JSON and derives, from its link items, which content
 * sections exist. CompanyPage.initState sets urls and then calls initState. initState scans each
 * item's text, sets the matching has-flag and records the item's url in extraValues under a fixed
 * key. The getters then report those results. Until initState runs, every flag is false and
 * extraValues is empty.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyProfile extends Model implements Parcelable {
  @SerializedName("coid")
  private String id;

  @SerializedName("company")
  private String name;

  @SerializedName("website")
  private String website;

  @SerializedName("email")
  private String email;

  @SerializedName("text")
  private String text;

  @SerializedName("address")
  private String address;

  @SerializedName("graphic")
  private String graphic;

  @SerializedName("phone")
  private List<String> phones;

  /**
   * Starts as an empty list, so initState finds nothing when setUrls is never called; setUrls may
   * replace it with null.
   */
  private List<ListItem> urls = new ArrayList<ListItem>();

  @SerializedName("link")
  private List<String> link;

  private boolean hasProducts;

  private boolean hasBim;

  private boolean hasCad;

  private boolean hasSpecs;

  private boolean hasVideos;

  private boolean hasCatalogs;

  private boolean hasLeed;

  /**
   * Maps keys such as "bim_url" and "cad_url" to the url of the matching link item; initState
   * fills it.
   */
  private Map<String, String> extraValues = new HashMap<String, String>();

  public final static Parcelable.Creator<CompanyProfile> CREATOR = new Parcelable.Creator<CompanyProfile>() {

    @Override
    public CompanyProfile createFromParcel(Parcel in) {
      return Model.createInstance(in, CompanyProfile.class);
    }

    @Override
    public CompanyProfile[] newArray(int size) {
      return new CompanyProfile[size];
    }
  };

  public CompanyProfile() {
  }

  public String getWebsite() {
    return website;
  }

  public String getEmail() {
    return email;
  }

  public List<String> getPhones() {
    return phones;
  }

  public String getAddress() {
    return address;
  }

  public String getGraphic() {
    return graphic;
  }

  public void setUrls(List<ListItem> urls) {
    this.urls = urls;
  }

  public boolean getHasProducts() {
    return hasProducts;
  }

  public boolean getHasBim() {
    return hasBim;
  }

  public boolean getHasCad() {
    return hasCad;
  }

  public boolean getHasSpecs() {
    return hasSpecs;
  }

  public boolean getHasVideos() {
    return hasVideos;
  }

  public boolean getHasCatalogs() {
    return hasCatalogs;
  }

  public boolean getHasLeed() {
    return hasLeed;
  }

  /**
   * Returns the live map, not a copy. initState replaces it with a new map, so a reference taken
   * earlier does not see later results.
   */
  public Map<String, String> getExtraValues() {
    return extraValues;
  }

  /**
   * Initializes the flags and extra urls that are derived from the list of urls.
   */
  @Override
  public void initState() {
    // The map is rebuilt on each call, but the has-flags are only ever set to true here. A flag
    // set by an earlier call therefore stays true even if the current urls lack that section.
    extraValues = new HashMap<String, String>();
    if (null != urls) {
      for (ListItem itm : urls) {
        String url = itm.getUrl();
        String text = itm.getText();

        // Text must match exactly, case included, and other texts are skipped. If two items share
        // a text, the later url overwrites the earlier one. Example: an item with text "Specs" and
        // url "u" sets hasSpecs and puts "spec_url" -> "u"; a null url is stored as null.
        if ("Products".equals(text)) {
          hasProducts = true;
          extraValues.put("product_url", url);

        } else if ("BIM".equals(text)) {
          hasBim = true;
          extraValues.put("bim_url", url);

        } else if ("Specs".equals(text)) {
          hasSpecs = true;
          extraValues.put("spec_url", url);

        } else if ("CAD".equals(text)) {
          hasCad = true;
          extraValues.put("cad_url", url);

        } else if ("Catalogs".equals(text)) {
          hasCatalogs = true;
          extraValues.put("catalog_url", url);

        } else if ("Videos".equals(text)) {
          hasVideos = true;
          extraValues.put("video_url", url);

        } else if ("LEED Data".equals(text)) {
          hasLeed = true;
          extraValues.put("leed_url", url);
        }
      }
    }
  }

  @Override
  public String toString() {
    return "CompanyProfile{" +
            "id='" + id + '\'' +
            ", name='" + name + '\'' +
            ", website='" + website + '\'' +
            ", email='" + email + '\'' +
            ", text='" + text + '\'' +
            ", address='" + address + '\'' +
            ", graphic='" + graphic + '\'' +
            ", phones=" + phones +
            ", urls=" + urls +
            ", link=" + link +
            ", hasProducts=" + hasProducts +
            ", hasBim=" + hasBim +
            ", hasCad=" + hasCad +
            ", hasSpecs=" + hasSpecs +
            ", hasVideos=" + hasVideos +
            ", hasCatalogs=" + hasCatalogs +
            ", hasLeed=" + hasLeed +
            ", extraValues=" + extraValues +
            '}';
  }
}
