/*
 * Rolls a tenant's unbilled daily usage into one close-out invoice per user on the provisional
 * account statement, then posts renewal invoices whose service has begun. It first picks the
 * statement and the invoice window. For each user it groups usage records by product, subscription
 * and day, sums each group into an invoice item, marks the records as taken into the statement and
 * posts the invoice. A failure for any user aborts the whole run.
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

/** AccountStatementUpdate on daily basis. During the process it takes the usage which is not yet
 * updated in the account statement and updates account statements.
 * 
 */
@Service("accountStatementUpdate")
public class AccountStatementUpdate implements BillingProcess{

	private Logger logger = Logger.getLogger(AccountStatementUpdate.class);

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
	 * Separator of the grouping key. It is also passed to String.split as a regular expression,
	 * where ':' has no special meaning.
	 */
	private String keySeprator = ":";

	/** Posts close out and due renewal invoices to the provisional account statement of the given tenant
	 * 
	 */
	@Override
	@Transactional	
	public void process( String tenantId) throws JobException{
	    Tenant tenant = tenantService.get(tenantId);
        // By default the close-out window covers all of yesterday, from midnight to the day's
        // maximum time.
        Date previousDate = DateUtils.minusOneDay(dateTimeService.getCurrentDate());
		Date closeOutInvoiceStartDate = DateUtils.truncate(previousDate);
		Date closeOutInvoiceEndDate = DateUtils.setMaxTime(previousDate);
		Date currentDate = dateTimeService.getCurrentDate();
		boolean processRenewalInvoice = true;

		List<AccountStatement> provisonalAccountStatements = billingAdminService
		.getProvisionalStatementsBefore(currentDate,tenant);
		AccountStatement accountStatement = null;
		// With no provisional statement before now, the tenant must still have a statement for
		// yesterday; without one, as for a tenant created today, there is nothing to close out. If
		// yesterday's statement exists, a provisional statement is fetched or created, the window
		// moves to today and renewal posting is switched off.
		if(provisonalAccountStatements.size() == 0){
		    if(billingAdminService.getAccountStatement(tenant, previousDate) == null){
		        logger.debug("###No account statement found for tenant : " + tenant.getId() + ". Probably tenant is created today. Returning...");
		        return;
		    }
		    accountStatement = billingAdminService.getOrCreateProvisionalAccountStatement(tenant); 
			closeOutInvoiceStartDate = DateUtils.truncate(currentDate);
			closeOutInvoiceEndDate = DateUtils.setMaxTime(currentDate);

			processRenewalInvoice =  false;
		}else{
			// Uses the first provisional statement returned, so which one is used depends on the
			// order in which getProvisionalStatementsBefore returns them.
			accountStatement = provisonalAccountStatements.get(0);
		}

		List<User> users = tenant.getAllUsers();
		for (User aUser : users) {
		/**
		 * for removed user and  there is no new update found, no need to process closeout invoice.
		 * the user is skipped
		 */						
			try {
				List<UserDailyUsage> userDailyUsages = usageService
				.getUpdatableUserDailyUsage(aUser);						
				// A user is skipped only when removed and without updatable usage. An active user
				// with no usage still uses up an invoice handle and still triggers renewal
				// posting, though no close-out invoice is saved.
				if(!(userDailyUsages.isEmpty() && aUser.getRemoved() != null)){
					//Generate a Close Out invoice.
					String invoiceHandle = null;
					try{
						// A sequence failure becomes a CloseOutInvoiceException here, and the
						// catch at the end of the user loop wraps it again.
						invoiceHandle = sequenceService.nextValue(config
								.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_invoiceHandle_sequence))
								.toString();	
					}catch (NoSuchSequenceException e) {
						logger.error(e);
						throw new CloseOutInvoiceException("NoSuchSequenceException : "+e.getMessage());
					} catch (MaximumBoundException e) {
						logger.error(e);
						throw new CloseOutInvoiceException("MaximumBoundException  Exception : "+e.getMessage());
					} catch (MinimumBoundException e) {
						logger.error(e);
						throw new CloseOutInvoiceException("MinimumBoundException  : "+e.getMessage());
					}
					//create a close out invoice for the period of last invoice processing
					Invoice closeOutInvoice = new Invoice(tenant, aUser, accountStatement, closeOutInvoiceStartDate, closeOutInvoiceEndDate, Invoice.Type.CloseOut, invoiceHandle);

					//Daily usage event rolled up by productId, subscriptionId and usageToDate day
					Map<String, Set<UserDailyUsage>> productIdAndUserDailyUsagesMap = new HashMap<String, Set<UserDailyUsage>>(); 
					for(UserDailyUsage aUserDailyUsage: userDailyUsages){
						// The key is productId:subscriptionId:midnight-millis. For example,
						// product 12, subscription 7 and a usage date whose truncated time is
						// 1700000000000 give "12:7:1700000000000", so all records for one product,
						// subscription and day share one set.
						String key = aUserDailyUsage.getProductId() +keySeprator+ aUserDailyUsage.getSubscriptionId() +keySeprator+ DateUtils.truncate(aUserDailyUsage.getUsageDate()).getTime();
						Set<UserDailyUsage> usages = productIdAndUserDailyUsagesMap.get(key);
						if(usages==null){
							usages = new HashSet<UserDailyUsage>();
						}
						usages.add(aUserDailyUsage);
						// Putting the set back is needed only the first time a key is seen; later
						// puts replace the entry with the same set.
						productIdAndUserDailyUsagesMap.put(key, usages);
					}

					//Create invoice items
					List <InvoiceItem> newInvoiceItems = new ArrayList<InvoiceItem>();
					BigDecimal totalInvoiceAmount = BigDecimal.ZERO;
					Set<Map.Entry<String, Set<UserDailyUsage>>> productIdAndUsagesMap = productIdAndUserDailyUsagesMap.entrySet();
					for (Map.Entry<String, Set<UserDailyUsage>> aProductIdAndUsages : productIdAndUsagesMap) {
					    String [] productIdAndUsageToDateArray =aProductIdAndUsages.getKey().split(keySeprator);
					    // A null product id appears as "null" in the key, so this parse throws
					    // NumberFormatException outside the inner try. That ends the run for this
					    // user and for every user after it.
					    Long productId = Long.parseLong(productIdAndUsageToDateArray[0]);
					    Long subscriptionId = null;
					    Subscription subscription = null;
					    Product product =null; 
					    // A non-numeric subscription segment, such as "null", is caught here. The
					    // product has already been located, but the subscription stays null and
					    // the item is created without one.
					    try{
					        product = productService.locateProductById(productId.toString());
					        subscriptionId = Long.parseLong(productIdAndUsageToDateArray[1]);
					        subscription = subscriptionDAO.find(subscriptionId);
					    }catch(NumberFormatException e){
					    }
					    String usageToDateString = productIdAndUsageToDateArray[2];
					    Set<UserDailyUsage> userDailyUsagesToBeProcessedForProductAndSubscription = aProductIdAndUsages.getValue();
					    BigDecimal productCharge = BigDecimal.ZERO;
					    BigDecimal quantity = BigDecimal.ZERO;
					    Date usageToDate = new Date(Long.parseLong(usageToDateString));
					    // Sums spend and quantity across the group; for example, spends of 1.50
					    // and 2.25 give a charge of 3.75. Each record is flagged with 1 and saved,
					    // marking it as taken into the account statement.
					    for(UserDailyUsage aUserDailyUsage : userDailyUsagesToBeProcessedForProductAndSubscription){
					        productCharge = productCharge.add(aUserDailyUsage.getDailySpend());
					        quantity = quantity.add(aUserDailyUsage.getDailyUsage());
					        aUserDailyUsage.setUpdatedInAccountStatement(1);
					        userDailyUsageDAO.save(aUserDailyUsage);
					    }
					    InvoiceItem invoiceItemToBeAdded = new InvoiceItem(closeOutInvoice, productCharge,quantity,InvoiceItem.ChargeType.CHARGE,usageToDate,product,subscription);
					    totalInvoiceAmount = totalInvoiceAmount.add(productCharge);
					    newInvoiceItems.add(invoiceItemToBeAdded);
					}

					// The invoice is saved and posted only when it has items. Raw amount,
					// subtotal, amount and amount due all receive the same summed total, and the
					// instance returned by addProvisionalInvoice is the one that gets posted.
					if(newInvoiceItems.size() > 0){
						closeOutInvoice.setInvoiceItems(newInvoiceItems);	
						closeOutInvoice.setRawAmount(totalInvoiceAmount);
						closeOutInvoice.setSubTotal(totalInvoiceAmount);
						closeOutInvoice.setAmount(totalInvoiceAmount);
						closeOutInvoice.setAmountDue(totalInvoiceAmount);
						closeOutInvoice.setPostedAt(currentDate);
						closeOutInvoice = billingAdminService.addProvisionalInvoice(closeOutInvoice,accountStatement);						
						billingAdminService.postInvoice(tenant, closeOutInvoice, accountStatement,
								closeOutInvoice.getServiceStartDate(), "Posting CloseOut Invoice");
					}
						
					//post provisional renewal invoices whose service has started
					if(processRenewalInvoice){
						Set<Invoice> invoices = accountStatement.getRenewalInvoices();
						if(invoices != null && invoices.size() > 0 ){
							for (Invoice invoice : invoices) {
								if(invoice.getState().equals(Invoice.InvoiceState.Provisional) && invoice.getServiceStartDate().getTime() <=  DateUtils.truncate(currentDate).getTime()){
									invoice.setPostedAt(currentDate);
									billingAdminService.postInvoice(tenant,invoice, accountStatement, previousDate,
									"Posting Renewal Invoice");
								}
							}
						}	
					}						
				}
			}catch (Exception e) {
				// Wraps any failure with the user's id and ends the loop, so users after the
				// failing one are not processed in this run.
				throw new CloseOutInvoiceException("#### caught Exception While Creating CloseOut Invoice for user id:"+aUser.getId(), e);
			}
		}
	}
}
