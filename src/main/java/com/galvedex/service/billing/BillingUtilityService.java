package com.galvedex.service.billing;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.SalesLedgerRecord;

import java.math.BigDecimal;

/**
 * Ledger credits, and the settling of a tenant's due invoices from the payments and credits
 * available to it.
 */
public interface BillingUtilityService {

    SalesLedgerRecord creditToAccount(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type, String memo, Long id);
    
    /**
     * Attempts to auto-pay outstanding invoices
     * @param tenant
     * @param invoiceId
     */
    void payOffDueInvoices(Tenant tenant, Long invoiceId);

    /**
     * Attempts to payment-off the pending invoices
     * @param salesLedgerRecord SalesLedgerRecord representing the PAYMENT or CREDIT
     * @param balanceAmount Remaining amount in CREDIT
     */
    void payOffDueInvoices(Tenant tenant, SalesLedgerRecord salesLedgerRecord, BigDecimal balanceAmount);
    
    /**
     * Attempts to payOff all due invoices, based on available credits.
     * @param tenant
     */
    void payoffAllDueInvoicesForTenant(Tenant tenant);

}
