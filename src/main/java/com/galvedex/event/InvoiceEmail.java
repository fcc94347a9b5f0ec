package com.galvedex.event;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Published to mail an invoice: the billing period (as display text and as dates), the user it is
 * for, the addresses to send it to, the subject and the invoice as a PDF file.
 */
public class InvoiceEmail implements EventPayload {

	private static final long serialVersionUID = 1L;

	/**
	 * These dates and userName have setters only; receivers get them through serialization.
	 */
	private Date billingStartDateWithTime;
	private Date billingEndDateWithTime;
	/**
	 * Display text of the billing period, alongside the dates held in the WithTime fields.
	 */
	private String billingStartDate;
	private String billingEndDate;
	private String userName;
	private List<String> lstUser;
	/**
	 * A File serializes as its path only, so the receiver must see the same file system to read
	 * the PDF.
	 */
	private File invoicePDF;
	private String subject;

	public void setBillingStartDateWithTime(Date billingStartDateWithTime) {
		this.billingStartDateWithTime = billingStartDateWithTime;
	}

	public void setBillingEndDateWithTime(Date billingEndDateWithTime) {
		this.billingEndDateWithTime = billingEndDateWithTime;
	}

	public String getBillingStartDate() {
		return billingStartDate;
	}

	public void setBillingStartDate(String billingStartDate) {
		this.billingStartDate = billingStartDate;
	}

	public String getBillingEndDate() {
		return billingEndDate;
	}

	public void setBillingEndDate(String billingEndDate) {
		this.billingEndDate = billingEndDate;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public List<String> getLstUser() {
		return lstUser;
	}

	public void setLstUser(List<String> lstUser) {
		this.lstUser = lstUser;
	}

	public File getInvoicePDF() {
		return invoicePDF;
	}

	public void setInvoicePDF(File invoicePDF) {
		this.invoicePDF = invoicePDF;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
