/*
 * Common row contract implemented by Company, HomeRow and ListItem so lists can show them alike.
 */
package com.raldefen.domain;

public interface RaldefenListItem {
  String getTitle();

  String getId();

  String getUrl();

  int getIcon();

  boolean isBig();

  String getTargetView();
}
