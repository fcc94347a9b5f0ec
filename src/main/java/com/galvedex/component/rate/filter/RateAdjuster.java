package com.galvedex.component.rate.filter;

import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * This interface defines a transformer. This interface 
 * will perform an operation on a set of InvoiceItems.
 * For instance, the filter may calculate a discount/tax/charges to be applied on the sum
 * of the event items corresponding to a resource (say)  
 *
 */
public interface RateAdjuster {
	
	/**
	 * Returns the adjustment amount computed over the given items for the billing period. The
	 * firstInvoice flag lets an implementation treat the account's first invoice differently.
	 */
	public BigDecimal compute(Invoice invoice, List<InvoiceItem> invoiceItems, Date periodStart, Date periodEnd, boolean firstInvoice);

}
