package com.norlavik.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A building of the map database: origin and rotation on the globe, and its floors by level.
 */
public class Building {
    private Long id;
    private String name;
    private String description;
    private double lonOrigin;
    private double latOrigin;
    private double rotation;
    private HashMap<Integer, Floor> floors;

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getLonOrigin() {
        return lonOrigin;
    }

    public void setLonOrigin(double lonOrigin) {
        this.lonOrigin = lonOrigin;
    }

    public double getLatOrigin() {
        return latOrigin;
    }

    public void setLatOrigin(double latOrigin) {
        this.latOrigin = latOrigin;
    }

    public double getRotation() {
        return rotation;
    }

    public void setRotation(double rotation) {
        this.rotation = rotation;
    }

    public Map<Integer, Floor> getFloors() {
        return floors;
    }

    public void setFloors(HashMap<Integer, Floor> floors) {
        this.floors = floors;
    }
}
