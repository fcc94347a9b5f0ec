package com.pelvaro.cpbm.billing.export.transform.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.collections.CollectionUtils;

/**
 * Wrapper that serialises as repeated Invoice elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "invoice" })
public class Invoices {

	@XmlElement(name = "Invoice")
	protected List<Invoice> invoice;

	public Invoices() {
	}

	// A null statement yields an empty wrapper. The statement's invoice list itself is not
	// null-checked.
	public Invoices(com.galvedex.model.billing.AccountStatement accountStatement) {
		super();
		
		if(accountStatement != null) {
			for (com.galvedex.model.Invoice invoice : accountStatement.getInvoices()) {
				this.getInvoice().add(new Invoice(invoice));
			}
		}
	}

	// A null or empty list yields an empty wrapper, not an exception.
	public Invoices(List<com.galvedex.model.Invoice> invoices) {
		super();
		
		if (CollectionUtils.isNotEmpty(invoices)) {
			for (com.galvedex.model.Invoice invoice : invoices) {
				this.getInvoice().add(new Invoice(invoice));
			}
		}
	}

	/**
	 * Gets the value of the invoice property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the invoice property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getInvoice().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Invoice }
	 * 
	 * 
	 */
	public List<Invoice> getInvoice() {
		if (invoice == null) {
			invoice = new ArrayList<Invoice>();
		}
		return this.invoice;
	}

}
