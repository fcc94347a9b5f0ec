/*
 * Copies the name and code of a portal product bundle into a JAXB type, which the export XML
 * writes as a Name element followed by a Code element.
 */
package com.pelvaro.cpbm.billing.export.transform.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Export form of a subscription's product bundle: its name and code.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "name", "code" })
public class ProductBundle {
    @XmlElement(name = "Name", required = true)
    protected String name;
    @XmlElement(name = "Code", required = true)
    protected String code;

    // JAXB needs this constructor to create the object when reading XML.
    public ProductBundle() {
    }

    // A null bundle gives an object whose name and code are both null, with no
    // NullPointerException.
    public ProductBundle(com.galvedex.model.ProductBundle productBundle) {
        if (productBundle != null) {
            this.name = productBundle.getName();
            this.code = productBundle.getCode();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String value) {
        this.name = value;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String value) {
        this.code = value;
    }
}
