package com.galvedex.internal.service;

import com.galvedex.model.Invoice;
import com.galvedex.model.Subscription;
import com.galvedex.model.billing.AccountStatement;

/**
 * Creates the invoices for subscriptions and their renewals, and adjusts renewal invoices when a
 * subscription is cancelled.
 */
public interface InvoiceService {
    /**
     * This method will create an invoice for scheduling and paying
     * for a subscription. If a renewal period has been set for the subscription,
     * then the period for both the PaymentItem and the Invoice terms
     * will end at the end of that period. Invoice will be created for the full
     * subscription period (unless any unused renewal or subscription scheduled 
     * payments exist) 
     * If a renewal has not been set for the subscription the billing period length
     * will be set in the invoiceTerms. Invoice will only be created for one
     * billing period.
     *
     * @param newSub subscription for which the scheduled payment will be attached as an InvoiceItem
     * @param accountStatement
     * @return the created invoice
     */
    public Invoice generateSubscriptionInvoice(Subscription newSub, AccountStatement accountStatement);
    
    /**
     * This method will generate renewal invoices for the renewal payment items/scheduled payments
     * for the subscription that has not been cancelled. If any payment items
     * have already been converted into an invoice due to an upgrade, a blank
     * invoice will be created, so that payments may be linked to this invoice.
     *
     * Scheduled payments that have been cancelled due to a change in subscription
     * will have a 0 value.
     *
     * Called by the renewal UsageWorkItem, after the invoice payment has been
     * processed.
     * 
     * @param accountStatement
     */
    public void generateRenewalInvoices(AccountStatement accountStatement);
    
    /**
     * This method will make an adjustment for any scheduled payments for a
     * subscription that could not be invoiced previously. It must be called only
     * after the cancellation entry has been made.  It proceeds as follows:
     * Get the amount from the payment item of the renewal in advance payments and 
     * check if its been invoiced.
     * If no, then the cancel flag will be false.
     * If yes, If the invoice has been PAID then cancel flag will be false.
     * If the invoice has been only generated then cancel flag is set to true and invoice 
     * is delete/adjusted (IF FULLY PAID).
     * 
     * @param subscription
     * @param accountStatement
     */
    public void cancelRenewalInvoice(Subscription subscription, AccountStatement accountStatement);
    
}
