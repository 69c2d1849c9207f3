/*
 * Holds one product read from JSON: company, trade name, product name, graphic, link and
 * description. It extends Model without declaring Parcelable itself, yet provides a CREATOR that
 * delegates to Model.createInstance.
 */
package com.raldefen.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class Product extends Model {
  @SerializedName("company")
  private String company;

  @SerializedName("tradeName")
  private String tradeName;

  @SerializedName("graphic")
  private String graphic;

  @SerializedName("link")
  private String link;

  @SerializedName("description")
  private String description;

  @SerializedName("productName")
  private String productName;

  /**
   * Has no SerializedName annotation, unlike the other fields; setId assigns it.
   */
  private int id;

  public final static Parcelable.Creator<Product> CREATOR = new Parcelable.Creator<Product>() {

    @Override
    public Product createFromParcel(Parcel in) {
      return Model.createInstance(in, Product.class);
    }

    @Override
    public Product[] newArray(int size) {
      return new Product[size];
    }
  };

  public Product() {
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return id;
  }

  public String getCompany() {
    return company;
  }

  public String getTradeName() {
    return tradeName;
  }

  public String getGraphic() {
    return graphic;
  }

  public String getLink() {
    return link;
  }

  public String getDescription() {
    return description;
  }

  public String getProductName() {
    return productName;
  }

  /**
   * The only text field with a setter, so callers can replace the parsed product name.
   */
  public void setProductName(String productName) {
    this.productName = productName;
  }

  /**
   * Leaves out company and id, so two products that differ only in those fields print the same.
   */
  @Override
  public String toString() {
    return "Product{" +
            "graphic='" + graphic + '\'' +
            ", productName='" + productName + '\'' +
            ", tradeName='" + tradeName + '\'' +
            ", description='" + description + '\'' +
            ", link='" + link + '\'' +
            '}';
  }
}
