/*
 * Carries one custom field of an exported tenant or owner as a name and value pair, which JAXB
 * writes as a Name element followed by a Value element.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A custom field of an exported tenant or owner: its name and value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "value" })
public class CustomFieldInfo {

    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Value", required = true)
    protected String value;

    // JAXB needs this no-argument constructor to create instances when reading XML.
    public CustomFieldInfo() {
    }

    // Sets both fields directly, and a null is kept as given.
    public CustomFieldInfo(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
