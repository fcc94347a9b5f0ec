/*
 * Administers a tenant's billing ledger: it opens the first account statement, posts invoices into
 * statements with charge, discount and tax rounding, posts finished statements, and reverses
 * credits and payments. A reversal builds a debit-note invoice, attaches it to the provisional
 * statement through addProvisionalInvoice and posts it through postInvoice, which also updates the
 * daily user and account spend rows. Posting a statement carries its final charges into the next
 * provisional statement and re-creates that statement's ledger records. Helpers such as
 * getOrCreateProvisionalAccountStatement, messageSource, dateTimeService and billingUtilityService
 * are inherited from BillingServiceImpl. A user needs a spend summary, created by
 * initialize(User), before invoices for that user are posted, because addToDailySpend reads it.
 */
package com.galvedex.service.impl.billing;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.component.rate.filter.RateAdjuster;
import com.galvedex.config.BillingPostProcessor;
import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.DailyAccountSpend;
import com.galvedex.model.billing.DailyUserSpend;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.SalesLedgerDebitRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TaxEngine;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.BillingAdminServiceException;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.service.exceptions.StatementAlreadyPostedException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.StatementCannotBePostedException;
import com.galvedex.service.exceptions.UserAlreadyInitializedException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingActivityWriter;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every mutating method here ends by saving the affected AccountStatement through
 * accountStatementDao, so changes to invoices, spend rows and ledger records are persisted through
 * their statement.
 */
public class BillingAdminServiceImpl extends BillingServiceImpl implements
        BillingAdminService {

    /**
     * Used only after an invoice is posted, to scale its six amount fields to the tenant currency.
     */
    @Autowired
    BillingPostProcessor      billingPostProcessor;
    private static Logger        logger = Logger.getLogger(BillingAdminServiceImpl.class);
    @Autowired
    private AccountStatementDAO  accountStatementDao;
    /**
     * Supplies the next value of the configured invoice-handle sequence for debit notes built
     * during reversals.
     */
    @Autowired
    private SequenceService      sequenceService;
    /**
     * Looked up per call in cancelPayment to find the payment gateway connector used for
     * chargebacks.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;
    /**
     * Read for the invoice-handle sequence name and the three rounding-mode settings (charge,
     * discount, tax).
     */
    @Autowired
    private Configuration         config;
    /**
     * Passed to BillingUtils to compute billing period dates.
     */
    @Autowired
    private Configuration        appConfig;
    @Autowired
    private InvoiceService       invoiceService;

    /**
     * Used by resetStatement to page through and re-activate active subscriptions.
     */
    @Autowired
    private SubscriptionService  subscriptionService;

    /**
     * Applied by postInvoice in list order after charges are rounded; while the list stays empty,
     * no discounts are computed.
     */
    private List<RateAdjuster> discountRateAdjusters = new LinkedList<RateAdjuster>();

    /**
     * Applied by postInvoice after discounts, and summed by getTaxableAmount; each entry there is
     * cast to TaxEngine.
     */
    private List<RateAdjuster> taxRateAdjusters = new LinkedList<RateAdjuster>();

    /**
     * Fails if the tenant already has any statement; otherwise creates and saves one covering the
     * first billing period, in the tenant's currency.
     */
    @Override
    @Transactional
    public void initialize(Tenant tenant)
            throws StatementAlreadyProvisionedException {
        // Asks for page 1 with page size 1, so the list holds at most one statement and a size of
        // 1 means one already exists.
        List<AccountStatement> accountStatements = getAccountStatements(
                tenant, null, 1, 1, null, null, null);
        if (accountStatements.size() == 1) {
            throw new StatementAlreadyProvisionedException(
                    "This account " + tenant.getAccountId() + " had already been initialized.");
        }
        // A null statement selects the first billing period rather than the period following an
        // existing statement.
        BillingPeriodDates billingPeriod = getBillingPeriod(tenant, null);
        AccountStatement accountStatement = new AccountStatement(tenant, billingPeriod.getBillingPeriodStartDate(),
                billingPeriod.getBillingPeriodEndDate());
        accountStatement.setCurrency(tenant.getCurrency());
        accountStatementDao.save(accountStatement);
    }

    /**
     * With no statement, returns the tenant's first period; otherwise returns the period that
     * follows the given statement, both derived with appConfig.
     */
    private BillingPeriodDates getBillingPeriod(Tenant tenant, AccountStatement accountStatement){
    	return (accountStatement == null)?BillingUtils.getFirstBillingPeriod(tenant, appConfig):
			BillingUtils.getNextBillingPeriodDates(tenant, accountStatement, appConfig);
    	
    }
    
    /**
     * Public entry point: validates the tenant state and the record type first, then reverses with
     * no payment transaction attached.
     */
    @Override
    @Transactional
    public SalesLedgerRecord cancelCredit(Tenant tenant, SalesLedgerRecord credit, String memo) {
        validateCancelCredit(tenant, credit);
        return cancelCreditWithoutCancelValidation(tenant, credit, memo, null);
    }

    /**
     * Reverses a credit by posting a debit note of the same amount into the provisional statement
     * and linking the credit to the resulting debit record. Any exception, including one from
     * posting, is rethrown wrapped in BillingAdminServiceException. cancelPayment calls this
     * directly, so the type check in validateCancelCredit does not apply to payment reversals.
     */
    private SalesLedgerRecord cancelCreditWithoutCancelValidation(Tenant tenant, SalesLedgerRecord credit, String memo,
            PaymentTransaction paymentTransaction){
        try {
            // The amount, amount due, raw amount and subtotal all equal the credit, so a credit of
            // 25.00 yields a debit note of 25.00 with no discount or tax.
            Invoice invoice = new Invoice();

            invoice.setAmount(credit.getTransactionAmount());
            invoice.setAmountDue(credit.getTransactionAmount());
            invoice.setRawAmount(credit.getTransactionAmount());
            invoice.setSubTotal(credit.getTransactionAmount());
            invoice.setCreatedAt(new Date());
            invoice.setGeneratedOn(Calendar.getInstance());
            invoice.setServiceStartDate(new Date());
            invoice.setServiceEndDate(new Date());
            invoice.setTenant(tenant);
            invoice.setType(Invoice.Type.DebitNote);
            invoice.setState(Invoice.InvoiceState.Provisional);

            // The service dates set just above are replaced by this statement's billing period, so
            // the debit note falls within the open period.
            AccountStatement statement = getOrCreateProvisionalAccountStatement(tenant);

            invoice.setServiceStartDate(statement.getBillingPeriodStartDate());
            invoice.setServiceEndDate(statement.getBillingPeriodEndDate());
            // Each debit note gets a handle taken from the sequence named in configuration.
            invoice.setInvoiceHandle(sequenceService.nextValue(
                config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence)).toString());
            invoice.setUser(tenant.getOwner());
            // A blank memo defaults by record type: service credits become "Credit Reversal",
            // every other type "Payment Reversal".
            if (StringUtils.isEmpty(memo)) {
                if (credit.getType().equals(SalesLedgerRecord.Type.SERVICE_CREDIT)) {
                    memo = "Credit Reversal";
                } else {
                    memo = "Payment Reversal";
                }
            }
            // The item description is the localized label in the owner's locale followed by the
            // UUID of the reversed record.
            String message = messageSource.getMessage("ui.label.cancelled.payment", null, tenant.getOwner().getLocale());

            // Both the start and the end of the item use the service start date, making it a
            // single-day charge.
            InvoiceItem invoiceItem = new InvoiceItem(invoice, InvoiceItem.ChargeType.DebitNote, invoice.getAmount(),
                    invoice.getServiceStartDate(), invoice.getServiceStartDate());
            invoiceItem.setDescription(message + " " + credit.getUuid());

            List<InvoiceItem> existingInvoiceItems = invoice.getInvoiceItems();
            existingInvoiceItems.add(invoiceItem);
            invoice.setInvoiceItems(existingInvoiceItems);

            // Attaches the invoice as provisional and saves the statement before posting;
            // postInvoice skips all rounding and adjusters for DebitNote invoices.
            Invoice provisionedInvoice = addProvisionalInvoice(invoice, statement);

            SalesLedgerRecord postedSlr = postInvoice(tenant, provisionedInvoice, statement, invoice.getServiceStartDate(),
                    memo);

            // Setting this reference lets cancelPayment detect and refuse a second cancellation of
            // the same record.
            credit.setCancellationReferenceId(postedSlr);
            if (paymentTransaction != null)
                postedSlr.setPaymentTransaction(paymentTransaction);
            return postedSlr;
        } catch (Exception e) {
            throw new BillingAdminServiceException(e);
        }
    }

    /**
     * Finalizes an invoice: non-debit notes go through charge rounding, discounts, discount
     * rounding, taxes and tax rounding, each stage adding a summary item. The invoice is then
     * marked posted, added to daily spend, scaled to currency and recorded as a debit on the
     * statement. The statement's last ledger record is returned.
     */
    @Override
    @Transactional
    public SalesLedgerRecord postInvoice(Tenant tenant, Invoice invoice, AccountStatement accountStatement,
            Date spendDate, String memo){
    	
    	
    	InvoiceItem subTotalInvoiceItem = null, totalDiscounts = null, totalTaxes = null;
    	
		// Debit notes skip every adjustment, so a reversal posts exactly the amount it was built
		// with.
		if (!Invoice.Type.DebitNote.equals(invoice.getType())) {
			// An unrecognized rounding-mode setting makes getRoundingMode return null, and that
			// stage is then left unrounded.
			RoundingMode roundingMode = this.getRoundingMode(config.getValue(
					Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_charge).toString());
			
			if (roundingMode != null)
				this.round(invoice, roundingMode, InvoiceItem.ChargeType.CHARGE);
			
			// Summary items are added only when the raw amount is strictly positive; zero or
			// negative invoices get no TOTAL_CHARGES, TOTAL_DISCOUNTS, TOTAL_TAX or
			// NET_TOTAL_CHARGES lines.
			if (invoice.getRawAmount().compareTo(BigDecimal.ZERO) == 1) {
				subTotalInvoiceItem = new InvoiceItem(invoice, InvoiceItem.ChargeType.TOTAL_CHARGES, invoice.getAmount(),
						invoice.getServiceStartDate(), invoice.getServiceEndDate());
				invoice.getInvoiceItems().add(subTotalInvoiceItem);
			}

			// Adjusters receive the live item list, so DISCOUNT items they add are seen by the
			// discount rounding step that follows.
			for (RateAdjuster rateAdjuster : discountRateAdjusters) {
				rateAdjuster.compute(invoice, invoice.getInvoiceItems(), invoice.getServiceStartDate(),
						invoice.getServiceEndDate(), false);
			}

			
			roundingMode = this.getRoundingMode(config.getValue(
					Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_discount).toString());
			
			if (roundingMode != null)
				this.round(invoice, roundingMode, InvoiceItem.ChargeType.DISCOUNT);	
			
			// The discount total is read after rounding, so it matches the sum of the rounded
			// DISCOUNT items.
			if (invoice.getRawAmount().compareTo(BigDecimal.ZERO) == 1) {
				totalDiscounts = new InvoiceItem(invoice, InvoiceItem.ChargeType.TOTAL_DISCOUNTS,
						invoice.getDiscountAmount(), invoice.getServiceStartDate(), invoice.getServiceEndDate());
				invoice.getInvoiceItems().add(totalDiscounts);
			}


			// Taxes are computed after discounts have been applied and rounded.
			for (RateAdjuster rateAdjuster : taxRateAdjusters) {
				rateAdjuster.compute(invoice, invoice.getInvoiceItems(), invoice.getServiceStartDate(),
						invoice.getServiceEndDate(), false);
			}
			
			roundingMode = this.getRoundingMode(config.getValue(
					Configuration.Names.com_pelvaro_cpbm_portal_billing_roundingMode_tax).toString());
			
			if (roundingMode != null)
				this.round(invoice, roundingMode, InvoiceItem.ChargeType.TAX);
			
			if (invoice.getRawAmount().compareTo(BigDecimal.ZERO) == 1) {
				totalTaxes = new InvoiceItem(invoice, InvoiceItem.ChargeType.TOTAL_TAX, invoice.getTaxAmount(),
						invoice.getServiceStartDate(), invoice.getServiceEndDate());
				invoice.getInvoiceItems().add(totalTaxes);
			}
		}


    		
        // Spend is recorded from the amounts before currency scaling; the stored invoice fields
        // are scaled afterwards.
        invoice.setState(Invoice.InvoiceState.Posted);
        
        // The spend date is truncated before it keys the daily user and account spend rows.
        addToDailySpend(invoice.getUser(), invoice.getAmount(), DateUtils.truncate(spendDate), accountStatement, invoice.getRawAmount());

        //Scaling amount as per the currency

		invoice.setAmount(billingPostProcessor.setScaleByCurrency(invoice.getAmount(),invoice.getTenant().getCurrency()));
		invoice.setAmountDue(billingPostProcessor.setScaleByCurrency(invoice.getAmountDue(),invoice.getTenant().getCurrency()));
		invoice.setDiscountAmount(billingPostProcessor.setScaleByCurrency(invoice.getDiscountAmount(),invoice.getTenant().getCurrency()));
		invoice.setTaxAmount(billingPostProcessor.setScaleByCurrency(invoice.getTaxAmount(),invoice.getTenant().getCurrency()));
		invoice.setSubTotal(billingPostProcessor.setScaleByCurrency(invoice.getSubTotal(),invoice.getTenant().getCurrency()));
		invoice.setRawAmount(billingPostProcessor.setScaleByCurrency(invoice.getRawAmount(),invoice.getTenant().getCurrency()));

		// The summary items were created from pre-scaling values, so they are re-set from the
		// scaled invoice fields to keep the lines and the totals equal.
		if (subTotalInvoiceItem != null)
			subTotalInvoiceItem.setAmount(invoice.getRawAmount());
		
		if (totalDiscounts != null)
			totalDiscounts.setAmount(invoice.getDiscountAmount());
		
		if (totalTaxes != null)
			totalTaxes.setAmount(invoice.getTaxAmount());
		
		// The net total uses the final, scaled amount, so it includes discounts and taxes.
		if (invoice.getRawAmount().compareTo(BigDecimal.ZERO) == 1) {
			invoice.getInvoiceItems().add(
					new InvoiceItem(invoice, InvoiceItem.ChargeType.NET_TOTAL_CHARGES, invoice.getAmount(), invoice
							.getServiceStartDate(), invoice.getServiceEndDate()));
		}

	
        // The record is not held in a local; the return at the end of this method relies on it
        // being the last entry of the statement's ledger list after the save.
        new SalesLedgerDebitRecord(accountStatement, invoice, memo);
        // Copies the statement's running final charges onto the account spend row for this date.
        DailyAccountSpend dailyAccountSpend = accountStatement.getAccountSpend(spendDate);
        dailyAccountSpend.setFinalCharges(accountStatement.getFinalCharges());
        accountStatement = accountStatementDao.save(accountStatement);
        
        // When final charges are zero or negative, credits cover the balance, so every due invoice
        // of the tenant is paid off.
        if (accountStatement.getFinalCharges().compareTo(BigDecimal.ZERO) <= 0){
            billingUtilityService.payoffAllDueInvoicesForTenant(tenant);
        }
		
        return accountStatement.getSalesLedgerRecords().get(accountStatement.getSalesLedgerRecords().size()-1);
    }
    
    /**
     * Closes a statement whose period has ended, records what must be settled, and rolls its
     * balance into the next provisional statement.
     */
    @Override
    @Transactional
    public AccountStatement postAccountStatement(
            AccountStatement postingStatement) throws StatementAlreadyPostedException, StatementCannotBePostedException {
        // Reloads the statement from the store, so the POSTED check below reflects the persisted
        // state.
        accountStatementDao.refresh(postingStatement);
        if (postingStatement.getState() == AccountStatement.State.POSTED) {
            throw new StatementAlreadyPostedException("This Account Statement " + postingStatement.getUuid()
                    + " of Tenant " + postingStatement.getTenant().getId() + " had already been posted at "
                    + postingStatement.getPostedAt());
        }
        Date currentDate = dateTimeService.getCurrentDate();
        // Both comparisons are strict: posting is refused only while the current date lies inside
        // the period, and a current date exactly equal to the start or end date is allowed.
        if(currentDate.before(postingStatement.getBillingPeriodEndDate()) && currentDate.after(postingStatement.getBillingPeriodStartDate())){
            throw new StatementCannotBePostedException("This Account Statement " + postingStatement.getUuid()
                    + " of Tenant " + postingStatement.getTenant().getId() + " can not be posted as Billing period has not been completed.");
        }

        // Taken before any changes so it can become the balance-forward record of the next
        // statement.
        SalesLedgerRecord latestSalesLedgerRecord = getLatestSalesLegerRecord(postingStatement);

        postingStatement.setState(AccountStatement.State.POSTED);
        postingStatement.setPostedAt(currentDate);
        BigDecimal finalAmount = postingStatement.getFinalCharges();
        // Only a positive balance must be settled: final charges of 40.00 give 40.00 to settle and
        // settled false, while -12.00 gives 0 and settled true.
        boolean isNeedToBeSettled = finalAmount.compareTo(new BigDecimal(0)) > 0;
        postingStatement.setAmountToBeSettled(isNeedToBeSettled ? finalAmount : new BigDecimal(0));
        postingStatement.setSettled(!isNeedToBeSettled);

        postingStatement = accountStatementDao.save(postingStatement);
        // Fetches at most one provisional statement starting after this period's end, the earliest
        // because of the ascending order.
        List<AccountStatement> provisionalAccountStatement = accountStatementDao.getAccountStatementsAfter(
                        postingStatement.getBillingPeriodEndDate(), postingStatement.getTenant(),
                        AccountStatement.State.PROVISIONAL, 1, 1, SearchParams.Order.ASC);

        // With no later provisional statement, the balance is not carried anywhere and the posted
        // statement is returned as is.
        if (provisionalAccountStatement != null && provisionalAccountStatement.size() == 1) {
            provisionalAccountStatement.get(0).setBalanceForwardAmount(postingStatement.getFinalCharges());
            provisionalAccountStatement.get(0).setBalanceForward(latestSalesLedgerRecord);
            provisionalAccountStatement.get(0).setFinalCharges(postingStatement.getFinalCharges());

            // The per-period totals restart at zero so they count only the records re-created
            // below on top of the carried-forward final charges.
            provisionalAccountStatement.get(0).setSubscriptionCharges(BigDecimal.ZERO);
            provisionalAccountStatement.get(0).setCredits(BigDecimal.ZERO);
            provisionalAccountStatement.get(0).setUtilityCharges(BigDecimal.ZERO);
            provisionalAccountStatement.get(0).setDiscounts(BigDecimal.ZERO);
            provisionalAccountStatement.get(0).setTaxes(BigDecimal.ZERO);

            List<SalesLedgerRecord> salesLedgerRecords = provisionalAccountStatement.get(0).getSalesLedgerRecords();

            // Every existing record is voided first, and only then is each one re-created with the
            // same statement, amount, type, memo and payment transaction.
            if(salesLedgerRecords != null && salesLedgerRecords.size() > 0){
                List<SalesLedgerRecord> oldSalesLedgerRecords = new ArrayList<SalesLedgerRecord>();
                oldSalesLedgerRecords.addAll(salesLedgerRecords);
                for (SalesLedgerRecord currentSalesLedgerRecord : oldSalesLedgerRecords) {
                    currentSalesLedgerRecord.setVoided(true);
                }
                // Iteration runs over a snapshot copy, so changes to the live ledger list during
                // the loop cannot disturb it; any record that is not a debit record is cast to a
                // credit record.
                for(SalesLedgerRecord currentSalesLedgerRecord: oldSalesLedgerRecords){
                	SalesLedgerDebitRecord debitRecord;
                	SalesLedgerCreditRecord creditRecord;
                    if(currentSalesLedgerRecord instanceof SalesLedgerDebitRecord){
                        debitRecord = (SalesLedgerDebitRecord)currentSalesLedgerRecord;
                        new SalesLedgerDebitRecord(debitRecord.getAccountStatement(), debitRecord.getInvoice(), debitRecord.getMemo());
                    }
                    else{
                        creditRecord = (SalesLedgerCreditRecord)currentSalesLedgerRecord;
                        new SalesLedgerCreditRecord(creditRecord.getTransactionAmount(), creditRecord.getAccountStatement(),
                                creditRecord.getType(), creditRecord.getMemo(), creditRecord.getPaymentTransaction());
                    }

                }
            }
            accountStatementDao.save(provisionalAccountStatement.get(0));

        }

        return postingStatement;
    }

    /**
     * Returns the last record in the statement's ledger list, or its balance-forward record when
     * the list is null or empty; that balance-forward record may itself be null.
     */
    private SalesLedgerRecord getLatestSalesLegerRecord(AccountStatement accountStatement) {
        SalesLedgerRecord latestSalesLedgerRecord = null;
        if (accountStatement.getSalesLedgerRecords() != null && accountStatement.getSalesLedgerRecords().size() > 0) {
            latestSalesLedgerRecord = accountStatement.getSalesLedgerRecords().get(
                    accountStatement.getSalesLedgerRecords().size() - 1);
        }
        return (latestSalesLedgerRecord == null) ? accountStatement.getBalanceForward() : latestSalesLedgerRecord;
    }

    /**
     * Returns a CloseOut invoice of the user that has no removal mark in the current provisional
     * statement, or null if there is none; a provisional statement is created if missing.
     */
    @Override
    @Transactional
    public Invoice getCloseOutInvoice(User user) {
        Invoice closeOutInvoice = null;
        AccountStatement accountStatement = getOrCreateProvisionalAccountStatement(user.getTenant());
        Set<Invoice> invoices = accountStatement.getInvoices(user);
        for (Invoice invoice : invoices) {
            // Invoices come from a Set, so when several match, which one is returned depends on
            // the set's iteration order.
            if (invoice != null && invoice.getType().equals(Invoice.Type.CloseOut) && invoice.getRemoved() == null) {
                closeOutInvoice = invoice;
                break;
            }
        }
        return closeOutInvoice;
    }

    /**
     * Marks the invoice provisional, links it to the statement in both directions, saves the
     * statement and returns the same instance.
     */
    @Override
    @Transactional
    public Invoice addProvisionalInvoice(Invoice invoice, AccountStatement accountStatement) {
        invoice.setState(Invoice.InvoiceState.Provisional);
        invoice.setAccountStatement(accountStatement);
        accountStatement.addInvoice(invoice);
        accountStatementDao.save(accountStatement);
        return invoice;
    }

    /**
     * Reverses a completed payment by charging it back through the payment gateway and then
     * posting a matching debit note carrying the chargeback transaction.
     */
    @Override
    @Transactional
    public SalesLedgerRecord cancelPayment(Tenant tenant, String slrUuid) {
        checkTenatState(tenant);
        try {
            SalesLedgerRecord slr = getSalesLedgerRecord(slrUuid);
            // A non-null cancellation reference means an earlier reversal has already been posted
            // for this record.
            if (slr.getCancellationReferenceId() != null) {
                throw new BillingAdminServiceException(" This payment has already been cancelled by transaction id:"
                        + slr.getCancellationReferenceId().getPaymentTransaction().getTransactionId());
            }
            PaymentTransaction transaction = slr.getPaymentTransaction();
            if (transaction == null) {
                throw new BillingAdminServiceException(" No Payment Transaction tied to this SLR");
            }
            if (transaction.getState() != PaymentTransaction.State.COMPLETED) {
                throw new BillingAdminServiceException("Cannot initiate chargeback paymentTransaction of slruuid"
                        + slrUuid + " is not in completed state");
            }
            BigDecimal transactionAmount = transaction.getAmount();
            // The chargeback is for the full original transaction amount, with the transaction id
            // passed as a string.
            PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService.getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
            PaymentTransaction paymentTransaction = paymentGatewayService.chargeback(tenant, transaction.getId()
                    .toString(), transactionAmount);
            // A chargeback that does not finish in COMPLETED stops the reversal before any debit
            // note is posted.
            if (paymentTransaction.getState() != PaymentTransaction.State.COMPLETED) {
                logger.info("error occured while canceling payment for slr id" + slrUuid);
                throw new BillingServiceException(
                        "Charge back failed.  Possibly this payment is being settled.  Please try again later.");
            }

            return cancelCreditWithoutCancelValidation(tenant, slr, null, paymentTransaction);

        } catch (Exception ex) {
            logger.info("error occured while canceling payment for slr id" + slrUuid);
            throw new BillingServiceException(
                    "Cancel Payment failed.  Possibly this payment is being settled.  Please try again later.", ex);
        }

    }

    /**
     * Adds one invoice's amounts to the user's daily row and to the account's daily row for the
     * given date, creating either row when missing. The user's spend summary must already exist.
     */
    private void addToDailySpend(User user, BigDecimal todaysSpend, Date spendDate,
            AccountStatement provisionalAccountStatement, BigDecimal rawSpendToday) {
        UserSpendSummary userSpendSummary = provisionalAccountStatement.getSpendSummaryByUser(user);
        DailyUserSpend dailyUserSpend = userSpendSummary.getUserSpend(spendDate);
        // A new row starts from this invoice's amounts; an existing row adds them, so a day at
        // 5.00 plus an invoice of 2.50 becomes 7.50, and its month-to-date grows by 2.50.
        if (dailyUserSpend == null) {
            dailyUserSpend = new DailyUserSpend(userSpendSummary, spendDate, todaysSpend, rawSpendToday);
        } else {
            dailyUserSpend.setRawSpendToday(dailyUserSpend.getRawSpendToday().add(rawSpendToday));
            dailyUserSpend.setSpendToday(dailyUserSpend.getSpendToday().add(todaysSpend));
            dailyUserSpend.setSpendToMonth(dailyUserSpend.getSpendToMonth().add(todaysSpend));
            dailyUserSpend.setRawSpendToMonth(dailyUserSpend.getRawSpendToMonth().add(rawSpendToday));

            userSpendSummary.setSpendToMonth(userSpendSummary.getSpendToMonth().add(todaysSpend));
            userSpendSummary.setRawSpendToMonth(userSpendSummary.getRawSpendToMonth().add(rawSpendToday));
        }
        dailyUserSpend.setUpdatedAt(spendDate);

        // The account row is created empty when missing, so both branches go through the same
        // additions below.
        DailyAccountSpend dailyAccountSpend = provisionalAccountStatement.getAccountSpend(spendDate);
        if (dailyAccountSpend == null) {
            dailyAccountSpend = new DailyAccountSpend(provisionalAccountStatement, spendDate);
        }
        dailyAccountSpend.setRawSpendToday(dailyAccountSpend.getRawSpendToday().add(rawSpendToday));
        dailyAccountSpend.setSpendToday(dailyAccountSpend.getSpendToday().add(todaysSpend));
        dailyAccountSpend.setSpendToMonth(dailyAccountSpend.getSpendToMonth().add(todaysSpend));
        dailyAccountSpend.setRawSpendToMonth(dailyAccountSpend.getRawSpendToMonth().add(rawSpendToday));
        dailyAccountSpend.setUpdatedAt(spendDate);

        accountStatementDao.save(provisionalAccountStatement);
    }

    /**
     * Rejects null input, tenants in NEW or TERMINATED state, and any record type other than
     * service credit, adjustment or record.
     */
    private void validateCancelCredit(Tenant tenant, SalesLedgerRecord credit) {
        if (tenant == null || credit == null) {
            throw new BillingAdminServiceException("One or more input parameters is null");
        }
        if (tenant.getState() == Tenant.State.NEW || tenant.getState() == Tenant.State.TERMINATED) {
            throw new BillingServiceException("This operation is not allowed for tenants with this state");
        }
        if (credit.getType() != SalesLedgerRecord.Type.SERVICE_CREDIT
                && credit.getType() != SalesLedgerRecord.Type.ADJUSTMENT
                && credit.getType() != SalesLedgerRecord.Type.RECORD) {
            throw new BillingAdminServiceException("This operation is not allowed for given sales record type");
        }
    }

    /**
     * Gives the user a spend summary on the tenant's provisional statement, which addToDailySpend
     * needs before any of this user's invoices are posted.
     */
    @Override
    @Transactional
    public void initialize(User user){
        AccountStatement statement = getOrCreateProvisionalAccountStatement(user.getTenant());
        // This exception is thrown outside the try block, so callers receive it unwrapped;
        // resetStatement relies on catching it.
        if (statement.getSpendSummaryByUser(user) != null) {
            throw new UserAlreadyInitializedException("User Spend Summary for the user:" + user.getUsername()
                    + " is already initialized");
        }
        try {
            // the summary attaches itself to the statement
            new UserSpendSummary(statement, user);
            accountStatementDao.save(statement);
        } catch (Exception ex) {
            throw new BillingAdminServiceException("Failed to initialize user:" + user.getUsername(), ex);
        }
    }

    /**
     * Clears the tenant's invoices, ensures every user has a spend summary, zeroes the provisional
     * statement's charge totals and then re-activates all active subscriptions so their charges
     * are added again.
     */
    @Override
    @Transactional
    public void resetStatement(Tenant tenant){
        logger.debug("Entering resetStatement(Tenant tenant:" + tenant.getAccountId() + ")");

        AccountStatement currentStatement = getOrCreateProvisionalAccountStatement(tenant);
        accountStatementDao.removeAllInvoices(tenant);
        List<User> users = tenant.getUsers();
        // Users that already have a summary are skipped through the caught exception; any other
        // failure stops the reset.
        for(User user: users){
            try {
                initialize(user);
            } catch(UserAlreadyInitializedException uaie){
                logger.debug("User:" + user.getUsername() + " is already initialized");
            }
        }
        // Credits, final charges and balance forward are left as they are; only renewal,
        // subscription, utility, discount and tax totals are zeroed.
        currentStatement.setRenewalCharges(BigDecimal.ZERO);
        currentStatement.setSubscriptionCharges(BigDecimal.ZERO);
        currentStatement.setUtilityCharges(BigDecimal.ZERO);
        currentStatement.setDiscounts(BigDecimal.ZERO);
        currentStatement.setTaxes(BigDecimal.ZERO);
        accountStatementDao.save(currentStatement);
        // Pages of 20 continue while a page comes back full: 45 subscriptions are fetched as 20,
        // 20 and 5, while exactly 40 needs a third, empty fetch to stop.
        int page = 1;
        int perPage=20;
        List<Subscription> subscriptions = null;
        do{
            subscriptions = subscriptionService.findAllSubscriptionsByState(tenant, null, null, null, page, perPage, Subscription.State.ACTIVE);
            for (Subscription subscription: subscriptions){
                subscriptionService.activateSubscription(subscription);
            }
            page++;
        } while(subscriptions != null && subscriptions.size() == perPage);
        logger.debug("Leaving resetStatement(Tenant tenant:" + tenant.getAccountId() + ")");

    }

    /**
     * Delegates the lookup of provisional statements before the given end date to the DAO.
     */
    @Override
    public List<AccountStatement> getProvisionalStatementsBefore(Date billingPeriodEndDate, Tenant tenant){
        return accountStatementDao.getProvisionalStatementsBefore(billingPeriodEndDate, tenant);
    }
    
    /**
     * Read-only pass-through to the DAO for one page of payment and credit records; no
     * tenant-state check is made here.
     */
    @Override
    @Transactional (readOnly =  true)
	public List<SalesLedgerRecord> listPaymentAndCredits(Tenant tenant, int pageNo, int pageSize) {
		return accountStatementDao.listPaymentAndCreditsSalesLedgerRecords(tenant, pageNo, pageSize);
	}
    
    /**
     * Rejects NEW or TERMINATED tenants before counting their payment and credit records.
     */
    @Override
    @Transactional (readOnly =  true)
	public Long getPaymentAndCreditsRecordCount(Tenant tenant) {
    	checkTenatState(tenant);
    	return accountStatementDao.getPaymentAndCreditsSalesLedgerRecordCount(tenant);
	}

    /**
     * Throws for tenants in TERMINATED or NEW state and returns normally for every other state.
     */
    private void checkTenatState(Tenant tenant){
        if (tenant.getState().equals(Tenant.State.TERMINATED) || tenant.getState().equals(Tenant.State.NEW))
         throw new BillingAdminServiceException("This operation is not allowed for tenants with this state");
    }    
    
    /**
     * Read-only delegation to the DAO for the total of renewal charges.
     */
    @Override
    @Transactional (readOnly =  true)
    public BigDecimal getTotalRenewalAmount(){
    	return accountStatementDao.getAllRenewalChargesGroupByCurrency();
    }

    /**
     * Returns the live list, not a copy, so changes by the caller affect later postInvoice calls.
     */
    public List<RateAdjuster> getDiscountRateAdjusters() {
        return discountRateAdjusters;
    }

    /**
     * Replaces the list as a whole; the order of the new list is the order in which discounts are
     * applied.
     */
    public void setDiscountRateAdjusters(List<RateAdjuster> discountRateAdjusters) {
        this.discountRateAdjusters = discountRateAdjusters;
    }

    public List<RateAdjuster> getTaxRateAdjusters() {
        return taxRateAdjusters;
    }

    public void setTaxRateAdjusters(List<RateAdjuster> taxRateAdjusters) {
        this.taxRateAdjusters = taxRateAdjusters;
    }
    
	/**
	 * Upper-cases the setting before matching it to a RoundingMode name, so "half_up" gives
	 * HALF_UP; any failure, such as an unknown name or null, returns null.
	 */
	private RoundingMode getRoundingMode(String roundingModeString) {
		try {
			return RoundingMode.valueOf(roundingModeString.toUpperCase());
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Rounds every item of one charge type to the currency's default fraction digits and
	 * recomputes the invoice totals from the rounded sum. For CHARGE the sum replaces amount,
	 * amount due, subtotal and raw amount. For DISCOUNT it becomes the discount and is subtracted
	 * from the raw amount, and for TAX it becomes the tax and is added to the subtotal. If no item
	 * matches, the sum is zero and the totals are still recomputed from it.
	 */
	public void round(Invoice invoice, RoundingMode roundingMode, InvoiceItem.ChargeType chargeType){
		
		BigDecimal totalAdjustedAmount = BigDecimal.ZERO;
		
		
		// The scale comes from the tenant currency, for example 2 digits for USD and 0 for JPY.
		int precision = Currency.getInstance(invoice.getTenant().getCurrency().getCurrencyCode()).getDefaultFractionDigits();
		
		if(invoice != null){
		
			BillingActivityWriter.writeln("precision: " + precision);
			BillingActivityWriter.writeln("roundingMode: " + roundingMode);
		
			for(InvoiceItem item : invoice.getInvoiceItems()){
				
				if (chargeType == null || !chargeType.equals(item.getChargeType()))  // === item type is not equal to chargeType, continue to the next invoice item ==
					continue; 
									
				BigDecimal adjustedAmount = item.getAmount();	
				
				BillingActivityWriter.writeln("\n Apply to ChargeType pc@  amount " + item.getAmount() + "\n");
				
				// With HALF_UP and 2 digits, 10.005 becomes 10.01 and 4.334 becomes 4.33, giving a
				// total of 14.34.
				adjustedAmount = item.getAmount().setScale(precision, roundingMode);
				
				item.setAmount(adjustedAmount);
				
				totalAdjustedAmount = totalAdjustedAmount.add(adjustedAmount);
								
			}
		}
		
		// === update invoice totals ===
		
		if(chargeType.equals(InvoiceItem.ChargeType.CHARGE)){
			invoice.setAmount(totalAdjustedAmount);
			invoice.setAmountDue(totalAdjustedAmount);
			invoice.setSubTotal(totalAdjustedAmount);
			invoice.setRawAmount(totalAdjustedAmount);
		}else if(chargeType.equals(InvoiceItem.ChargeType.DISCOUNT)){
			// Continuing the example, a rounded discount of 1.50 against a raw amount of 14.34
			// sets subtotal, amount and amount due to 12.84.
			invoice.setDiscountAmount(totalAdjustedAmount);
			invoice.setSubTotal(invoice.getRawAmount().subtract(totalAdjustedAmount));
			invoice.setAmount(invoice.getRawAmount().subtract(totalAdjustedAmount));
			invoice.setAmountDue(invoice.getRawAmount().subtract(totalAdjustedAmount));	

		}else if(chargeType.equals(InvoiceItem.ChargeType.TAX)){
			// A rounded tax of 1.03 on a subtotal of 12.84 sets amount and amount due to 13.87.
			invoice.setTaxAmount(totalAdjustedAmount);
			invoice.setAmount(invoice.getSubTotal().add(totalAdjustedAmount));
			invoice.setAmountDue(invoice.getSubTotal().add(totalAdjustedAmount));
		}
		
	}

	/**
	 * Sums what each tax adjuster computes for the given amount, giving zero when the tax list is
	 * empty.
	 */
	@Override
	public BigDecimal getTaxableAmount(BigDecimal amount) {
	BigDecimal totalTax = BigDecimal.ZERO;
		for (RateAdjuster rateAdjuster : this.taxRateAdjusters) {
			// Each entry of taxRateAdjusters must also be a TaxEngine, otherwise this cast throws
			// ClassCastException.
			TaxEngine taxEngine = (TaxEngine) rateAdjuster;
			totalTax = totalTax.add(taxEngine.compute(amount));
		}
		return totalTax;
	}
}
