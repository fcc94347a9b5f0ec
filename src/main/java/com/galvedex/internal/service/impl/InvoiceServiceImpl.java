/*
 * Builds provisional invoices for subscriptions on an account statement and takes renewal invoices
 * back off it. generateSubscriptionInvoice prices a new subscription from the tenant's current
 * channel revision, using the charges in the tenant's currency. It adds a one-time item and a
 * recurring item, which may be prorated, and then sets the subscription's next renewal date. When
 * the bundle's rate card is monthly, it also calls generateRenewalInvoice, which starts where that
 * date left off and moves it forward again. generateRenewalInvoices pages through the
 * subscriptions that are due, and cancelRenewalInvoice soft-removes one renewal invoice and
 * subtracts its amount from the statement's renewal charges.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.SubscriptionService;
import com.galvedex.model.ChannelRevision;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.ProductBundleRevision;
import com.galvedex.model.RateCardCharge;
import com.galvedex.model.RateCardComponent;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ChannelService;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductBundleService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.service.external.exception.SequenceException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("invoiceService")
public class InvoiceServiceImpl implements InvoiceService {

    @Autowired
    BillingService billingService;

    @Autowired
    ProductBundleService productBundleService;

    /**
     * Supplies the next invoice handle from the sequence whose name is read from configuration.
     */
    @Autowired
    private SequenceService sequenceService;

    /**
     * Read for the invoice-handle sequence name and for the one-based index of the billing period
     * type.
     */
    @Autowired
    private Configuration config;

    @Autowired
    private SubscriptionService subscriptionService;

    @Autowired
    private DateTimeService dateTimeService;

    /**
     * Used only by cancelRenewalInvoice, which saves the statement after changing it.
     */
    @Autowired
    private AccountStatementDAO accountStatementDAO;

    /**
     * Gives the current channel revision, whose bundle revision map holds the price list used for
     * each subscription.
     */
    @Autowired
    private ChannelService channelService;

    private final Logger logger = Logger.getLogger(InvoiceServiceImpl.class);

    @Override
    @Transactional
    public Invoice generateSubscriptionInvoice(Subscription subscription, AccountStatement accountStatement)
            throws BillingServiceException {

        // Stays null on the early returns, so callers get null when there is no bundle or no
        // charge in the tenant's currency.
        Invoice invoice = null;
        Tenant tenant = subscription.getTenant();

        if (subscription.getProductBundle() == null) {
            return invoice;
        }
        ChannelRevision channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
        ProductBundleRevision bundleRevision = channelRevision.getProductBundleRevisionsMap().get(
                subscription.getProductBundle());

        BigDecimal oneTimeCharge = null;
        BigDecimal recurringCharge = null;
        RateCardComponent recurringRateCardComponant = null;

        // Only charges in the tenant's currency count; if several match the same kind, the last
        // one in iteration order wins.
        for (RateCardCharge rcc : bundleRevision.getRateCardCharges()) {

            if (rcc.getRateCardComponent().isRecurring() && rcc.getCurrencyValue().equals(tenant.getCurrency())) {
                recurringCharge = rcc.getPrice();
                recurringRateCardComponant = rcc.getRateCardComponent();
            } else if (!rcc.getRateCardComponent().isRecurring() && rcc.getCurrencyValue().equals(tenant.getCurrency())) {
                oneTimeCharge = rcc.getPrice();
            }
        }

        if (oneTimeCharge == null && recurringCharge == null) {
            logger.debug("Cannot generate subscription invoice because one time charge and recuriing charge both are null");
            return invoice;
        }

        // The invoice starts today at truncated time and runs to the last moment of the
        // statement's billing period end day.
        Date serviceStartDate = DateUtils.truncate(dateTimeService.getCurrentDate());
        Date serviceEndDate = DateUtils.setMaxTime(accountStatement.getBillingPeriodEndDate());
        BigDecimal invoiceRawAmount = BigDecimal.ZERO;
        invoice = new Invoice();
        invoice.setState(Invoice.InvoiceState.Provisional);
        invoice.setType(Invoice.Type.Subscription);
        invoice.setServiceStartDate(serviceStartDate);
        invoice.setTenant(subscription.getTenant());
        invoice.setAccountStatement(accountStatement);
        invoice.setUser(subscription.getUser());
        invoice.setSubscription(subscription);

        InvoiceItem invoiceItem = null;

        // A one-time charge covers a single day, so its item's start and end dates are both the
        // service start date.
        if (oneTimeCharge != null) {
            invoiceItem = new InvoiceItem(getChargeNameForInvoiceItem(subscription, null));
            invoiceItem.setAmount(oneTimeCharge);
            invoiceItem.setServiceStartDate(serviceStartDate);
            invoiceItem.setServiceEndDate(serviceStartDate);
            invoiceItem.setInvoice(invoice);
            invoiceItem.setSubscription(subscription);
        }

        if (invoiceItem != null) {
            invoiceRawAmount = invoiceRawAmount.add(invoiceItem.getAmount());
            invoice.getInvoiceItems().add(invoiceItem);
        }

        // Reset so that, when there is no recurring charge, the block below cannot add the
        // one-time item a second time.
        invoiceItem = null;

        if (recurringCharge != null) {
            invoiceItem = new InvoiceItem(getChargeNameForInvoiceItem(subscription, recurringRateCardComponant));
            // Monthly components are prorated within the current billing period; any other
            // frequency instead extends the end date by whole frequency periods through
            // getServiceEndDate.
            if (recurringRateCardComponant.getRateCard().getChargeType().getFrequencyInMonths().longValue() == 1L) {
                int numberOfDaysInUse = DateUtils.getDifferenceInDaysInclusive(serviceStartDate, serviceEndDate);
                int totalNumberOfDays = DateUtils.getDifferenceInDaysInclusive(
                        accountStatement.getBillingPeriodStartDate(), serviceEndDate);
                // Example: the period runs from the 1st to the 30th (30 days) and the start is the
                // 21st (10 days), so a 30.00 charge becomes 30.00*10/30 = 10.00. The divide keeps
                // the scale of the product and rounds half-up. A full period, or a day count that
                // is not positive, leaves the price unchanged.
                if (numberOfDaysInUse > 0 && numberOfDaysInUse != totalNumberOfDays) {
                    recurringCharge = recurringCharge.multiply(BigDecimal.valueOf(numberOfDaysInUse)).divide(
                            BigDecimal.valueOf(totalNumberOfDays), RoundingMode.HALF_UP);
                }
            } else {
                serviceEndDate = getServiceEndDate(accountStatement, serviceStartDate, recurringRateCardComponant);
            }

            invoiceItem.setAmount(recurringCharge);
            invoiceItem.setServiceStartDate(serviceStartDate);
            invoiceItem.setServiceEndDate(serviceEndDate);
            invoiceItem.setInvoice(invoice);
            invoiceItem.setSubscription(subscription);

        }

        if (invoiceItem != null) {
            invoiceRawAmount = invoiceRawAmount.add(invoiceItem.getAmount());
            invoice.getInvoiceItems().add(invoiceItem);
        }

        invoice.setAmount(invoiceRawAmount);
        invoice.setAmountDue(invoiceRawAmount);
        invoice.setRawAmount(invoiceRawAmount);
        invoice.setSubTotal(invoiceRawAmount);
        // For non-monthly components this is the later date from getServiceEndDate, not the
        // billing period end.
        invoice.setServiceEndDate(serviceEndDate);

        // A sequence failure is wrapped as BillingServiceException; because of @Transactional, it
        // leaves the invoice neither added to the statement nor given a renewal date.
        try {
            invoice.setInvoiceHandle(sequenceService.nextValue(
                    config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence))
                    .toString());
        } catch (SequenceException e) {
            throw new BillingServiceException(
                    "Exception occured while generating invoice handle for subscription invoice", e);
        }

        accountStatement.addInvoice(invoice);
        // Must be set before the renewal call below, because generateRenewalInvoice takes this
        // date as its own service start.
        subscription.setNextRenewalDate(serviceEndDate);
        // The check uses the bundle's own rate card frequency, not the component's frequency
        // tested above.
        if (subscription.getProductBundle().getRateCard().getChargeType().getFrequencyInMonths().longValue() == 1) {
            generateRenewalInvoice(subscription, accountStatement);
        }

        return invoice;
    }

    /**
     * Adds one Renewal invoice covering the next period after the subscription's next renewal
     * date, and then advances that date. Each call therefore moves the subscription forward by one
     * period. Repeated calls on the same subscription stack consecutive renewals.
     */
    private void generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement)
            throws BillingServiceException {

        logger.debug("Entering generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement)");

        Invoice invoice = null;
        Tenant tenant = subscription.getTenant();

        if (subscription.getProductBundle() == null) {
            return;
        }

        ChannelRevision channelRevision = channelService.getCurrentChannelRevision(tenant.getSourceChannel(), true);
        ProductBundleRevision bundleRevision = channelRevision.getProductBundleRevisionsMap().get(
                subscription.getProductBundle());

        BigDecimal recurringCharge = null;
        RateCardComponent recurringRateCardComponant = null;

        // Picks the recurring charge the same way the subscription invoice does, with the last
        // match winning, and ignores one-time charges.
        for (RateCardCharge rcc : bundleRevision.getRateCardCharges()) {

            if (rcc.getRateCardComponent().isRecurring() && rcc.getCurrencyValue().equals(tenant.getCurrency())) {
                recurringCharge = rcc.getPrice();
                recurringRateCardComponant = rcc.getRateCardComponent();
            }
        }

        // Returns with no change to the statement or the renewal date when the bundle has no
        // recurring charge in the tenant's currency.
        if (recurringCharge == null) {
            logger.debug("Cannot generate renewal invoice because there are no recuriing charges for the subscription:"
                    + subscription);
            return;
        }

        BigDecimal invoiceRawAmount = BigDecimal.ZERO;

        Date serviceStartDate = subscription.getNextRenewalDate();
        Date serviceEndDate = getServiceEndDate(accountStatement, serviceStartDate, recurringRateCardComponant);

        try {
            // The handle is drawn before any item exists, so a sequence failure leaves the
            // statement and subscription untouched.
            invoice = new Invoice(subscription.getUser(), accountStatement, Invoice.Type.Renewal, sequenceService
                    .nextValue(
                            config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence))
                    .toString());
        } catch (SequenceException e) {
            throw new BillingServiceException("Exception occured while generating invoice handle for renewal invoice", e);
        }
        invoice.setSubscription(subscription);
        invoice.setServiceStartDate(serviceStartDate);
        invoice.setServiceEndDate(serviceEndDate);
        InvoiceItem invoiceItem = null;

        invoiceItem = new InvoiceItem(getChargeNameForInvoiceItem(subscription, recurringRateCardComponant));

        invoiceItem.setAmount(recurringCharge);
        invoiceItem.setServiceStartDate(serviceStartDate);
        invoiceItem.setServiceEndDate(serviceEndDate);
        invoiceItem.setInvoice(invoice);
        invoiceItem.setSubscription(subscription);

        if (invoiceItem != null) {
            invoiceRawAmount = invoiceRawAmount.add(invoiceItem.getAmount());
            invoice.getInvoiceItems().add(invoiceItem);
        }
        invoice.setServiceStartDate(serviceStartDate);
        invoice.setServiceEndDate(serviceEndDate);
        invoice.setAmount(invoiceRawAmount);
        invoice.setAmountDue(invoiceRawAmount);
        invoice.setRawAmount(invoiceRawAmount);
        invoice.setSubTotal(invoiceRawAmount);
        accountStatement.addInvoice(invoice);
        // Keeps the statement's running renewal total in step with the added invoice;
        // cancelRenewalInvoice subtracts the same raw amount.
        accountStatement.setRenewalCharges(accountStatement.getRenewalCharges().add(invoiceRawAmount));
        // Chains the next renewal on from this period's end.
        subscription.setNextRenewalDate(serviceEndDate);

        logger.debug("Leaving generateRenewalInvoice(Subscription subscription, AccountStatement accountStatement)");
    }

    @Override
    @Transactional
    public void cancelRenewalInvoice(Subscription subscription, AccountStatement provisionalAccountStatement) {
        // Only the first invoice that belongs to this subscription and is a provisional renewal is
        // removed; the loop stops after it.
        for (Invoice invoice : provisionalAccountStatement.getInvoices(subscription.getUser())) {
            if (subscription.equals(invoice.getSubscription()) && invoice.getType().equals(Invoice.Type.Renewal)
                    && Invoice.InvoiceState.Provisional.equals(invoice.getState())) {
                // Sets a removal date instead of deleting, so the invoice stays on the statement
                // but is marked removed.
                invoice.setRemoved(dateTimeService.getCurrentDate());
                provisionalAccountStatement.setRenewalCharges(provisionalAccountStatement.getRenewalCharges().subtract(
                        invoice.getRawAmount()));
                break;
            }
        }
        // Saves even when nothing matched, which then persists the statement unchanged.
        accountStatementDAO.save(provisionalAccountStatement);

    }

    /* Method to construct the String for invoice item name. */
    private String getChargeNameForInvoiceItem(Subscription subscription, RateCardComponent rcc) {
        StringBuilder chargeDescription = new StringBuilder(subscription.getProductBundle().getName());
        chargeDescription.append(" - ");
        if (rcc == null) {
            chargeDescription.append("One-time");
        } else {
            chargeDescription.append(rcc.getRateCard().getChargeType().getDisplayName());
        }
        return chargeDescription.toString();
    }

    @Override
    @Transactional
    public void generateRenewalInvoices(AccountStatement provisionalAccountStatement) {
        // Subscriptions are selected as due within this statement's billing period.
        BillingPeriodDates billingPeriodDates = new BillingPeriodDates(
                provisionalAccountStatement.getBillingPeriodStartDate(),
                provisionalAccountStatement.getBillingPeriodEndDate());

        Tenant tenant = provisionalAccountStatement.getTenant();
        int page = 1;
        final int perPage = 10;
        List<Subscription> subscriptions;
        // Fetches ten at a time and stops at the first page shorter than ten. A last page of
        // exactly ten therefore triggers one more fetch, which returns an empty page.
        do {
            subscriptions = subscriptionService.getSubscriptionsDueForRenewal(tenant, billingPeriodDates, page, perPage);
            for (Subscription subscription : subscriptions) {
                generateRenewalInvoice(subscription, provisionalAccountStatement);
            }
            page++;
        } while (subscriptions != null && subscriptions.size() == perPage);

    }

    private Date getServiceEndDate(AccountStatement accountStatement, Date serviceStartDate,
            RateCardComponent recurringRateCardComponant) {
        Date serviceEndDate = null;
        // The configured value is one-based: 1 selects the first enum constant, so 0 or a value
        // above the constant count throws ArrayIndexOutOfBoundsException.
        BillingUtils.BillingPeriodType billingPeriodType = BillingUtils.BillingPeriodType.values()[config
                .getIntValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_billingPeriod_type) - 1];
        switch (billingPeriodType) {
            case FIXED_DAYS:
                // Adds the inclusive length of the statement's period times the frequency in
                // months, so a 30-day period with a 3-month frequency adds 90 days.
                serviceEndDate = org.apache.commons.lang.time.DateUtils.addDays(serviceStartDate,
                        DateUtils.getDifferenceInDaysInclusive(accountStatement.getBillingPeriodStartDate(),
                                accountStatement.getBillingPeriodEndDate())
                                * recurringRateCardComponant.getRateCard().getChargeType().getFrequencyInMonths()
                                        .intValue());
                break;
            case FIXED_DATE:
                // Adds whole calendar months equal to the frequency, so a 6-month frequency from
                // the 15th ends on the 15th six months later.
                serviceEndDate = DateUtils.addMonths(serviceStartDate, recurringRateCardComponant.getRateCard()
                        .getChargeType().getFrequencyInMonths().intValue());
                break;
            case ANNIVERSARY_DATE:
                serviceEndDate = DateUtils.addMonths(serviceStartDate, recurringRateCardComponant.getRateCard()
                        .getChargeType().getFrequencyInMonths().intValue());
                break;
        }
        // Moves the end to the last moment of its day, matching the end date that
        // generateSubscriptionInvoice sets for monthly items.
        serviceEndDate = DateUtils.setMaxTime(serviceEndDate);
        return serviceEndDate;
    }

}
