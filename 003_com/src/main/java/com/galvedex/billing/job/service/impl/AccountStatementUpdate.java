/*
 * Daily billing job for one tenant: it turns the usage returned by
 * usageService.getUpdatableUserDailyUsage into one close-out invoice per user on a provisional
 * account statement, then posts renewal invoices that are due. process first picks the statement
 * and the date window. For each user it then draws an invoice handle from a configured sequence
 * and groups the usage by product, subscription and day. It builds one charge item per group and
 * posts the invoice when at least one item exists. The whole run is one Spring transaction.
 */
package com.galvedex.billing.job.service.impl;

import com.galvedex.billing.job.service.BillingProcess;
import com.galvedex.internal.service.UsageService;
import com.galvedex.model.Invoice;
import com.galvedex.model.InvoiceItem;
import com.galvedex.model.Product;
import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ProductDAO;
import com.galvedex.persistence.SubscriptionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.ProductService;
import com.galvedex.service.SequenceService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.CloseOutInvoiceException;
import com.galvedex.service.exceptions.JobException;
import com.galvedex.service.exceptions.MaximumBoundException;
import com.galvedex.service.exceptions.MinimumBoundException;
import com.galvedex.service.external.exception.NoSuchSequenceException;
import com.galvedex.usage.model.UserDailyUsage;
import com.galvedex.usage.persistence.UserDailyUsageDAO;
import com.galvedex.utils.DateUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("accountStatementUpdate")
public class AccountStatementUpdate implements BillingProcess {

	private Logger logger = Logger
			.getLogger(com.galvedex.billing.job.service.impl.AccountStatementUpdate.class);

	@Autowired
	UserService userService;

	@Autowired
	private TenantService tenantService;

	@Autowired
	UsageService usageService;

	@Autowired
	UserDailyUsageDAO userDailyUsageDAO;

	@Autowired
	BillingAdminService billingAdminService;

	@Autowired
	SubscriptionDAO subscriptionDAO;

	@Autowired
	ProductDAO productDAO;
	
	@Autowired
	ProductService productService;
	
	@Autowired
	private Configuration config;

	@Autowired
	private SequenceService sequenceService;
	
	@Autowired
    private DateTimeService dateTimeService;
	/**
	 * Separator for the grouping key product:subscription:dayMillis; split() reads it as a regex,
	 * and a colon has no special meaning there.
	 */
	private String keySeprator = ":";

	@Override
	@Transactional
	public void process(String tenantParam) throws JobException {
		Tenant tenant = tenantService.get(tenantParam);

		// Yesterday's whole day, from midnight to the maximum time, is the default close-out
		// window and the date used to find a statement to reuse.
		Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
		Date closeOutInvoiceStartDate = DateUtils.truncate(previousDate);
		Date closeOutInvoiceEndDate = DateUtils.setMaxTime(previousDate);
		Date currentDate = dateTimeService.getCurrentDate();
		boolean processRenewalInvoice=true;
		AccountStatement previousAccountStatement = billingAdminService
				.getAccountStatement(tenant, previousDate);
		AccountStatement accountStatement = null;
		// Yesterday's statement is reused only while it is still PROVISIONAL. Otherwise a
		// provisional statement is fetched or created, the close-out window moves to today, and
		// renewal posting is skipped for this run.
		if (previousAccountStatement != null
				&& previousAccountStatement.getState() == AccountStatement.State.PROVISIONAL) {
			accountStatement = previousAccountStatement;
		} else {
			accountStatement = billingAdminService
					.getOrCreateProvisionalAccountStatement(tenant);
			closeOutInvoiceStartDate = DateUtils.truncate(currentDate);
			closeOutInvoiceEndDate = DateUtils.setMaxTime(currentDate);
			processRenewalInvoice=false;
		}

		List<User> users = tenant.getAllUsers();
		
		for (User user : users) {
		    try {				    
	            List<UserDailyUsage> userDailyUsages = usageService.getUpdatableUserDailyUsage(user);
	            // An active user with no usage is not skipped: it still draws an invoice handle,
	            // but no invoice is posted for it.
	            if(userDailyUsages.isEmpty() && user.getRemoved() != null)
	                continue; //Skips removed users that have no usage left to update
	            
	            // Create CloseOut invoice of all DailyUsage of the tenant has not
	            // yet been updated
	            
	            String invoiceHandle = null;
	            // Each sequence failure is logged and turned into CloseOutInvoiceException, which
	            // the outer catch wraps again with the user's id.
	            try {
	                invoiceHandle = sequenceService.nextValue(
	                    config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence))
	                    .toString();
	            } catch (NoSuchSequenceException e) {
	                logger.error(e);
	                throw new CloseOutInvoiceException("NoSuchSequenceException : "+e.getMessage());
	            } catch (MaximumBoundException e) {
	                logger.error(e);
	                throw new CloseOutInvoiceException(
	                    "MaximumBoundException  Exception : " + e.getMessage());
	            } catch (MinimumBoundException e){
	                logger.error(e);
	                   throw new CloseOutInvoiceException(
	                    "MinimumBoundException  : " + e.getMessage());
	            }
	            // The invoice exists before grouping so the items can refer to it, but it is
	            // handed to the billing service only if an item is added.
	            Invoice closeOutInvoice = new Invoice(tenant, user,
	                    accountStatement, closeOutInvoiceStartDate,
	                    closeOutInvoiceEndDate, Invoice.Type.CloseOut, invoiceHandle);
	
	            Map<String, Set<UserDailyUsage>> productIdUserDailyUsagesMap = new HashMap<String, Set<UserDailyUsage>>();
	
	            for (UserDailyUsage userDailyUsage : userDailyUsages) {
	                // Example: product 12, subscription 34 and a usage at 15:20 give the key
	                // 12:34:T, where T is the epoch milliseconds of that day's midnight, so all
	                // usage of one product, subscription and day shares one set.
	                String key = userDailyUsage.getProductId() + keySeprator
	                        + userDailyUsage.getSubscriptionId() + keySeprator
	                        + DateUtils.truncate(userDailyUsage.getUsageDate()).getTime();
	                Set<UserDailyUsage> usages = productIdUserDailyUsagesMap
	                        .get(key);
	
	                if (usages == null) {
	                    usages = new HashSet<UserDailyUsage>();
	                }
	                usages.add(userDailyUsage);
	                productIdUserDailyUsagesMap.put(key, usages);
	            }
	
	            List<InvoiceItem> newInvoiceItems = new ArrayList<InvoiceItem>();
	            BigDecimal totalInvoiceAmount = BigDecimal.ZERO;
	            for (Map.Entry<String, Set<UserDailyUsage>> entry : productIdUserDailyUsagesMap
	                    .entrySet()) {
	                String[] productIdAndUsageToDateArray = entry.getKey().split(keySeprator);
	                Long productId = Long.parseLong(productIdAndUsageToDateArray[0]);
	                Long subscriptionId = null;
	                Subscription subscription = null;
	                Product product = null;
	                // The product is located before the subscription part is parsed. If that part
	                // is not numeric, for example the text null that concatenating a null
	                // reference yields, the NumberFormatException is ignored and the item keeps
	                // its product but has no subscription. A non-numeric product part already
	                // fails at the parse above and aborts this user.
	                try {
	                	product = productService.locateProductById(productId.toString());
	                	subscriptionId = Long.parseLong(productIdAndUsageToDateArray[1]);
	                	subscription = subscriptionDAO.find(subscriptionId);
	                } catch (NumberFormatException ignore) {
	                }
	                String usageToDateString = productIdAndUsageToDateArray[2];
	
	                Set<UserDailyUsage> userDailyUsagesToBeProcessedForProductAndSubscription = entry
	                        .getValue();
	
	                BigDecimal productCharge = BigDecimal.ZERO;
	                BigDecimal quantity = BigDecimal.ZERO;
	                BigDecimal unitPrice = BigDecimal.ZERO;
	                BigDecimal chargeableUsage = BigDecimal.ZERO;
	                Date usageToDate = new Date(Long.parseLong(usageToDateString));
	                // Spend, usage and chargeable usage are summed over the group, and unitPrice
	                // ends as the value of whichever record the HashSet yields last. Each record
	                // is flagged with 1 and saved before the invoice is posted.
	                for (UserDailyUsage userDailyUsage : userDailyUsagesToBeProcessedForProductAndSubscription) {
	
	                    productCharge = productCharge.add(userDailyUsage
	                            .getDailySpend());
	
	                    quantity = quantity.add(userDailyUsage.getDailyUsage());
	
	                    userDailyUsage.setUpdatedInAccountStatement(1);
	
	                    unitPrice = userDailyUsage.getUnitPrice();
	                    chargeableUsage = chargeableUsage.add(userDailyUsage
	                            .getChargeableUsage());
	                    userDailyUsageDAO.save(userDailyUsage);
	                }
	
	                // One CHARGE item per group, with its start and end both set to the group's
	                // day.
	                InvoiceItem invoiceItemToBeAdded = new InvoiceItem(
	                        closeOutInvoice, productCharge, quantity,
	                        InvoiceItem.ChargeType.CHARGE, usageToDate, usageToDate,
	                        product, subscription, unitPrice, chargeableUsage, null);
	                totalInvoiceAmount = totalInvoiceAmount.add(productCharge);
	                newInvoiceItems.add(invoiceItemToBeAdded);
	            }
	            // Raw amount, subtotal, amount and amount due all equal the sum of the item
	            // charges: items of 3.50 and 1.25 give 4.75 for each. The invoice returned by
	            // addProvisionalInvoice is the one posted.
	            if (newInvoiceItems.size() > 0) {
	                closeOutInvoice.setInvoiceItems(newInvoiceItems);
	                closeOutInvoice.setRawAmount(totalInvoiceAmount);
	                closeOutInvoice.setSubTotal(totalInvoiceAmount);
	                closeOutInvoice.setAmount(totalInvoiceAmount);
	                closeOutInvoice.setAmountDue(totalInvoiceAmount);
	                closeOutInvoice.setPostedAt(currentDate);
	                closeOutInvoice = billingAdminService.addProvisionalInvoice(
	                        closeOutInvoice, accountStatement);
	                billingAdminService.postInvoice(tenant, closeOutInvoice,
	                        accountStatement, closeOutInvoice.getServiceStartDate(),
	                        "Posting CloseOut Invoice");
	            }
		    } catch (Exception e) {
		        // An exception for any user ends the run here, so later users and the renewal step
		        // are not reached.
		        throw new CloseOutInvoiceException("#### caught Exception While Creating CloseOut Invoice for user id:"+user.getId() , e);
		    }
        }

		// Process renewal invoices for the current date.
		if (processRenewalInvoice) {
			// The renewal invoices are copied into a separate set first, so iteration does not run
			// over the statement's own set while postInvoice may change it.
			Set<Invoice> invoices = accountStatement.getRenewalInvoices();
			if (invoices != null && invoices.size() > 0) {
				Set<Invoice> oldInvoices = new HashSet<Invoice>();
				for (Invoice invoice : invoices) {
					oldInvoices.add(invoice);
				}

				for (Invoice invoice : oldInvoices) {
					// Only Provisional invoices whose service starts at or before today's midnight
					// are posted. A start of yesterday is posted; a start of tomorrow waits for a
					// later run.
					if (invoice.getState().equals(
							Invoice.InvoiceState.Provisional)
							&& invoice.getServiceStartDate().getTime() <= DateUtils
									.truncate(currentDate).getTime()) {
						invoice.setPostedAt(currentDate);
						billingAdminService.postInvoice(tenant, invoice,
								accountStatement,
								previousDate, "Posting Renewal Invoice");
					}
				}
			}
		}
	}

}
