/*
 * Extracts yesterday's errored payment transactions for a billing export, paging through them one
 * source channel at a time. initialize stores the channel list, paging counters, named query
 * parameters and an HQL query as properties on the StreamConfigurationInstance. getData reads
 * those properties back and returns one page per call. It then rewrites page, channelCount and the
 * shared channelId parameter so the next call resumes where this one stopped. initialize must run
 * before getData, and getData marks the instance complete once the last channel has no further
 * page.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyPaymentFailureStreamResult;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.Channel;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.ChannelDAO;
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

    @Autowired
    private PaymentTransactionDAO paymentTransactionDAO;

    @Autowired
    private DateTimeService dateTimeService;

    @Autowired
    private CustomFieldService customFieldService;

    @Autowired
    private ChannelDAO channelDAO;

    /**
     * Maps configured sequence ids to the HQL property paths used in ORDER BY. A configured id
     * must equal a constant name exactly, because valueOf throws IllegalArgumentException for
     * anything else, such as "tenant".
     */
    public enum SupportedSequence {
        ACCOUNT_TYPE("tenant.accountType.name"), CHANNEL("tenant.sourceChannel.name"), TENANT("tenant.accountId");

        private final String supportedSequence;

        private SupportedSequence(String supportedSequence) {
            this.supportedSequence = supportedSequence;
        }

        private String getSupportedSequence() {
            return supportedSequence;
        }
    }

    private static Logger logger = Logger.getLogger(DailyPaymentFailureStream.class);

    private static final String STREAM_NAME = "DailyPaymentFailureStream";

    @Override
    @Transactional(readOnly = true)
    public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
        logger.debug("Starting get Data method for DailyPaymentFailureStream.....");
        List<PaymentTransaction> paymentFailureTransactions = new ArrayList<PaymentTransaction>();

        SearchParams searchParams = new SearchParams();
        // The same SearchParams object is reused for both fetches below, and each fetch overwrites
        // its start and maxResults.
        searchParams.setOrderBy(null, null);

        // These unboxing casts assume initialize has stored every property; a missing page or
        // channelCount would throw NullPointerException.
        int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
        String query = (String) streamConfigurationInstance.getStreamProperty("query");
        List<Channel> lstChannel = (List<Channel>) streamConfigurationInstance.getStreamProperty("channels");
        int channelCount = (Integer) streamConfigurationInstance.getStreamProperty("channelCount");

        paymentFailureTransactions = fetchPaymentFailureTransactions(query, searchParams, page,
                streamConfigurationInstance);
        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            logger.debug("Number of paymentFailureTransaction to be process in the page " + page + " are "
                    + paymentFailureTransactions.size());
            for (PaymentTransaction paymentFailureTransaction : paymentFailureTransactions) {
                logger.debug("Processing Billing Export for the paymentFailureTransaction : "
                        + paymentFailureTransaction.getId());
                // Custom fields are filled for both the tenant and its owner before the result is
                // built, so the transform sees them populated.
                customFieldService.populateCustomFields(paymentFailureTransaction.getTenant());
                customFieldService.populateCustomFields(paymentFailureTransaction.getTenant().getOwner());
            }
        }
        // The current channel's code becomes the subfolder name that the export service reads back
        // under FOLDER_NAME_KEY. Because this runs before the channel advances, the page is filed
        // under the channel it was fetched for.
        streamConfigurationInstance.addStreamProperty("FOLDER_NAME_KEY", lstChannel.get(channelCount).getCode());

        DailyPaymentFailureStreamResult dailyPaymentFailureStreamResult = new DailyPaymentFailureStreamResult(
                paymentFailureTransactions);

        page++;

        // This probe re-runs the query for the next page only to test whether it is empty, so each
        // call costs two queries. Example: perPage 100 and page 3 returns rows 200 to 299 and
        // probes rows 300 to 399.
        paymentFailureTransactions = fetchPaymentFailureTransactions(query, searchParams, page,
                streamConfigurationInstance);

        // for next fetch
        if (CollectionUtils.isNotEmpty(paymentFailureTransactions)) {
            // More rows exist, so only the page counter moves forward and channelId stays the
            // same.
            streamConfigurationInstance.addStreamProperty("page", page);
        } else {

            if (CollectionUtils.isNotEmpty(lstChannel)) {
                channelCount++;
                if (channelCount < lstChannel.size()) {
                    // This is the same map object the query reads. Changing channelId here
                    // redirects the next fetch to the new channel without rebuilding the query.
                    Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance.getStreamProperty("parameters");
                    parameters.put("channelId", lstChannel.get(channelCount).getId());
                    streamConfigurationInstance.addStreamProperty("channelCount", channelCount);
                    // The page resets to 1 so the new channel is read from its first row.
                    streamConfigurationInstance.addStreamProperty("page", 1);
                    return dailyPaymentFailureStreamResult;
                }
            }
            // This is reached when the last channel is exhausted or the channel list is empty.
            streamConfigurationInstance.setComplete(true);
        }
        return dailyPaymentFailureStreamResult;
    }

    /**
     * Turns a 1-based page number into offset and limit. Example: page 2 with perPage 50 gives
     * start 50 and maxResults 50. If page or perPage is below 1, no limits are set, so a fresh
     * SearchParams fetches without paging.
     */
    private List<PaymentTransaction> fetchPaymentFailureTransactions(String query, SearchParams searchParams, int page,
            StreamConfigurationInstance streamConfigurationInstance) {

        int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
        if (page >= 1 && perPage >= 1) {
            int offset = (page - 1) * perPage;
            searchParams.setStart(offset);
            searchParams.setMaxResults(perPage);
        }

        logger.debug("Trying to process for the page " + page);

        logger.debug("Executing query :" + query);

        Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance.getStreamProperty("parameters");
        logger.debug("Executing query :" + query + " for parameters=" + parameters);
        List<PaymentTransaction> paymentTransactions = paymentTransactionDAO.findByQuery(query, parameters,
                searchParams);
        return paymentTransactions;
    }

    @Override
    public String getStreamName() {
        return STREAM_NAME;
    }

    @Override
    public void initialize(StreamConfigurationInstance streamConfigurationInstance) {

        // Paging starts at page 1, and the page size comes from the configured batch size.
        streamConfigurationInstance.addStreamProperty("page", 1);
        streamConfigurationInstance.addStreamProperty("perPage", streamConfigurationInstance.getStreamConfiguration()
                .getBatchSize().intValue());

        // Channels are loaded once per run and kept on the instance. An empty list makes get(0)
        // below throw IndexOutOfBoundsException.
        List<Channel> lstChannel = channelDAO.findByCriteriaExcludingSoftDeleted(null, new HashMap<>());
        streamConfigurationInstance.addStreamProperty("channels", lstChannel);
        streamConfigurationInstance.addStreamProperty("channelCount", 0);

        Map<String, Object> parameters = new HashMap<String, Object>(2);
        parameters.put("channelId", lstChannel.get(0).getId());
        // This is the start of yesterday, which the query compares against DATE(createdAt) so any
        // time on that day matches.
        parameters.put("createdAt", DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
        parameters.put("state", PaymentTransaction.State.ERRORED);

        String query = "FROM PaymentTransaction where DATE(createdAt) = :createdAt and "
                + "state = :state and tenant.sourceChannel.id = :channelId";

        List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
        if (sequences != null && sequences.size() > 0) {
            // The first sequence id opens the ORDER BY, and the loop below appends the rest with
            // commas. Example: ["CHANNEL","TENANT"] gives " ORDER BY
            // tenant.sourceChannel.name,tenant.accountId".
            query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
        }
        for (int i = 0; sequences != null && i < sequences.size(); i++) {
            if (i != 0)
                query = query + "," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence();
        }
        streamConfigurationInstance.addStreamProperty("parameters", parameters);
        streamConfigurationInstance.addStreamProperty("query", query);
    }

    @Override
    public void cleanup() {
    }
}
