// Stand-in for the mapping SDK (com.esri.arcgisruntime): symbols drawn one over another, in list order.
package com.esri.arcgisruntime.symbology;

import java.util.ArrayList;
import java.util.List;

public class CompositeSymbol extends Symbol {
  private final List<Symbol> symbols = new ArrayList<>();

  /** Null entries are left out. */
  public CompositeSymbol(List<Symbol> symbols) {
    for (Symbol s : symbols) if (s != null) this.symbols.add(s);
  }
}
