package com.galvedex.utils;

/**
 * A value that must be unique, with the id of the object that holds it: 0 for an object not yet
 * stored, else the stored object's id. UniqueValidator checks it.
 */
public class UniqueValueObject {

    /**
     * A boxed Long. Compare it with equals, not ==, because only small values share an instance.
     */
    private Long id;

    private String value;

    public UniqueValueObject(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
