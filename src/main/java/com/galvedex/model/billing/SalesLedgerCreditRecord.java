package com.galvedex.model.billing;

import java.math.BigDecimal;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A credit of the sales ledger: a payment, a service credit or an adjustment. Creating one posts it
 * to the statement, taking its amount off the final charges and adding it to the credits.
 */
@Entity
@DiscriminatorValue("CREDIT")
public class SalesLedgerCreditRecord extends SalesLedgerRecord {

	private static final long serialVersionUID = 1L;

	protected SalesLedgerCreditRecord() {
	}

	public SalesLedgerCreditRecord(BigDecimal amount, AccountStatement accountStatement, Type type, String memo,
			PaymentTransaction paymentTransaction) {
		// A credit never refers to an invoice.
		super(accountStatement, type, amount, memo, null, paymentTransaction);
		// Credits are raised before posting, and a null amount throws here; a 30 credit on charges
		// of 100 gives credits +30 and finalCharges 70.
		accountStatement.setCredits(accountStatement.getCredits().add(amount));
		accountStatement.post(this, false);
	}
}
