/*
 * Names four search kinds with fixed indices 1 to 4, read through index().
 */
package com.raldefen.domain;

public enum SearchCategories {
  BuildingProductsSearch(1),
  BIMSearch(2),
  SPECSSearch(3),
  CompanySearch(4);

  private final int index;

  private SearchCategories(int index) {
    this.index = index;
  }

  public int index() {
    return index;
  }
}
