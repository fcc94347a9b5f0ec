/*
 * Pages through payment transactions in the ERRORED state that were created on one day, returning
 * one batch per getData call. initialize must come first: it saves page 1, the configured batch
 * size, the HQL query and its date and state parameters as stream properties on the
 * StreamConfigurationInstance. getData reads those properties and loads the current page via
 * PaymentTransactionDAO. It then loads the next page as a look-ahead that either advances the
 * stored page or marks the instance complete. State between calls lives only on that instance.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyPaymentFailureStreamResult;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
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

@Service("dailyPaymentFailureStream")
public class DailyPaymentFailureStream implements Stream {

    /**
     * Links each allowed sequence name to the HQL property path used in ORDER BY; the enclosing
     * class may call the private getter.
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
    private PaymentTransactionDAO paymentTransactionDAO;

    @Autowired
    private DateTimeService dateTimeService;

    private static Logger logger = Logger.getLogger(DailyPaymentFailureStream.class);
    private final static String STREAM_NAME = "DailyPaymentFailureStream";

    /**
     * Through the bean proxy, both fetches in a call run inside one read-only Spring transaction.
     */
    @SuppressWarnings("unchecked")
    @Override
    @Transactional(readOnly = true)
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("Starting get Data method for DailyPaymentFailureStream.....");

        List<PaymentTransaction> paymentFailureTransactions = new ArrayList<>();
        SearchParams searchParams = new SearchParams();
        // Ordering is left null, so the only sort applied is any ORDER BY that initialize
        // appended.
        searchParams.setOrderBy(null, null);
        // A missing "page" property makes this unboxing throw NullPointerException.
        int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
        String query = (String) streamConfigurationInstance.getStreamProperty("query");
        paymentFailureTransactions = fetchPaymentFailureTransactions(query, searchParams, page, streamConfigurationInstance);

        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            logger.debug("Number of paymentFailureTransaction to be process in the page " + page + " are "
                    + paymentFailureTransactions.size());
            // The loop variable holds a PaymentTransaction despite its name; the loop only logs
            // ids at debug level.
            for (PaymentTransaction salesLedgerCreditRecord : paymentFailureTransactions) {
                logger.debug("Processing Billing Export for the paymentFailureTransaction : " + salesLedgerCreditRecord.getId());
            }
        }
        DailyPaymentFailureStreamResult dailyPaymentFailureStreamResult = new DailyPaymentFailureStreamResult(
                paymentFailureTransactions);
        // Look ahead at the next page to decide whether the stream is complete
        page++;
        // searchParams is reused, and fetchPaymentFailureTransactions resets its start and limit
        // for the incremented page.
        paymentFailureTransactions = fetchPaymentFailureTransactions(query, searchParams, page, streamConfigurationInstance);

        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            // Advanced only when the look-ahead has rows. Example: 15 transactions at perPage 10
            // give 10, then 5, and the empty page 3 sets complete.
            streamConfigurationInstance.addStreamProperty("page", page);
        } else {
            streamConfigurationInstance.setComplete(true);
        }
        return dailyPaymentFailureStreamResult;
    }

    @SuppressWarnings("unchecked")
    private List<PaymentTransaction> fetchPaymentFailureTransactions(String query, SearchParams searchParams, int page,
            StreamConfigurationInstance streamConfigurationInstance) {

        int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
        // If page or perPage is below 1, no offset or limit is set and all matches are fetched.
        if (page >= 1 && perPage >= 1) {
            // Example: page 5 with perPage 20 gives offset 80, requesting rows 81 to 100.
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }

        logger.debug("Trying to process for the page " + page);
        logger.debug("Executing query :" + query);
        Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance.getStreamProperty("parameters");
        logger.debug("Executing query :" + query + " for parameters=" + parameters);
        List<PaymentTransaction> paymentTransactions = paymentTransactionDAO.findByQuery(query, parameters, searchParams);
        return paymentTransactions;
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
        // The date is derived from DateTimeService's current date through DateUtils.minusOneDay
        // and truncate and compared with DATE(createdAt).
        parameters.put("createdAt", (DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate()))));
        parameters.put("state", PaymentTransaction.State.ERRORED);

        String query = "FROM PaymentTransaction where DATE(createdAt) = :createdAt and state = :state";

        List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
        // The first sequence starts the ORDER BY and later ones are appended with commas. valueOf
        // throws IllegalArgumentException for names outside SupportedSequence. Example: CHANNEL,
        // ACCOUNT_TYPE gives " ORDER BY tenant.sourceChannel.name,tenant.accountType.name".
        if (sequences != null && sequences.size() > 0) {
            query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
        }
        for (int i = 0; sequences != null && i < sequences.size(); i++) {
            if (i != 0) {
                query = query + "," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence();
            }
        }
        // Both entries are read back by getData and the fetch method on every call.
        streamConfigurationInstance.addStreamProperty("parameters", parameters);
        streamConfigurationInstance.addStreamProperty("query", query);
    }

    /**
     * There is nothing to release; all paging state sits on the StreamConfigurationInstance.
     */
    @Override
    public void cleanup() {

    }
}
