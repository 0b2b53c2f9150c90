// Stand-in for the mapping SDK (com.esri.arcgisruntime): the list implementation behind ListenableList.
package com.esri.arcgisruntime.util;

import java.util.ArrayList;

public class ListenableArrayList<E> extends ArrayList<E> implements ListenableList<E> {}
