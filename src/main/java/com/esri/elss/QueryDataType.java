package com.esri.elss;

/**
 * size must stay last; its ordinal, 4, counts the values before it, undefined included.
 */
public enum QueryDataType {

    undefined,

    Pathways,

    FloorTransitions,

    Deadzones,

    /**
     * Keep as last. Helper to count available values.
     */
    size,

}
