/*
 * Enumerates the app's categories, each with a numeric index, a display title and a drawable icon
 * id, and maps an index back to its constant. FOR_HOME_VIEW fixes which eight constants appear on
 * the home view and in what order. HomeRow turns each of those constants into a list row.
 */
package com.raldefen.domain;

import com.raldefen.R;

public enum Categories {
  Company(1300, "Company Profile", 0),
  CSIMasterFormat(500, "Building Products", R.drawable.building_products),
  BIMLibrary(1500, "BIM Library", R.drawable.bim_library),
  SpecLibrary(1400, "Spec Library", R.drawable.spec_library),
  CADLibrary(1600, "CAD Library", R.drawable.cad_library),
  RaldefenDirectory(1700, "Featured Products", R.drawable.featured_products),
  SearchCategory(100, "Search", R.drawable.search),
  eCatalog(2000, "e-Catalogs", R.drawable.e_catalogs),
  Video(1900, "Video", R.drawable.videos),
  Products(1200, "Products", 0),
  WhatsNew(1800, "What's New", R.drawable.whats_new)
  ;

  public final static Categories[] FOR_HOME_VIEW = new Categories[] {
    SearchCategory,
    CSIMasterFormat,
    BIMLibrary,
    SpecLibrary,
    CADLibrary,
    eCatalog,
    Video,
    WhatsNew
  };

  /**
   * Cached once because values() returns a new array on every call; valueOf(int) scans this copy.
   */
  private final static Categories[] ALL_VALUES = Categories.values();

  private final int index;
  private final String title;
  private final int icon;

  Categories(int index, String title, int icon) {
    this.index = index;
    this.title = title;
    this.icon = icon;
  }

  private int index() {
    return index;
  }

  public String indexAsString() {
    return String.valueOf(index());
  }

  public String title() {
    return title;
  }

  public int icon() {
    return icon;
  }

  /**
   * Linear search by index: valueOf(1600) gives CADLibrary, while an index no constant has, such
   * as 1000, gives null, so callers must check.
   */
  public static Categories valueOf(int index) {
    for (Categories item : ALL_VALUES) {
      if (index == item.index) {
        return item;
      }
    }

    return null;
  }

}
