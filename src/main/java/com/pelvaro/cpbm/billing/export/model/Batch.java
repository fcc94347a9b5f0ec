package com.pelvaro.cpbm.billing.export.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the batch element of an ExportStream: how many records the stream reads at a
 * time, given as its size attribute.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Batch {

    /**
     * Integer, not int: an absent size attribute leaves null, and unboxing it throws
     * NullPointerException.
     */
    @XmlAttribute
    protected Integer size;

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer value) {
        this.size = value;
    }

}
