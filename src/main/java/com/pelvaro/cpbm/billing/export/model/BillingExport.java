package com.pelvaro.cpbm.billing.export.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "exportStream"
})
@XmlRootElement(name = "BillingExport")
public class BillingExport {

    // Each stream is written as a repeated ExportStream element directly under BillingExport.
    @XmlElement(name = "ExportStream")
    protected List<ExportStream> exportStream;

    /**
     * Gets the value of the exportStream property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the exportStream property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExportStream().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ExportStream }
     * 
     * 
     */
    public List<ExportStream> getExportStream() {
        // Created on first access, so this never returns null even when no ExportStream elements
        // were read.
        if (exportStream == null) {
            exportStream = new ArrayList<ExportStream>();
        }
        return this.exportStream;
    }

}
