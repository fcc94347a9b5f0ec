/*
 * Pages through posted account statements for one day, one batch per getData call. initialize must
 * run first, because it stores the starting page, the batch size, the HQL query and its named
 * parameters as stream properties on the StreamConfigurationInstance. Each getData call reads
 * those properties and fetches the current page through AccountStatementDAO. It then fetches the
 * following page as a look-ahead, which either advances the stored page or marks the instance
 * complete. Paging state lives on the instance passed in, not on this bean.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyAccountStatementStreamResult;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.DateTimeService;
import com.galvedex.utils.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("dailyAccountStatementStream")
public class DailyAccountStatementStream implements Stream {

    /**
     * Maps each name allowed in the configured sequence list to the HQL property path used in
     * ORDER BY; the private getter stays reachable from the enclosing class.
     */
    public static enum SupportedSequence {

        ACCOUNT_TYPE("tenant.accountType.name"),
        CHANNEL("tenant.sourceChannel.name"),
        TENANT("tenant.accountId");

        private String supportedSequence;

        private SupportedSequence(String supportedSequence) {
            this.supportedSequence = supportedSequence;
        }

        private String getSupportedSequence() {
            return this.supportedSequence;
        }
    }

    @Autowired
    private AccountStatementDAO accountStatementDAO;

    @Autowired
    private DateTimeService dateTimeService;

    private static Logger logger = Logger.getLogger(DailyAccountStatementStream.class);
    private final static String STREAM_NAME = "DailyAccountStatementStream";

    /**
     * The page fetch and the look-ahead fetch share one read-only Spring transaction when called
     * through the bean proxy.
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true)
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("Starting get Data method for DailyAccountStatementStream.....");

        List<AccountStatement> accountStatements = new ArrayList<>();
        SearchParams searchParams = new SearchParams();
        // Null ordering leaves row order to any ORDER BY that initialize appended to the query.
        searchParams.setOrderBy(null, null);
        // Unboxing throws NullPointerException if initialize has not stored "page" yet.
        int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
        String query = (String) streamConfigurationInstance.getStreamProperty("query");

        accountStatements = fetchAccountStatements(query, searchParams, page, streamConfigurationInstance);

        if (CollectionUtils.isNotEmpty(accountStatements)) {
            logger.debug("Number of accountStatements to be process in the page " + page + " are " + accountStatements.size());
            for (AccountStatement accountStatement : accountStatements) {
                logger.debug("Processing Billing Export for the accountStatement : " + accountStatement.getId());
            }
        }
        DailyAccountStatementStreamResult statements = new DailyAccountStatementStreamResult(accountStatements);
        // Look ahead at the next page to decide whether the stream is complete
        page++;
        // The same searchParams is reused, since fetchAccountStatements resets start and max
        // results for the new page.
        accountStatements = fetchAccountStatements(query, searchParams, page, streamConfigurationInstance);

        if (CollectionUtils.isNotEmpty(accountStatements)) {
            // The page advances only when the look-ahead finds rows. Example: 120 rows at perPage
            // 50 gives 50, 50, then 20 rows, and the empty fourth page marks the instance
            // complete.
            streamConfigurationInstance.addStreamProperty("page", page);
        } else {
            streamConfigurationInstance.setComplete(true);
        }
        return statements;
    }

    @SuppressWarnings("unchecked")
    private List<AccountStatement> fetchAccountStatements(String query, SearchParams searchParams, int page,
            StreamConfigurationInstance streamConfigurationInstance) {

        int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
        // When page or perPage is below 1, no start or limit is set and the whole result is
        // fetched.
        if (page >= 1 && perPage >= 1) {
            // Example: page 3 with perPage 50 gives offset 100, requesting rows 101 to 150.
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }

        logger.debug("Trying to process for the page " + page);
        Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance.getStreamProperty("parameters");
        logger.debug("Executing query :" + query + " for parameters=" + parameters);
        List<AccountStatement> accountStatements = accountStatementDAO.findByQuery(query, parameters, searchParams);
        return accountStatements;
    }

    @Override
    public String getStreamName() {
        return STREAM_NAME;
    }

    @Override
    public void initialize(StreamConfigurationInstance streamConfigurationInstance) {
        streamConfigurationInstance.addStreamProperty("page", 1);
        streamConfigurationInstance.addStreamProperty("perPage", streamConfigurationInstance.getStreamConfiguration()
                .getBatchSize().intValue());

        Map<String, Object> parameters = new HashMap<>(2);
        parameters.put("state", AccountStatement.State.POSTED);
        // The date comes from DateTimeService's current date via DateUtils.minusOneDay and
        // truncate and is compared with DATE(postedAt).
        parameters.put("postedAt", (DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate()))));

        String query = "FROM AccountStatement where state = :state and DATE(postedAt) = :postedAt ";

        List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
        // The first sequence opens ORDER BY and later ones follow after commas. valueOf throws
        // IllegalArgumentException for unknown names. Example: CHANNEL, TENANT gives " ORDER BY
        // tenant.sourceChannel.name,tenant.accountId".
        if (sequences != null && sequences.size() > 0) {
            query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
        }
        for (int i = 0; sequences != null && i < sequences.size(); i++) {
            if (i != 0) {
                query = query + "," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence();
            }
        }
        // getData and fetchAccountStatements read these back on every call.
        streamConfigurationInstance.addStreamProperty("parameters", parameters);
        streamConfigurationInstance.addStreamProperty("query", query);
    }

    @Override
    public void cleanup() {

    }
}
