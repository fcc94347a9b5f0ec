/*
 * Hibernate-backed lookups for account statements and sales ledger records, registered with Spring
 * as accountStatementDAO. Most statement queries put property filters into a map of named
 * parameters and pass it, with a SearchParams for paging and ordering, to the inherited criteria
 * helpers. The ledger queries instead build query strings and run them through the inherited query
 * helpers. The ledger list and its count use the same type filter. The renewal-charge total runs a
 * grouped projection and folds the rows into one converted sum.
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

@Repository("accountStatementDAO")
public class AccountStatementDAOImpl
	extends GenericHibernateDAO<AccountStatement> implements AccountStatementDAO {

    /**
     * The tenant filter is always set, while state and settled are added only when non-null, so
     * passing null widens the result to every value of that field.
     */
    public List<AccountStatement> getAccountStatements(Tenant tenant,
        AccountStatement.State state, Integer pageNo, Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAsc) {
        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put("tenant", tenant);
        if (state != null) {
            namedParameters.put("state", state);
        }
        if(settled != null){
            namedParameters.put("settled", settled);
        }

        SearchParams searchParams = new SearchParams();

        if (pageSize != null) {
            searchParams.setMaxResults(pageSize.intValue());
        }

        // Pages count from 1: with pageNo 3 and pageSize 20 the start is (3-1)*20 = 40. A null,
        // zero or negative pageNo leaves the start unset. Without a pageSize, the multiplier is
        // whatever getMaxResults already returns.
        if (pageNo != null && pageNo.intValue() > 0) {
            searchParams.setStart((pageNo.intValue() - 1)
                * searchParams.getMaxResults());
        }
        // With no orderBy the result is newest billing period first and isAsc is ignored. With an
        // orderBy, only isAsc equal to true gives ascending, and null or false gives descending.
        if (orderBy == null) {
            searchParams.setOrderBy("billingPeriodStartDate", SearchParams.Order.DESC);
        } else {
            SearchParams.Order order = SearchParams.Order.DESC;
            if (isAsc != null && isAsc) {
                order = SearchParams.Order.ASC;
            }
            searchParams.setOrderBy(orderBy.getFieldName(), order);
        }

        return this.findByCriteria(searchParams, namedParameters);
    }

    @Override
    public AccountStatement findByParam(String uuid) {
		// Unlike getAccountStatements, this starts from the inherited conditions template rather
		// than a fresh HashMap, so any entries the template holds also constrain the uuid lookup.
		Map<String, Object> namedParameters = getConditionsTemplate();
        namedParameters.put("uuid", uuid);
        return findDistinctByCriteria(namedParameters);
	}

	public AccountStatement findByDate(Tenant tenant, Date month) {
        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put("tenant", tenant);
		
		// The same date is set under a start-date key suffixed _le and an end-date key suffixed
		// _ge, and one statement is returned for the tenant. The parameter is named month, but any
		// Date is passed through unchanged.
		namedParameters.put("billingPeriodStartDate_le", month);
		namedParameters.put("billingPeriodEndDate_ge", month);
		return findDistinctByCriteria(namedParameters);
	}

    /**
     * Results are ordered by oldest period first and limited to statements whose dueInvoicesPaid
     * is false.
     */
    public List<AccountStatement> findAllAccountStatementHavingDueInvoices(
        Tenant tenant, String state) {
        SearchParams searchParams = new SearchParams();
        searchParams
            .setOrderBy("billingPeriodStartDate", SearchParams.Order.ASC);
        Map<String, Object> namedParameters = this.getConditionsTemplate();
        namedParameters.put("tenant", tenant);
        // The state string must exactly match a constant name of AccountStatement.State:
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null.
        namedParameters.put("state", AccountStatement.State.valueOf(state));
        namedParameters.put("dueInvoicesPaid", false);
        return this.findByCriteria(searchParams, namedParameters);
    }

    @SuppressWarnings("unchecked")
    public List<AccountStatement> getAccountStatementsAfter(Date startDate, Tenant tenant,
        AccountStatement.State state, Integer pageNo, Integer pageSize,
        SearchParams.Order order) {

        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put("tenant", tenant);

        // startDate is put under the _gt key unconditionally, even when null. Paging works as in
        // getAccountStatements, but the sort field is fixed to billingPeriodStartDate and the
        // direction comes from the caller.
        namedParameters.put("billingPeriodStartDate_gt", startDate);

        if (state != null) {
            namedParameters.put("state", state);
        }

        SearchParams searchParams = new SearchParams();

        if (pageSize != null) {
            searchParams.setMaxResults(pageSize.intValue());
        }

        if (pageNo != null && pageNo.intValue() > 0) {
            searchParams.setStart((pageNo.intValue() - 1)
                * searchParams.getMaxResults());
        }
        searchParams.setOrderBy("billingPeriodStartDate", order);

        return this.findByCriteria(searchParams, namedParameters);
    }
    
    @SuppressWarnings("unchecked")
    public List<AccountStatement> getProvisionalStatementsBefore(Date billingPeriodEndDate, Tenant tenant) {
        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put("tenant", tenant);
        // State is fixed to PROVISIONAL here, whatever the caller wants. The end-date bound uses
        // an _lt key, and no page size or start is set before the search.
        namedParameters.put("state", AccountStatement.State.PROVISIONAL);

        namedParameters.put("billingPeriodEndDate_lt", billingPeriodEndDate);

        SearchParams searchParams = new SearchParams();

        searchParams.setOrderBy("billingPeriodStartDate", SearchParams.Order.DESC);

        return this.findByCriteria(searchParams, namedParameters);
    }

    public void removeAllInvoices(Tenant tenant) {
        Map<String, Object> queryParams = this.getConditionsTemplate();
        queryParams.put("tenant", tenant);
        queryParams.put("date", new Date());
        StringBuffer query = new StringBuffer();
        // Despite the call to deleteByQuery, this HQL is an update. Every Invoice of the tenant
        // gets its removed column stamped with the current time instead of being deleted, and
        // already-marked invoices are stamped again.
        query.append("update Invoice set removed=:date where tenant=:tenant ");
        this.deleteByQuery(query.toString(),queryParams);        
    }

    @SuppressWarnings("unchecked")
    public SalesLedgerRecord getSalesLedgerRecord(String slrUuid){ 
        Map<String, Object> queryParam = getConditionsTemplate();
        queryParam.put("slruuid", slrUuid);
        List<SalesLedgerRecord> listSLR = (List<SalesLedgerRecord>) this.findGenericObjectsByQuery("from salesledgerrecords where uuid=:slruuid", queryParam, null);
        
        // A record is returned only when exactly one row matches the uuid; no rows, or more than
        // one, both give null.
        if(listSLR!=null && listSLR.size() == 1){
            return listSLR.get(0);
        } else {
            return null;
        }
    }
    
    @SuppressWarnings("unchecked")
    public List<SalesLedgerRecord> listPaymentAndCreditsSalesLedgerRecords(Tenant tenant, Integer pageNo,
        Integer pageSize) {
        SearchParams searchParams = new SearchParams();
        if (pageSize != null) {
            searchParams.setMaxResults(pageSize.intValue());
        }
        // Same 1-based arithmetic as the statement queries: pageNo 2 with pageSize 10 starts at
        // row 10.
        if (pageNo != null && pageNo.intValue() > 0) {
            searchParams.setStart((pageNo.intValue() - 1) * searchParams.getMaxResults());
        }
        searchParams.setOrderBy("created_at", SearchParams.Order.DESC);
        Map<String, Object> namedParameters = getConditionsTemplate();
        
        // tenant.getId() is called directly, so a null tenant throws NullPointerException before
        // any query runs.
        namedParameters.put("tenantid", tenant.getId());
        StringBuffer query = new StringBuffer("from salesledgerrecords where ");
        query.append(" tenant_id=:tenantid ");
        query.append(" and voided=false ");
        // Type names are concatenated into the query text from the enum constants, and voided
        // records are excluded. This filter must stay identical to the one in
        // getPaymentAndCreditsSalesLedgerRecordCount, or the count will no longer match the pages
        // listed here.
        query.append(" and ( type in('" + SalesLedgerRecord.Type.ADJUSTMENT);
        query.append("','" + SalesLedgerRecord.Type.AUTO);
        query.append("','" + SalesLedgerRecord.Type.MANUAL);
        query.append("','" + SalesLedgerRecord.Type.NOTIONAL);
        query.append("','" + SalesLedgerRecord.Type.RECORD);
        query.append("','" + SalesLedgerRecord.Type.SERVICE_CREDIT + "')");
        //Invoice records are included only when they carry a cancellation reference
        query.append(" or (type='" + SalesLedgerRecord.Type.INVOICE + "' and cancellation_ref_id !=null)) order by created_at desc");
        List<SalesLedgerRecord> slrList = (List<SalesLedgerRecord>) this.findGenericObjectsByQuery(query.toString(),
            namedParameters, searchParams);
        return slrList;
    }
    
    @Override
    public Long getPaymentAndCreditsSalesLedgerRecordCount(Tenant tenant){
        Map<String, Object> parameters = this.getConditionsTemplate();
        parameters.put("tenantid", tenant.getId());
        // This builds the same tenant, voided and type conditions as
        // listPaymentAndCreditsSalesLedgerRecords, without ordering or paging, so it returns the
        // total number of rows that list pages through.
        StringBuffer query = new StringBuffer("select count(id) from salesledgerrecords where tenant_id=:tenantid");
        query.append(" and voided=false ");
        query.append(" and ( type in('" + SalesLedgerRecord.Type.ADJUSTMENT);
        query.append("','" + SalesLedgerRecord.Type.AUTO);
        query.append("','" + SalesLedgerRecord.Type.MANUAL);
        query.append("','" + SalesLedgerRecord.Type.NOTIONAL);
        query.append("','" + SalesLedgerRecord.Type.RECORD);
        query.append("','" + SalesLedgerRecord.Type.SERVICE_CREDIT + "')");
        //Invoice records are included only when they carry a cancellation reference
        query.append(" or (type='" + SalesLedgerRecord.Type.INVOICE + "' and cancellation_ref_id !=null))");
        return this.findCountByQuery(query.toString(), parameters);
    }

    /**
     * The query covers provisional, unsettled statements of every tenant, since no tenant key is
     * set. It sums renewalCharges for each currency and then converts each sum into one overall
     * total.
     */
    public BigDecimal getAllRenewalChargesGroupByCurrency() {
        Map<String, Object> namedParameters = new HashMap<String, Object>();
        namedParameters.put("state", AccountStatement.State.PROVISIONAL);
        namedParameters.put("settled", false);

        Criteria criteria = buildCriteria(namedParameters,null);
        ProjectionList projectionList = Projections.projectionList();
        projectionList.add(Projections.sum("renewalCharges"));
        projectionList.add(Projections.groupProperty("currency"));
        criteria.setProjection(projectionList);
        List results = criteria.list();
        Iterator<Object> resultIterator = results.iterator();
        BigDecimal totalRenewalCharges = BigDecimal.ZERO;
        while(resultIterator.hasNext()){
            // Each row holds a summed amount and a currency. The loop picks each one out by its
            // type rather than its position, so the order of the projection entries does not
            // matter.
            Object[] obj = (Object[])resultIterator.next();
            BigDecimal renewalCharges = null;
            CurrencyValue currencyValue = null;
            for(int i=0;i<obj.length;i++){
                if(obj[i] instanceof BigDecimal){
                    renewalCharges = (BigDecimal)obj[i];
                }
                if(obj[i] instanceof CurrencyValue){
                    currencyValue = (CurrencyValue)obj[i];
                }
            }
            // Each currency's sum is scaled by its conversion factor before it is added. For
            // example, rows (100, factor 1) and (50, factor 2) give 100 + 100 = 200, and with no
            // rows the total stays BigDecimal.ZERO.
            totalRenewalCharges = totalRenewalCharges.add(renewalCharges.multiply(currencyValue.getConversionFactor()));
        }
        return totalRenewalCharges;
    }
}
