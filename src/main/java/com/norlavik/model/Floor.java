package com.norlavik.model;

/**
 * A floor of a building; sizes and origin in millimetres.
 */
public class Floor {
    private long id;
    private int level;
    private String name;
    private String description;
    private int mmHeight;
    private int mmWidth;
    private int mmLeftOrigin;
    private int mmTopOrigin;
    private DefaultMap defaultMap;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setMmHeight(int mmHeight) {
        this.mmHeight = mmHeight;
    }

    public void setMmWidth(int mmWidth) {
        this.mmWidth = mmWidth;
    }

    public void setMmLeftOrigin(int mmLeftOrigin) {
        this.mmLeftOrigin = mmLeftOrigin;
    }

    public void setMmTopOrigin(int mmTopOrigin) {
        this.mmTopOrigin = mmTopOrigin;
    }

    public void setDefaultMap(DefaultMap defaultMap) {
        this.defaultMap = defaultMap;
    }
}
