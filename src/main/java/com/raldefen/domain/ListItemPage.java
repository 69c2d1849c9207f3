/*
 * Holds one list page from JSON: a title, a target view name, a switcher string, an ad, and lists
 * of general items, clients, non-clients and products. It has no initState of its own and only
 * exposes what was parsed. A field whose key is absent from the JSON stays null, so callers must
 * null-check each list.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ListItemPage extends Model implements Parcelable {
  @SerializedName("list")
  private List<ListItem> listItems;

  /**
   * Clients and non-clients arrive as separate lists under their own keys, so a page can carry
   * both alongside the general list.
   */
  @SerializedName("clients")
  private List<ListItem> clients;

  @SerializedName("nonclients")
  private List<ListItem> nonClients;

  @SerializedName("page_title")
  private String pageTitle;

  @SerializedName("target_view")
  private String targetView;

  @SerializedName("products")
  private List<Product> products;

  /**
   * Parsed directly as an Ad object, unlike SearchResponse, which extracts its Ad from an HTML
   * string.
   */
  @SerializedName("ad")
  private Ad ad;

  @SerializedName("switcher_data")
  private String switcherData;

  public final static Parcelable.Creator<ListItemPage> CREATOR = new Parcelable.Creator<ListItemPage>() {

    @Override
    public ListItemPage createFromParcel(Parcel in) {
      return Model.createInstance(in, ListItemPage.class);
    }

    @Override
    public ListItemPage[] newArray(int size) {
      return new ListItemPage[size];
    }
  };

  public ListItemPage() {
  }

  public List<ListItem> getListItems() {
    return listItems;
  }

  public List<ListItem> getNonClients() {
    return nonClients;
  }

  public List<ListItem> getClients() {
    return clients;
  }

  public String getPageTitle() {
    return pageTitle;
  }

  public List<Product> getProducts() {
    return products;
  }

  public String getTargetView() {
    return targetView;
  }

  public String getSwitcherData() {
    return switcherData;
  }

  public Ad getAd() {
    return ad;
  }

  @Override
  public String toString() {
    return "ListItemPage{" +
            "switcherData='" + switcherData + '\'' +
            ", pageTitle='" + pageTitle + '\'' +
            ", targetView='" + targetView + '\'' +
            ", listItems=" + listItems +
            ", clients=" + clients +
            ", nonClients=" + nonClients +
            ", products=" + products +
            ", ad=" + ad +
            '}';
  }
}
