// Stand-in for the mapping SDK (com.esri.arcgisruntime): a list the SDK hands out (plain list behaviour).
package com.esri.arcgisruntime.util;

import java.util.List;

public interface ListenableList<E> extends List<E> {}
