/*
 * Adapts a Categories constant into an immutable RaldefenListItem row for the home view. It copies
 * the title and icon and uses the index as the id string, so BIMLibrary yields id "1500".
 */
package com.raldefen.domain;

public class HomeRow implements RaldefenListItem {
  private final String title;
  private final String id;
  private final int icon;

  public HomeRow(Categories category) {
    this.title = category.title();
    this.id = category.indexAsString();
    this.icon = category.icon();
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getUrl() {
    return null;
  }

  @Override
  public int getIcon() {
    return icon;
  }

  @Override
  public boolean isBig() {
    return false;
  }

  @Override
  public String getTargetView() {
    return null;
  }
}
