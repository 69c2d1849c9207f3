/*
 * Holds the three company lists of a search result, read from the keys "clients",
 * "clients_wo_photos" and "non-clients". The static setAsClients marks companies as clients so
 * that Company.isBig returns true for them. Nothing in this class calls it, so callers decide
 * which lists get marked.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchCompanies extends Model implements Parcelable {
  @SerializedName("clients")
  private List<Company> clients;

  @SerializedName("clients_wo_photos")
  private List<Company> clientsWithoutPhotos;

  @SerializedName("non-clients")
  private List<Company> nonClients;

  public final static Parcelable.Creator<SearchCompanies> CREATOR = new Parcelable.Creator<SearchCompanies>() {

    @Override
    public SearchCompanies createFromParcel(Parcel in) {
      return Model.createInstance(in, SearchCompanies.class);
    }

    @Override
    public SearchCompanies[] newArray(int size) {
      return new SearchCompanies[size];
    }
  };

  public SearchCompanies() {
  }

  public List<Company> getClientsWithoutPhotos() {
    return clientsWithoutPhotos;
  }

  public List<Company> getClients() {
    return clients;
  }

  public List<Company> getNonClients() {
    return nonClients;
  }

  /**
   * Sets type to Company.CLIENT on each element; a null list is a no-op, but a null element would
   * throw NullPointerException.
   */
  public static void setAsClients(List<Company> companies) {
    if (companies != null) {
      for (Company company : companies) {
        company.setType(Company.CLIENT);
      }
    }
  }

  @Override
  public String toString() {
    return "SearchCompanyResults{" +
            "clients=" + clients +
            ", clientsWithoutPhotos=" + clientsWithoutPhotos +
            ", nonClients=" + nonClients +
            '}';
  }
}
