package com.pelvaro.cpbm.platform.spi;

/**
 * A named value of an object to display, with its place in the display order. Attributes sort by
 * that order and then by name.
 */
public class DisplayAttribute implements Comparable<DisplayAttribute> {
    private final String name;
    private final String value;
    private final int sortOrder;

    public DisplayAttribute(String name, String value, int sortOrder) {
        this.name = name;
        this.value = value;
        this.sortOrder = sortOrder;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int compareTo(DisplayAttribute other) {
        if (sortOrder != other.sortOrder) {
            // Compares instead of subtracting, which could overflow for far-apart orders such as
            // Integer.MIN_VALUE and 1.
            return sortOrder < other.sortOrder ? -1 : 1;
        }
        // Case-sensitive. A null name throws NullPointerException. Equal order and name compare as
        // 0 even with different values, so a sorted set keeps only one of them.
        return name.compareTo(other.name);
    }
}
