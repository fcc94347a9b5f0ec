/*
 * Exports the previous day's sales ledger credit records in pages, one channel at a time.
 * initialize stores the channel list, a query bound to the first channel, its parameters and the
 * page size in the StreamConfigurationInstance. Each getData call fetches the current page and
 * fills custom fields on each record's tenant and owner. It then probes the next page to keep
 * paging, switch to the next channel or set the complete flag. The query filters only by creation
 * date and channel.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyPaymentAndCreditStreamResult;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.Channel;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.billing.SalesLedgerCreditRecordDAO;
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

@Service("dailyPaymentAndCreditStream")
public class DailyPaymentAndCreditStream implements Stream {

	@Autowired
	private SalesLedgerCreditRecordDAO salesLedgerCreditRecordDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private DateTimeService dateTimeService;

	@Autowired
	private CustomFieldService customFieldService;

	/**
	 * Sequence names allowed in the configuration, mapped to the property paths used for ordering;
	 * valueOf throws IllegalArgumentException for any other name.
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

	private static Logger logger = Logger.getLogger(DailyPaymentAndCreditStream.class);

	private static final String STREAM_NAME = "DailyPaymentAndCreditStream";

	/**
	 * Relies on the keys initialize stored; int unboxing of page or channelCount throws
	 * NullPointerException if they are missing. A page with no records still returns a result
	 * wrapping the empty list.
	 */
	@Override
	@Transactional(readOnly = true)
	public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
		logger.debug("Starting get Data method for DailyPaymentAndCreditStream.....");
		List<SalesLedgerCreditRecord> salesLedgerCreditRecords = new ArrayList<SalesLedgerCreditRecord>();
		SearchParams searchParams = new SearchParams();
		searchParams.setOrderBy(null, null);
		int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
		String query = (String) streamConfigurationInstance.getStreamProperty("query");
		List<Channel> lstChannel = (List<Channel>) streamConfigurationInstance.getStreamProperty("channels");
		int channelCount = (Integer) streamConfigurationInstance.getStreamProperty("channelCount");
		salesLedgerCreditRecords = fetchSalesLedgerCreditRecords(query, searchParams, page, streamConfigurationInstance);
		if (CollectionUtils.isNotEmpty(salesLedgerCreditRecords)) {
			logger.debug("Number of salesLedgerCreditRecords to be process in the page " + page + " are "
					+ salesLedgerCreditRecords.size());

			// Populates custom fields on the record's tenant and then on that tenant's owner, so
			// both are filled before the list is wrapped below.
			for (SalesLedgerCreditRecord salesLedgerCreditRecord : salesLedgerCreditRecords) {
				logger.debug("Processing Billing Export for the salesLedgerCreditRecord : "
						+ salesLedgerCreditRecord.getId());
				customFieldService.populateCustomFields(salesLedgerCreditRecord.getTenant());
				customFieldService.populateCustomFields(salesLedgerCreditRecord.getTenant().getOwner());
			}
		}
		// Taken before channelCount can be incremented, so the folder matches the channel of the
		// records in this result.
		streamConfigurationInstance.addStreamProperty(StreamConfigurationInstance.FOLDER_NAME_KEY, lstChannel.get(
				channelCount).getCode());
		DailyPaymentAndCreditStreamResult dailyPaymentAndCreditStreamResult = new DailyPaymentAndCreditStreamResult(
				salesLedgerCreditRecords);
		page++;
		// Fetches page+1 only as a look-ahead; its records are not returned now, and the next call
		// fetches that page again.
		salesLedgerCreditRecords = fetchSalesLedgerCreditRecords(query, searchParams, page, streamConfigurationInstance);

		// No further page for this channel: switch to the next channel, or finish when none is left
		if (CollectionUtils.isNotEmpty(salesLedgerCreditRecords)) {
			streamConfigurationInstance.addStreamProperty("page", page);
		} else if (CollectionUtils.isNotEmpty(lstChannel)) {
			// For example, with channels [A, B] and A exhausted, channelCount becomes 1, channelId
			// is set to B's id and page returns to 1. Once B is exhausted channelCount becomes 2,
			// which equals the size, and the instance is marked complete.
			channelCount++;
			if (channelCount < lstChannel.size()) {
				Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance
						.getStreamProperty("parameters");
				// The map is the one stored by initialize, so this in-place change is what the
				// next fetch binds as channelId.
				parameters.put("channelId", lstChannel.get(channelCount).getId());
				streamConfigurationInstance.addStreamProperty("channelCount", channelCount);
				streamConfigurationInstance.addStreamProperty("page", 1);
				return dailyPaymentAndCreditStreamResult;
			}
			streamConfigurationInstance.setComplete(true);
		} else {
			streamConfigurationInstance.setComplete(true);
		}

		return dailyPaymentAndCreditStreamResult;

	}

	/**
	 * Computes a zero-based offset: page 4 with perPage 10 starts at 30 and fetches at most 10
	 * records. When page or perPage is below 1, no start or limit is set.
	 */
	private List<SalesLedgerCreditRecord> fetchSalesLedgerCreditRecords(String query, SearchParams searchParams,
			int page, StreamConfigurationInstance streamConfigurationInstance) {
		int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
		if ((page >= 1) && (perPage >= 1)) {
			int offset = ((page - 1) * perPage);
			searchParams.setStart(offset);
			searchParams.setMaxResults(perPage);
		}
		logger.debug("Trying to process for the page " + page);
		logger.debug("Executing query :" + query);
		Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance
				.getStreamProperty("parameters");
		logger.debug("Executing query :" + query + " for parameters=" + parameters);
		List<SalesLedgerCreditRecord> salesLedgerCreditRecords = salesLedgerCreditRecordDAO.findByQuery(query,
				parameters, searchParams);
		return salesLedgerCreditRecords;
	}

	@Override
	public String getStreamName() {
		return STREAM_NAME;
	}

	/**
	 * lstChannel.get(0) needs at least one channel, otherwise it throws IndexOutOfBoundsException.
	 * createdAt is yesterday's truncated date, matched by DATE(createdAt) in the query.
	 */
	@Override
	public void initialize(StreamConfigurationInstance streamConfigurationInstance) {
		streamConfigurationInstance.addStreamProperty("page", 1);
		streamConfigurationInstance.addStreamProperty("perPage", streamConfigurationInstance.getStreamConfiguration()
				.getBatchSize().intValue());
		List<Channel> lstChannel = channelDAO.findByCriteriaExcludingSoftDeleted(null, new HashMap<String, Object>());
		streamConfigurationInstance.addStreamProperty("channels", lstChannel);
		streamConfigurationInstance.addStreamProperty("channelCount", 0);
		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("channelId", lstChannel.get(0).getId());
		parameters.put("createdAt", DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
		String query = "FROM SalesLedgerCreditRecord where DATE(createdAt) = :createdAt and tenant.sourceChannel.id = :channelId";
		List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
		// Sequences apply in order: [ACCOUNT_TYPE, CHANNEL] yields " ORDER BY
		// tenant.accountType.name,tenant.sourceChannel.name".
		if ((sequences != null) && (sequences.size() > 0)) {
			query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
		}
		// Appends the remaining sequences, skipping when no sequence list is configured.
		for (int i = 0; (sequences != null) && (i < sequences.size()); i++) {

			if (i != 0) {

				query = query + "," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence();

			}
		}
		streamConfigurationInstance.addStreamProperty("parameters", parameters);
		streamConfigurationInstance.addStreamProperty("query", query);

	}

	/**
	 * Nothing to release; all paging state lives in the StreamConfigurationInstance.
	 */
	@Override
	public void cleanup() {

	}

}
