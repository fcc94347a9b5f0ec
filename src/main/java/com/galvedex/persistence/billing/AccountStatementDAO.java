/*
 * Persistence contract for billing account statements and sales ledger records, built on the
 * generic DAO operations. Callers page through a tenant's statements by state and date, look a
 * statement up by uuid or by date, and read ledger payments and credits as pages together with a
 * matching count.
 */
package com.galvedex.persistence.billing;

import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.GenericDAO;
import com.galvedex.portal.config.SearchParams;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

public interface AccountStatementDAO extends GenericDAO<AccountStatement> {

    /**
     * pageNo counts from 1 and pageSize sets the page length, and a null state or settled means no
     * filter on that field.
     */
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer pageNo, Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAsc);

    AccountStatement findByParam(String uuid);

    AccountStatement findByDate(Tenant tenant, Date date);

    List<AccountStatement> findAllAccountStatementHavingDueInvoices(Tenant tenant,
        String state);

    List<AccountStatement> getAccountStatementsAfter(Date startDate, Tenant tenant,
        AccountStatement.State state, Integer startPageNo, Integer pageSize,SearchParams.Order orderBy);

    void removeAllInvoices(Tenant tenant);

    List<AccountStatement> getProvisionalStatementsBefore(Date billingPeriodEndDate, Tenant tenant);

    SalesLedgerRecord getSalesLedgerRecord(String str);

    /**
     * The count method below counts the same records that this list returns, so a caller can use
     * it as the paging total.
     */
    List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, Integer pageNo,
        Integer pageSize);

    Long getPaymentAndCreditsSalesLedgerRecordCount(Tenant tenant);
    BigDecimal getAllRenewalChargesGroupByCurrency();
}
