// Stand-in for the mapping SDK (com.esri.arcgisruntime): one privilege of a portal user.
package com.esri.arcgisruntime.portal;

public final class PortalPrivilege {
  public enum Type { EDIT, FULL_EDIT, UNKNOWN }

  private final Type type;

  /** From the portal's privilege name, e.g. "features:user:edit". */
  PortalPrivilege(String name) {
    type = "features:user:edit".equals(name) ? Type.EDIT : "features:user:fullEdit".equals(name) ? Type.FULL_EDIT : Type.UNKNOWN;
  }

  public Type getType() { return type; }
}
