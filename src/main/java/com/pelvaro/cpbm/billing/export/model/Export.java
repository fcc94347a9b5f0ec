package com.pelvaro.cpbm.billing.export.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the Export element of an ExportStream: the FTP or SFTP url the exported file
 * is sent to, given as its url attribute.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class Export {

    /**
     * Null when the url attribute is absent. With field access, JAXB fills this field directly.
     */
    @XmlAttribute
    protected String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String value) {
        this.url = value;
    }

}
