/*
 * Holds one picked area as a name plus the level it was picked at; both are fixed once the object
 * is built.
 */
package com.cydero.seeklove2.bean;

/**
 * 地区, level 1: 省, 2: 市, 3: 区县
 */
public class Area {
    private String areaName;
    private int level;

    public Area(String areaName, int level) {
        this.areaName = areaName;
        this.level = level;
    }

    public String getAreaName() {
        return areaName;
    }

    public int getLevel() {
        return level;
    }
}
