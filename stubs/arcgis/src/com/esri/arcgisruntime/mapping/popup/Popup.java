// Stand-in for the mapping SDK (com.esri.arcgisruntime): a popup of one element: its title and formatted field values.
package com.esri.arcgisruntime.mapping.popup;

import com.esri.arcgisruntime.mapping.view.Graphic;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Titles substitute "{FIELD}" with formatted values. Expressions ("expression/NAME" fields) are a
 * small subset: terms joined by "+", each $feature.FIELD, $feature["FIELD"], a quoted string or a
 * number, optionally after "return" and before ";". Anything else throws IllegalArgumentException.
 */
public class Popup {
  private static final Pattern TEMPLATE = Pattern.compile("\\{([^{}]+)\\}");
  private static final Pattern TERM = Pattern.compile(
      "\\s*(?:\\$feature\\.([A-Za-z_][A-Za-z0-9_]*)|\\$feature\\[\\s*([\"'])(.*?)\\2\\s*\\]|([\"'])(.*?)\\4|(-?\\d+(?:\\.\\d+)?))\\s*");

  private final Graphic element;
  private final PopupDefinition definition;

  public Popup(Graphic element, PopupDefinition definition) {
    this.element = element;
    this.definition = definition;
  }

  public PopupDefinition getPopupDefinition() { return definition; }

  public String getTitle() {
    String template = definition == null ? null : definition.getTitle();
    if (template == null) return null;
    Matcher m = TEMPLATE.matcher(template);
    StringBuffer out = new StringBuffer();
    while (m.find()) m.appendReplacement(out, Matcher.quoteReplacement(format(attribute(m.group(1).trim()), null)));
    m.appendTail(out);
    return out.toString();
  }

  /** The field's value as text; for "expression/NAME" the value of that expression. */
  public String getFormattedValue(PopupField field) {
    String name = field.getFieldName();
    if (name.toLowerCase(Locale.ROOT).startsWith("expression/")) {
      String exprName = name.substring("expression/".length());
      for (PopupExpression e : definition.getExpressions()) {
        if (e.getName().equalsIgnoreCase(exprName)) return format(evaluate(e.getExpression()), field.getFormat());
      }
      throw new IllegalArgumentException("No expression " + exprName);
    }
    return format(attribute(name), field.getFormat());
  }

  private Object attribute(String name) {
    Map<String, Object> attributes = element.getAttributes();
    if (attributes.containsKey(name)) return attributes.get(name);
    for (Map.Entry<String, Object> e : attributes.entrySet()) {
      if (name.equalsIgnoreCase(e.getKey())) return e.getValue();
    }
    return null;
  }

  private Object evaluate(String expression) {
    String text = expression.trim();
    if (text.endsWith(";")) text = text.substring(0, text.length() - 1);
    if (text.startsWith("return ")) text = text.substring("return ".length());
    Object result = null;
    boolean first = true;
    int pos = 0;
    while (true) {
      Matcher m = TERM.matcher(text);
      m.region(pos, text.length());
      if (!m.lookingAt()) throw new IllegalArgumentException("Unsupported expression: " + expression);
      Object term;
      if (m.group(1) != null) term = attribute(m.group(1));
      else if (m.group(3) != null) term = attribute(m.group(3));
      else if (m.group(5) != null) term = m.group(5);
      else term = Double.valueOf(m.group(6));
      if (first) result = term;
      else if (result instanceof Number && term instanceof Number) result = ((Number) result).doubleValue() + ((Number) term).doubleValue();
      else result = format(result, null) + format(term, null);
      first = false;
      pos = m.end();
      if (pos == text.length()) return result;
      if (text.charAt(pos) != '+') throw new IllegalArgumentException("Unsupported expression: " + expression);
      pos++;
    }
  }

  private static String format(Object value, PopupFieldFormat format) {
    if (value == null) return "";
    if (value instanceof Calendar) value = ((Calendar) value).getTime();
    if (value instanceof Date) {
      PopupFieldFormat.DateFormat df = format == null ? null : format.getDateFormat();
      return (df == null ? PopupFieldFormat.DateFormat.SHORT_DATE_SHORT_TIME : df).getFormatter().format((Date) value);
    }
    if ((value instanceof Double || value instanceof Float) && format != null) {
      return String.format(Locale.getDefault(), "%." + format.getDecimalPlaces() + "f", ((Number) value).doubleValue());
    }
    return value.toString();
  }
}
