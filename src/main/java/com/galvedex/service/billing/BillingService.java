package com.galvedex.service.billing;

import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.security.access.prepost.PostAuthorize;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;

public interface BillingService {
    
    /**
     * Get list of account statements for Pagination.
     * 
     * @param tenant statements will be based on this tenant
     * @param state statements will be in this state.
     * @param firstResult pagination start point.
     * @param maxResults pagination resultset size.
     * @param settled when not null, only statements with this settled flag.
     * @param orderBy column name to be used in sorting.
     * @param isAscending true to sort ascending, otherwise descending.
     * 
     * @return list of AccountStatement instances.
     */
    List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer firstResult, Integer maxResults, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAscending);
   
    /**
     * Get an account statement by id.
     * 
     * @param id
     * @return AccountStatement
     */
    public AccountStatement getAccountStatement(String id);
    
    /**
     * Get an account statement with a given tenant and create date.
     * 
     * @param tenant tenant
     * @param createDate date
     * @return AccountStatement
     */
    public AccountStatement getAccountStatement(Tenant tenant, Date createDate);
    
    /**
     * Get provisional AccountStatement for tenant.
     * If statement is provisional then return it instead of creating a new one.
     * 
     * @param tenant tenant
     * @return AccountStatement
     */
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant);
    
    /**
     * Create an entry in sales ledger for payment and credits.
     * 
     * @param tenant The tenant in context
     * @param amount amount of the transaction
     * @param type payment/credit
     * @param description checkNumber,reason for credit
     * @return the created SalesLedgerRecord
     */
    public SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type, String description, Long referenceId);

    /**
     * Returns the SalesLedgerRecord instance corresponding to the given Id.
     * @param id
     */
    @PostAuthorize("returnObject == null or hasPermission(returnObject.tenant, 'read')")
    SalesLedgerRecord getSalesLedgerRecord(String id);

    /**
     * @param tenant
     */
    CreditCard getCreditCard(Tenant tenant);
    
    /**
     * Create new billing information.
     * 
     * @param tenant tenant for which creditcard is being created.
     * @param address address information
     * @param card credit card information
     */
    public void createBillingInfo(Tenant tenant, Address address, CreditCard card);
    
    /**
     * Update billing information.
     * @param tenant
     * @param address
     * @param creditCard
     */
    public void updateBillingInfo(Tenant tenant, Address address, CreditCard creditCard);
    
   
    /**
     * Sends an invoice to the specified user.
     * 
     * @param performer User performing the action.
     * @param invoicePdfString the invoice as HTML, made into the attached PDF.
     * @param accountStatement account statement to be emailed.
     */
    public void sendInvoiceEmail(User performer, String invoicePdfString, AccountStatement accountStatement, Locale locale, List<String> listUserEmails ); 
    
    /**
     * Show an account statement for given tenant
     * 
     * @param user user details
     * @param statement account statement
     * @return html page
     */
    public String getInvoiceAsHTMLString(AccountStatement statement, User user);

    /**
     * The interim invoice for the given tenant, to which all openEvents are associated with.
     * @param tenant Tenant
     * @param accountStatementUuid uuid of the account statement, or "current" for the provisional one
     * @param invoiceUuid uuid of the invoice
     */
    @PreAuthorize("hasPermission(#tenant, 'read')")
    @PostAuthorize("returnObject == null or hasPermission(returnObject.user, 'read')")
    Invoice getInvoice(Tenant tenant, String accountStatementUuid, String invoiceUuid);

    /**
     * Provisional invoices for the given tenant.
     * @param tenant
     * @param accountStatementUuid uuid of the account statement, or "current" for the provisional one
     * @param filters
     */
    @PreAuthorize("hasPermission(#tenant, 'read')")
    @PostFilter("hasPermission(filterObject.user, 'read')")
    Set<Invoice> getInvoices(Tenant tenant, String accountStatementUuid, Map<String, String> filters);

    /**
     * Count of statements for tenant and state.
     * @param tenant
     * @param state
     * @param settled
     * @return int
     */
    int countAccountStatements(Tenant tenant, AccountStatement.State state, Boolean settled);
}
