// Stand-in for the host platform's configurable branding styles and their defaults.
package com.torneno.css;

public enum ConfigurableStyle {
  INPUT_SHAPE("SQUARED", "SQUARED"),
  BUTTON_SHAPE("ROUNDED", "ROUNDED"),
  BUTTON_LABEL_CASE("TITLE", "TITLE"),
  ACCENT_COLOR("#2A6EBB", "#2A6EBB"),
  LOADING_BAR_COLOR("#2A6EBB", "#FFFFFF"),
  SITES_HEADER_BACKGROUND_COLOR("#FFFFFF", "#1F2933"),
  SITES_SELECTED_TAB_BACKGROUND_COLOR("#E6EEF7", "#323F4B");

  private final String defaultValue;
  private final String sidebarDefaultValue;

  ConfigurableStyle(String defaultValue, String sidebarDefaultValue) {
    this.defaultValue = defaultValue;
    this.sidebarDefaultValue = sidebarDefaultValue;
  }

  /** The default for a site whose navigation is in the header. */
  public String getDefaultValue() {
    return defaultValue;
  }

  /** The default for a site whose navigation is in a sidebar. */
  public String getSidebarDefaultValue() {
    return sidebarDefaultValue;
  }
}
