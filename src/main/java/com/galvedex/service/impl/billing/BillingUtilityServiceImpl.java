/*
 * Settles tenant billing by crediting amounts to the tenant's provisional account statement and by
 * clearing or reducing invoice amounts due. payOffDueInvoices(tenant, slr, amount) chooses between
 * a full payoff and a payoff capped by the amount. Both paths gather due invoice records from
 * posted statements first and provisional ones second, change their amounts due, and recompute the
 * dueInvoicesPaid flag on posted statements only. Both then adjust the settlement fields of the
 * first posted statement the DAO returns. No state is shared between calls beyond the injected
 * service and DAOs, and each public method runs in its own transaction.
 */
package com.galvedex.service.impl.billing;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.billing.BillingUtilityService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered under the bean name "billingUtilityService", which is the name lookups by name must
 * use.
 */
@Service("billingUtilityService")
public class BillingUtilityServiceImpl implements BillingUtilityService {

    @Autowired
    private BillingService billingService;

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    /**
     * Total attempts in creditToAccount, counting the first one, not extra retries after it.
     */
    private static final int numberOfRetriesTillSuccessfullAccountStatementUpdate = 5;

    /**
     * Multiplied by 1000 before Thread.sleep, so each failed attempt waits 2000 ms; five failed
     * attempts add about 10 seconds.
     */
    private static final int numberOfSecondsToWaitForRetryingAccountStatementUpdate = 2;
    
    private static Logger logger = Logger.getLogger(BillingUtilityServiceImpl.class);
    /**
     * Credits the amount to the provisional account statement of the tenant. If optimistic lock occurs,
     * retry is attempted. If retry exceeds defined number of times, the last built record (possibly null) is returned
     */
    @Override
    @Transactional
    public SalesLedgerRecord creditToAccount(Tenant tenant, BigDecimal creditAmount,
                                             SalesLedgerRecord.Type type, String memo, Long paymentTransactionId) {
        // The payment transaction is loaded once, before the loop, so every attempt reuses the
        // same object.
        PaymentTransaction paymentTransaction = null;
        if (paymentTransactionId != null) {
            paymentTransaction = paymentTransactionDAO.find(paymentTransactionId);
        }

        boolean isAccountStatementUpdated = false;
        SalesLedgerRecord creditRecord = null;

        // A successful attempt returns from inside the loop, so the loop only runs again after an
        // OptimisticLockingFailureException.
        for (int i = 1; i <= numberOfRetriesTillSuccessfullAccountStatementUpdate; i++) {
            if (!isAccountStatementUpdated) {
                try {
                    // A fresh statement is fetched on each attempt so that a retry does not reuse
                    // the one whose version conflicted.
                    AccountStatement stmt = billingService.getOrCreateProvisionalAccountStatement(tenant);
                    creditRecord = new SalesLedgerCreditRecord(creditAmount, stmt, type, memo, paymentTransaction);
                    if (paymentTransaction != null) {
                        // The transaction is marked COMPLETED only when an id was given and the
                        // lookup returned a row.
                        paymentTransaction.setState(PaymentTransaction.State.COMPLETED);
                        creditRecord.setPaymentTransaction(paymentTransaction);
                    }
                    isAccountStatementUpdated = true;
                    return creditRecord;
                } catch (OptimisticLockingFailureException e) {
                    isAccountStatementUpdated = false;
                    try {
                        Thread.sleep(numberOfSecondsToWaitForRetryingAccountStatementUpdate * 1000);
                    } catch (InterruptedException e1) {
                        // After an interrupt the loop still goes on to the next attempt.
                        logger.error("Thread interrupted");
                        e1.printStackTrace();
                    }
                    
                }
            }
        }
        // Reached only when every attempt threw; it returns the record from the last attempt whose
        // constructor finished, or null if none did.
        return creditRecord;
    }
    
    @Override
    @Transactional
    public void payOffDueInvoices(Tenant tenant,Long invoiceId) {
    	// With a null invoiceId no invoice changes, but the provisional statement is still merged.
    	AccountStatement accountStatement = billingService.getOrCreateProvisionalAccountStatement(tenant);
    	List<SalesLedgerDebitRecord> slrsAssociateAccountStatement = accountStatement.getSalesLedgerDebitRecords();
    	if(invoiceId != null){
    		for(SalesLedgerRecord slrForInvoiceWithDueAmount : slrsAssociateAccountStatement){
            	// The loop stops at the first debit record whose invoice id matches, so any later
            	// match keeps its amount due.
            	if(slrForInvoiceWithDueAmount.getInvoice().getId().equals(invoiceId)){
            		slrForInvoiceWithDueAmount.getInvoice().setAmountDue(BigDecimal.ZERO);
            		break;
            	}
            }
    	}
    	accountStatementDAO.merge(accountStatement);
    }
    
    @Override
    @Transactional
    public void payoffAllDueInvoicesForTenant(Tenant tenant) {
    	// Posted statements come before provisional ones, and this order sets the order of due
    	// records in the combined list.
    	List<AccountStatement> postedAccountStatementsWithDueInvoices = accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant,AccountStatement.State.POSTED.toString());
    	List<AccountStatement> provisonalAccountStatementsWithDueInvoices = accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant,AccountStatement.State.PROVISIONAL.toString());
    	List<AccountStatement> allAccountStatementsWithDueInvoices = new ArrayList<AccountStatement>();
    	allAccountStatementsWithDueInvoices.addAll(postedAccountStatementsWithDueInvoices);
    	allAccountStatementsWithDueInvoices.addAll(provisonalAccountStatementsWithDueInvoices);
    	List<SalesLedgerRecord> dueInvoiceSLR = getAllDueInvoicesSLRForTenant(tenant,allAccountStatementsWithDueInvoices);
    	for(SalesLedgerRecord dueInvoice:dueInvoiceSLR){
    		dueInvoice.getInvoice().setAmountDue(BigDecimal.ZERO);
    		System.out.println("setting o Invoice Id-" + dueInvoice.getInvoice().getId());
    	}
    	// Only posted statements get their dueInvoicesPaid flag recomputed; provisional ones are
    	// left as they are.
    	for(AccountStatement accountStatementwithDueInvoices : postedAccountStatementsWithDueInvoices){
    		setDueInvoicesPaidForAccountStatements(accountStatementwithDueInvoices);
    	}
    	// A null amount makes settleLastPostedAccountStatement set the amount to be settled to
    	// zero and mark that statement settled.
    	settleLastPostedAccountStatement(tenant,null);
    }
    
    @Override
    @Transactional
    public void payOffDueInvoices(Tenant tenant, SalesLedgerRecord slr, BigDecimal amount) {
        AccountStatement accountStatement = slr.getAccountStatement();
        // When the record's statement has final charges of zero or less, every due invoice is
        // cleared whatever the amount; otherwise only the amount is spread over them.
        if(accountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0){
        	payoffAllDueInvoicesForTenant(tenant);
        }else{
        	payoffDueInvoicesForAmount(tenant, amount);
        }
    }
    
    
    /**
     * The flag starts as true and becomes false as soon as one INVOICE record with a positive
     * amount due is found.
     */
    private void setDueInvoicesPaidForAccountStatements(AccountStatement accountStatementwithDueInvoices){
    	accountStatementwithDueInvoices.setDueInvoicesPaid(true);
		List<SalesLedgerDebitRecord> slrsAssociateAccountStatement = accountStatementwithDueInvoices.getSalesLedgerDebitRecords();
		for(SalesLedgerRecord slrForInvoiceWithDueAmount : slrsAssociateAccountStatement){
        	if(slrForInvoiceWithDueAmount.getType().equals(SalesLedgerRecord.Type.INVOICE) && slrForInvoiceWithDueAmount.getInvoice().getAmountDue().compareTo(BigDecimal.ZERO)>0){
        			accountStatementwithDueInvoices.setDueInvoicesPaid(false);
        			break;
        	}
        }
    	accountStatementDAO.merge(accountStatementwithDueInvoices);
    }
    
    /**
     * Spreads the amount over due invoices in list order. Example: amount 150 with dues 100 and 80
     * zeroes the first (150 becomes 50), then reduces the second to 30 and stops.
     */
    private void payoffDueInvoicesForAmount(Tenant tenant, BigDecimal amount){
    	BigDecimal remainingAmount = amount;
    	List<AccountStatement> postedAccountStatementsWithDueInvoices = accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant,AccountStatement.State.POSTED.toString());
    	List<AccountStatement> provisonalAccountStatementsWithDueInvoices = accountStatementDAO.findAllAccountStatementHavingDueInvoices(tenant,AccountStatement.State.PROVISIONAL.toString());
    	List<AccountStatement> allAccountStatementsWithDueInvoices = new ArrayList<AccountStatement>();
    	allAccountStatementsWithDueInvoices.addAll(postedAccountStatementsWithDueInvoices);
    	allAccountStatementsWithDueInvoices.addAll(provisonalAccountStatementsWithDueInvoices);
    	List<SalesLedgerRecord> dueInvoiceSLR = getAllDueInvoicesSLRForTenant(tenant,allAccountStatementsWithDueInvoices);
    	// With an amount of zero or less no invoice changes, but the flags are still recomputed
    	// and the statement settlement still runs.
    	if(remainingAmount.compareTo(BigDecimal.ZERO)>0){
    		for(SalesLedgerRecord dueInvoice:dueInvoiceSLR){
    			if(remainingAmount.compareTo(BigDecimal.ZERO)>0 && remainingAmount.compareTo(dueInvoice.getInvoice().getAmountDue()) >=0){
        			remainingAmount = remainingAmount.subtract(dueInvoice.getInvoice().getAmountDue());
        			dueInvoice.getInvoice().setAmountDue(BigDecimal.ZERO);
        		}else if(remainingAmount.compareTo(BigDecimal.ZERO)>0 && remainingAmount.compareTo(dueInvoice.getInvoice().getAmountDue()) < 0){
        			dueInvoice.getInvoice().setAmountDue(dueInvoice.getInvoice().getAmountDue().subtract(remainingAmount));
        			remainingAmount = BigDecimal.ZERO;
        			break;
        		}else{
    				break;
    			}
    		}
    	}
    	for(AccountStatement accountStatementwithDueInvoices : postedAccountStatementsWithDueInvoices){
    		setDueInvoicesPaidForAccountStatements(accountStatementwithDueInvoices);
    	}
    	// The original amount is passed on, not what is left after the invoices were paid.
    	settleLastPostedAccountStatement(tenant,amount);
    }
    
    /**
     * Keeps only INVOICE records with a positive amount due, in statement order and then record
     * order; empty input gives an empty list.
     */
    private List<SalesLedgerRecord> getAllDueInvoicesSLRForTenant(Tenant tenant, List<AccountStatement> accountStatementsWithDueInvoices){
    	List<SalesLedgerRecord> dueInvoices = new ArrayList<SalesLedgerRecord>();
    	for(AccountStatement accountStatementwithDueInvoices:accountStatementsWithDueInvoices){
    		List<SalesLedgerDebitRecord> slrsAssociateAccountStatement  = accountStatementwithDueInvoices.getSalesLedgerDebitRecords();
    		// The logged count covers all debit records of the statement, not only the due ones.
    		logger.debug("Account st" + accountStatementwithDueInvoices.getId() + " dueinvoice=" + slrsAssociateAccountStatement.size()  );
    		for(SalesLedgerRecord slrForInvoiceWithDueAmount : slrsAssociateAccountStatement){
        		if(slrForInvoiceWithDueAmount.getType().equals(SalesLedgerRecord.Type.INVOICE) && slrForInvoiceWithDueAmount.getInvoice().getAmountDue().compareTo(BigDecimal.ZERO) > 0){
        			dueInvoices.add(slrForInvoiceWithDueAmount);
        		}
        	}
    	}
    	return dueInvoices;
    }
    
    /**
     * Uses the first posted statement the DAO returns. Example: with a pending amount of 120 and a
     * payment of 150, the result of -30 is raised to 0, the statement is marked settled, and every
     * returned statement has its amount zeroed.
     */
    private void settleLastPostedAccountStatement(Tenant tenant, BigDecimal amount){
    	List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant, AccountStatement.State.POSTED, 1, null, null, null, null);
    	AccountStatement lastAccountStatement = null;
    	Boolean settleAllAccountStatement = false;
    	if (CollectionUtils.isNotEmpty(accountStatements)) {
    		lastAccountStatement = accountStatements.get(0);
    		BigDecimal amountToBeSettled = BigDecimal.ZERO;
    		// Without an amount, the statement's pending amount is set straight to zero and it is
    		// marked settled.
    		if(amount != null){
    			amountToBeSettled = lastAccountStatement.getAmountToBeSettled().subtract(amount);
    	    	if (amountToBeSettled.compareTo(BigDecimal.ZERO) <= 0) {
    	    		amountToBeSettled = BigDecimal.ZERO;
    	    		settleAllAccountStatement = true;
    	    	}
    		}
    		lastAccountStatement.setAmountToBeSettled(amountToBeSettled);
    		lastAccountStatement.setSettled(amountToBeSettled.compareTo(BigDecimal.ZERO) == 0);
    		accountStatementDAO.merge(lastAccountStatement);
    		// Set only when an amount was given and it covered the whole pending amount.
    		if(settleAllAccountStatement){
    			for(AccountStatement accountStatement:accountStatements){
    				accountStatement.setAmountToBeSettled(BigDecimal.ZERO);
    				accountStatementDAO.merge(accountStatement);
    			}
    		}
    	}
    }
}
