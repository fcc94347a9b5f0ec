package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Wrapper that serialises as repeated InvoiceItem elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "invoiceItem" })
public class InvoiceItems {

	@XmlElement(name = "InvoiceItem")
	protected List<InvoiceItem> invoiceItem;
	
	public InvoiceItems() {
	}
	
	// Each source item is converted in order. A null list throws NullPointerException, and an
	// empty list produces no children.
	public InvoiceItems(List<com.galvedex.model.InvoiceItem> invoiceItems) {
		super();
		
		for (com.galvedex.model.InvoiceItem invoiceItem : invoiceItems){
			this.getInvoiceItem().add(new InvoiceItem(invoiceItem));
		}
	}

	/**
	 * Gets the value of the invoiceItem property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the invoiceItem property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInvoiceItem().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link InvoiceItem }
	 * 
	 * 
	 */
	public List<InvoiceItem> getInvoiceItem() {
		if (invoiceItem == null) {
			invoiceItem = new ArrayList<InvoiceItem>();
		}
		return this.invoiceItem;
	}

}
