// Stand-in for the mapping SDK (com.esri.arcgisruntime): a table field.
package com.esri.arcgisruntime.data;

public final class Field {
  public enum Type { BLOB, DATE, DOUBLE, FLOAT, GLOBALID, GUID, INTEGER, OID, SHORT, TEXT }

  private final String name;
  private final String alias;
  private final Type fieldType;
  private final int length;
  private final boolean nullable;
  private final boolean editable;
  private final Domain domain;

  public Field(String name, String alias, Type fieldType, int length, boolean nullable, boolean editable, Domain domain) {
    this.name = name;
    this.alias = alias == null || alias.isEmpty() ? name : alias;
    this.fieldType = fieldType;
    this.length = length;
    this.nullable = nullable;
    this.editable = editable;
    this.domain = domain;
  }

  public String getName() { return name; }

  public String getAlias() { return alias; }

  public Type getFieldType() { return fieldType; }

  public int getLength() { return length; }

  public boolean isNullable() { return nullable; }

  public boolean isEditable() { return editable; }

  public Domain getDomain() { return domain; }
}
