// Stand-in for the mapping SDK (com.esri.arcgisruntime): how a popup shows a number or date field.
package com.esri.arcgisruntime.mapping.popup;

import java.text.DateFormat;
import java.util.Locale;
import org.json.JSONObject;

public class PopupFieldFormat {
  /** Date styles; the JSON names are the constants in camel case (shortDate, longDate, shortDateShortTime). */
  public enum DateFormat {
    SHORT_DATE, LONG_DATE, SHORT_DATE_SHORT_TIME;

    /** A new formatter in the default locale and time zone. */
    public java.text.DateFormat getFormatter() {
      switch (this) {
        case LONG_DATE: return java.text.DateFormat.getDateInstance(java.text.DateFormat.LONG, Locale.getDefault());
        case SHORT_DATE_SHORT_TIME:
          return java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT, Locale.getDefault());
        default: return java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT, Locale.getDefault());
      }
    }

    static DateFormat fromJson(String name) {
      if (name == null || name.isEmpty()) return null;
      String upper = name.replaceAll("([a-z])([A-Z])", "$1_$2").toUpperCase(Locale.ROOT);
      for (DateFormat f : values()) if (f.name().equals(upper)) return f;
      return null;
    }
  }

  private final int decimalPlaces;
  private final DateFormat dateFormat;

  /** From {"places": n, "dateFormat": "shortDate"}. */
  PopupFieldFormat(JSONObject json) {
    decimalPlaces = json.optInt("places", 2);
    dateFormat = DateFormat.fromJson(json.optString("dateFormat", ""));
  }

  public int getDecimalPlaces() { return decimalPlaces; }

  public DateFormat getDateFormat() { return dateFormat; }
}
