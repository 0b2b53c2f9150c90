// Stand-in for the mapping SDK (com.esri.arcgisruntime): base of symbols (plain values; nothing is drawn).
package com.esri.arcgisruntime.symbology;

public abstract class Symbol {
  Symbol() {}
}
