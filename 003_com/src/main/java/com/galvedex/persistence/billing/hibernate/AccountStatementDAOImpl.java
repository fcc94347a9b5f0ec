/*
 * Looks up account statements for a tenant by filter, uuid, date or billing period, and pages and
 * sorts the results. Most methods fill a map of field conditions and a SearchParams, which the
 * inherited GenericHibernateDAO helpers turn into queries. Sales ledger records are read through
 * hand-built HQL strings instead, with a list query and a count query for payments and credits
 * that use the same filter. A tenant's invoices are marked removed by an update statement rather
 * than deleted. One method skips the helpers: it projects renewal charges summed per currency
 * through a Criteria and converts each sum into one total.
 */
package com.galvedex.persistence.billing.hibernate;

import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.persistence.hibernate.GenericHibernateDAO;
import com.galvedex.portal.config.SearchParams;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.springframework.stereotype.Repository;

/**
 * DAO implementation for accountStatements.
 *
 */
@Repository("accountStatementDAO")
public class AccountStatementDAOImpl extends GenericHibernateDAO<AccountStatement> implements AccountStatementDAO {

    @Override
    @SuppressWarnings("unchecked")
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer pageNo,
            Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAscending) {
        // The tenant condition is always set, even when the tenant is null; state and settled
        // apply only when given, so a null leaves that field unconstrained.
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        if (state != null) conditions.put("state", state);
        if (settled != null) conditions.put("settled", settled);

        SearchParams searchParams = new SearchParams();
        if (pageSize != null) searchParams.setMaxResults(pageSize);
        // Pages are 1-based: pageNo 3 with pageSize 20 gives start 40. A null, zero or negative
        // pageNo leaves start unset, and a null pageSize uses whatever max results SearchParams
        // already holds.
        if ((pageNo != null) && (pageNo > 0)) searchParams.setStart((pageNo - 1) * searchParams.getMaxResults());
        // With no orderBy the newest billing period comes first, and isAscending is ignored.
        if (orderBy == null) searchParams.setOrderBy("billingPeriodStartDate", SearchParams.Order.DESC);
        else {
            SearchParams.Order order = SearchParams.Order.DESC;
            // Only an explicit true sorts ascending; null or false keeps the descending order.
            if ((isAscending != null) && isAscending) order = SearchParams.Order.ASC;
            searchParams.setOrderBy(orderBy.getFieldName(), order);
        }

        return findByCriteria(searchParams, conditions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AccountStatement findByParam(String uuid) {
        // Starts from the inherited conditions template rather than an empty map, and filters on
        // uuid alone, with no tenant.
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("uuid", uuid);
        return findDistinctByCriteria(conditions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public AccountStatement findByDate(Tenant tenant, Date date) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        // The two bounds select the statement whose billing period covers the given date, starting
        // on or before it and ending on or after it.
        conditions.put("billingPeriodStartDate_le", date);
        conditions.put("billingPeriodEndDate_ge", date);
        return findDistinctByCriteria(conditions);
    }

    /**
     * return a list of AccountStatements which have state=<state> and tenantid =<tenant> and whose dueInvoicesPaid is
     * false in ascending order of billingPeriodStartDate.
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<AccountStatement> findAllAccountStatementHavingDueInvoices(Tenant tenant, String state) {
        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy("billingPeriodStartDate", SearchParams.Order.ASC);

        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        // Enum.valueOf throws IllegalArgumentException for a name that is not a State constant,
        // and NullPointerException for null, before any query runs.
        conditions.put("state", AccountStatement.State.valueOf(state));
        conditions.put("dueInvoicesPaid", false);
        return findByCriteria(searchParams, conditions);
    }

    @Override
    public List<AccountStatement> getAccountStatementsAfter(Date startDate, Tenant tenant, AccountStatement.State state,
            Integer pageNo, Integer pageSize, SearchParams.Order order) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        // Only statements starting strictly after startDate match; the order argument is passed
        // through unchanged, and paging works as in getAccountStatements.
        conditions.put("billingPeriodStartDate_gt", startDate);
        if (state != null) conditions.put("state", state);

        SearchParams searchParams = new SearchParams();
        if (pageSize != null) searchParams.setMaxResults(pageSize);
        if ((pageNo != null) && (pageNo > 0)) searchParams.setStart((pageNo - 1) * searchParams.getMaxResults());
        searchParams.setOrderBy("billingPeriodStartDate", order);

        return findByCriteria(searchParams, conditions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<AccountStatement> getProvisionalStatementsBefore(Date billingPeriodEndDate, Tenant tenant) {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("tenant", tenant);
        conditions.put("state", AccountStatement.State.PROVISIONAL);
        // Returns every provisional statement of the tenant that ends before the given date,
        // unpaged, newest period first.
        conditions.put("billingPeriodEndDate_lt", billingPeriodEndDate);

        SearchParams searchParams = new SearchParams();
        searchParams.setOrderBy("billingPeriodStartDate", SearchParams.Order.DESC);
        return findByCriteria(searchParams, conditions);
    }

    @Override
    public void removeAllInvoices(Tenant tenant) {
        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("tenant", tenant);
        // Sets removed to the current time on every invoice of the tenant instead of deleting
        // rows. The update runs through this DAO's deleteByQuery, because InvoiceDAOImpl throws on
        // that call.
        conditions.put("date", new Date());

        StringBuffer query = new StringBuffer();
        query.append("update Invoice set removed=:date where tenant=:tenant ");

        deleteByQuery(query.toString(), conditions);
    }

    @Override
    @SuppressWarnings("unchecked")
    public SalesLedgerRecord getSalesLedgerRecord(String slrUuid) {

        Map<String, Object> conditions = getConditionsTemplate();
        conditions.put("slruuid", slrUuid);

        List<SalesLedgerRecord> listSLR = (List<SalesLedgerRecord>) findGenericObjectsByQuery(
                "from salesledgerrecords where uuid=:slruuid", conditions, null);
        // Yields null when the query returns nothing, or more than one row for the uuid.
        if ((listSLR == null) || (listSLR.size() != 1)) return null;
        return listSLR.get(0);
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, Integer pageNo,
            Integer pageSize) {
        SearchParams searchParams = new SearchParams();
        // Unlike the statement listings, a zero or negative pageSize is ignored here.
        if ((pageSize != null) && (pageSize > 0)) searchParams.setMaxResults(pageSize);
        if ((pageNo != null) && (pageNo > 0)) searchParams.setStart((pageNo - 1) * searchParams.getMaxResults());
        searchParams.setOrderBy("created_at", SearchParams.Order.DESC); // so that the new payments and credits show up on top

        Map<String, Object> conditions = getConditionsTemplate();
        // The query compares the tenant_id column with the tenant's id, not with the tenant
        // object.
        conditions.put("tenantid", tenant.getId());

        StringBuffer query = new StringBuffer("from salesledgerrecords where ");
        query.append(" tenant_id=:tenantid ");
        query.append(" and voided=false ");
        // Enum constants are joined into the type list through their string form. A record matches
        // if its type is one of the six listed, or if it is an invoice carrying a cancellation
        // reference.
        query.append(" and ( type in('" + SalesLedgerRecord.Type.ADJUSTMENT);
        query.append("','" + SalesLedgerRecord.Type.AUTO);
        query.append("','" + SalesLedgerRecord.Type.MANUAL);
        query.append("','" + SalesLedgerRecord.Type.NOTIONAL);
        query.append("','" + SalesLedgerRecord.Type.RECORD);
        query.append("','" + SalesLedgerRecord.Type.SERVICE_CREDIT + "')");
        query.append(" or (type='" + SalesLedgerRecord.Type.INVOICE + "' and cancellation_ref_id !=null))");

        query.append(" order by created_at desc"); // so that the new payments and credits show up on top
        List<SalesLedgerRecord> slrList = (List<SalesLedgerRecord>) findGenericObjectsByQuery(query.toString(),
                conditions, searchParams);
        return slrList;

    }

    @Override
    @SuppressWarnings("unchecked")
    public Long getPaymentAndCreditsSalesLedgerRecordCount(Tenant tenant) {
        Long count = null;
        Map<String, Object> parameters = getConditionsTemplate();
        parameters.put("tenantid", tenant.getId());

        // Like the list query this count has a voided=false filter, so it matches the number of
        // listed records.
        StringBuffer query = new StringBuffer("select count(id) from salesledgerrecords where tenant_id=:tenantid");
        query.append(" and voided=false ");
        query.append(" and ( type in('" + SalesLedgerRecord.Type.ADJUSTMENT);
        query.append("','" + SalesLedgerRecord.Type.AUTO);
        query.append("','" + SalesLedgerRecord.Type.MANUAL);
        query.append("','" + SalesLedgerRecord.Type.NOTIONAL);
        query.append("','" + SalesLedgerRecord.Type.RECORD);
        query.append("','" + SalesLedgerRecord.Type.SERVICE_CREDIT + "')");
        query.append(" or (type='" + SalesLedgerRecord.Type.INVOICE + "' and cancellation_ref_id !=null))");

        // The filter text must stay the same as in the list query above, so that page totals agree
        // with the listed rows.
        count = (Long) findCountByQuery(query.toString(), parameters);
        return count;
    }

    @Override
    public BigDecimal getAllRenewalChargesGroupByCurrency() {
        Map<String, Object> conditions = new HashMap<String, Object>();
        conditions.put("state", AccountStatement.State.PROVISIONAL);
        // No tenant condition is set, so the total covers the provisional, unsettled statements of
        // all tenants.
        conditions.put("settled", false);

        // Only sum(renewalCharges) grouped by currency is fetched, converted and added up
        Criteria criteria = buildCriteria(conditions, null);
        final ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.sum("renewalCharges"));
        projectionList.add(Projections.groupProperty("currency"));
        criteria.setProjection(projectionList);
        List results = criteria.list();
        Iterator<Object> resultIterator = results.iterator();
        BigDecimal totalRenewalCharges = BigDecimal.ZERO;

        while (resultIterator.hasNext()) {
            // Each row holds the summed charges and the grouped currency; they are told apart by
            // type, not by their position in the array.
            Object[] obj = (Object[]) resultIterator.next();
            BigDecimal renewalCharges = null;
            CurrencyValue currencyValue = null;
            for (int i = 0; i < obj.length; i++) {
                if (obj[i] instanceof BigDecimal) {
                    renewalCharges = (BigDecimal) obj[i];
                }
                if (obj[i] instanceof CurrencyValue) {
                    currencyValue = (CurrencyValue) obj[i];
                }
            }
            // Each per-currency sum is scaled by its conversion factor before it is added: sums of
            // 100 at factor 1.5 and 40 at factor 1 give 190. With no rows the result stays zero.
            totalRenewalCharges = totalRenewalCharges.add(renewalCharges.multiply(
                    currencyValue.getConversionFactor()));
        }
        return totalRenewalCharges;
    }

}
