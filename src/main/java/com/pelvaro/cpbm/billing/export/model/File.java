package com.pelvaro.cpbm.billing.export.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for the file element of an ExportStream: the pattern of the exported file's name
 * and the XSL that transforms the stream's XML into that file.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class File {

    /**
     * Field access: JAXB binds attributes straight to the fields, without calling the setters.
     */
    @XmlAttribute
    protected String pattern;
    /**
     * The attribute name is transformxsl, all lower case, so the XML must spell it exactly that
     * way.
     */
    @XmlAttribute
    protected String transformxsl;

    public String getPattern() {
        return pattern;
    }

    public void setPattern(String value) {
        this.pattern = value;
    }

    public String getTransformxsl() {
        return transformxsl;
    }

    public void setTransformxsl(String value) {
        this.transformxsl = value;
    }

}
