// Stand-in for the mapping SDK (com.esri.arcgisruntime): a named expression a popup can show.
package com.esri.arcgisruntime.mapping.popup;

import org.json.JSONObject;

public class PopupExpression {
  private final String name;
  private final String title;
  private final String expression;

  /** From {"name", "title"?, "expression"}. */
  PopupExpression(JSONObject json) {
    name = json.optString("name", "");
    title = json.optString("title", name);
    expression = json.optString("expression", "");
  }

  public String getName() { return name; }

  public String getTitle() { return title; }

  public String getExpression() { return expression; }
}
