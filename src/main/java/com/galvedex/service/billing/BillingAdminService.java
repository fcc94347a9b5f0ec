package com.galvedex.service.billing;

import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.exceptions.StatementAlreadyPostedException;
import com.galvedex.service.exceptions.StatementAlreadyProvisionedException;
import com.galvedex.service.exceptions.StatementCannotBePostedException;
import com.galvedex.service.exceptions.UserAlreadyInitializedException;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.security.access.prepost.PreAuthorize;

public interface BillingAdminService extends BillingService {
   
    /**
     * @param tenant
     * @throws StatementAlreadyProvisionedException
     */       
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_CRUD')")
    public void initialize (Tenant tenant) throws StatementAlreadyProvisionedException; 

    /**
     * @param user
     * @throws UserAlreadyInitializedException 
     */
    @PreAuthorize("hasAnyRole('ROLE_ACCOUNT_CRUD') or hasPermission(#user.tenant, 'usermgmt')")
    public void initialize(User user) throws UserAlreadyInitializedException;

    /**
     * Reset account statement.
     * 
     * @param tenant
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    public void resetStatement(Tenant tenant);

    /**
     * Cancel credit.
     * 
     * @param tenant
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    public SalesLedgerRecord cancelCredit(Tenant tenant, SalesLedgerRecord salesLedgerRecord, String adminComments);

    SalesLedgerRecord postInvoice(Tenant tenant, Invoice invoice, AccountStatement statement, Date spendDate, String memo);

    /**
     * Post account statements.
     * 
     * @param statement
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    public AccountStatement postAccountStatement(AccountStatement statement)  throws StatementAlreadyPostedException, StatementCannotBePostedException;

    /**
     * Close-out invoice for the user.
     * 
     * @param user
     */
    Invoice getCloseOutInvoice(User user);
    
    Invoice addProvisionalInvoice(Invoice invoice, AccountStatement statement);

    /**
     * Finance role only. The payment to reverse is identified by the uuid of its sales ledger
     * record.
     */
    @PreAuthorize("hasRole('ROLE_FINANCE_CRUD')")
    SalesLedgerRecord cancelPayment(Tenant tenant, String slrUuid);

    List<AccountStatement> getProvisionalStatementsBefore(Date referenceDate, Tenant tenant);

    /**
     * pageNo picks the page (from 1) and pageSize is the page size. Pair this with
     * getPaymentAndCreditsRecordCount, which requires the same roles, to build a paged grid.
     */
    @PreAuthorize("hasAnyRole('ROLE_FINANCE_CRUD', 'ROLE_ACCOUNT_ADMIN', 'ROLE_ACCOUNT_BILLING_ADMIN')")
    List<SalesLedgerRecord> listPaymentAndCredits(Tenant tenant, int pageNo, int pageSize);

    @PreAuthorize("hasAnyRole('ROLE_FINANCE_CRUD', 'ROLE_ACCOUNT_ADMIN', 'ROLE_ACCOUNT_BILLING_ADMIN')")
    Long getPaymentAndCreditsRecordCount(Tenant tenant);

    BigDecimal getTotalRenewalAmount();

    BigDecimal getTaxableAmount(BigDecimal amount);
}
