package com.galvedex.model.billing;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import com.galvedex.model.Invoice;

/**
 * A debit of the sales ledger: a posted invoice. Creating one posts it to the statement, adding the
 * invoice's amount to the final charges and its parts to the statement's totals.
 */
@Entity
@DiscriminatorValue("DEBIT")
public class SalesLedgerDebitRecord extends SalesLedgerRecord {

	private static final long serialVersionUID = 1L;

	protected SalesLedgerDebitRecord() {
	}

	public SalesLedgerDebitRecord(AccountStatement accountStatement, Invoice invoice, String memo) {
		// The debit's amount is the invoice's amount; a null invoice throws here.
		super(accountStatement, Type.INVOICE, invoice.getAmount(), memo, invoice, null);
		// CloseOut raw amounts go to utility charges, Subscription and Renewal to subscription
		// charges, other types to neither.
		if (invoice.getType() == Invoice.Type.CloseOut) {
			accountStatement.setUtilityCharges(accountStatement.getUtilityCharges().add(zeroIfNull(invoice.getRawAmount())));
		} else if (invoice.getType() == Invoice.Type.Subscription || invoice.getType() == Invoice.Type.Renewal) {
			accountStatement.setSubscriptionCharges(accountStatement.getSubscriptionCharges().add(
					zeroIfNull(invoice.getRawAmount())));
		}
		// Discounts and taxes are added for every invoice type, missing ones as zero.
		accountStatement.setDiscounts(accountStatement.getDiscounts().add(zeroIfNull(invoice.getDiscountAmount())));
		accountStatement.setTaxes(accountStatement.getTaxes().add(zeroIfNull(invoice.getTaxAmount())));
		// Final charges move by the invoice's amount, not its raw amount.
		accountStatement.post(this, true);
	}

	private static BigDecimal zeroIfNull(BigDecimal amount) {
		return amount == null ? BigDecimal.ZERO : amount;
	}
}
