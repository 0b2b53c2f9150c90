// Stand-in for the mapping SDK (com.esri.arcgisruntime): one code and its name in a coded-value domain.
package com.esri.arcgisruntime.data;

public final class CodedValue {
  private final Object code;
  private final String name;

  public CodedValue(Object code, String name) {
    this.code = code;
    this.name = name;
  }

  public Object getCode() { return code; }

  public String getName() { return name; }
}
