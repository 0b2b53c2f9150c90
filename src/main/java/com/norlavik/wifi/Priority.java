package com.norlavik.wifi;

/**
 * How urgently the radios should scan; a lower level is more urgent.
 */
public enum Priority {
    PRIORITY_HIGH(0),
    PRIORITY_NORMAL(1),
    PRIORITY_BACKGROUND(2),
    PRIORITY_OPPORTUNISTIC(3),
    PRIORITY_OFF(4);

    private final int level;

    Priority(int level) {
        this.level = level;
    }

    public int getLevel() {
        return level;
    }
}
