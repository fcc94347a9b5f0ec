package com.pelvaro.cpbm.billing.export.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the sequence element of an ExportStream: the name of a sequence the stream
 * draws from, given as its id attribute.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Sequence {

    /**
     * Null when the id attribute is absent. The name is kept exactly as written, case included.
     */
    @XmlAttribute
    protected String id;

    public String getId() {
        return id;
    }

    public void setId(String value) {
        this.id = value;
    }

}
