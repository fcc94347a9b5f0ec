/*
 * Exports the previous day's posted account statements one page at a time, channel by channel.
 * initialize loads the channel list, builds a query bound to the first channel and stores it with
 * its parameters, page size and counters in the StreamConfigurationInstance. Each getData call
 * reads that state, fetches one page and fills tenant custom fields. It then probes the next page
 * to decide whether to advance the page, move to the next channel or mark the instance complete.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyAccountStatementStreamResult;
import com.galvedex.internal.service.CustomFieldService;
import com.galvedex.model.Channel;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.persistence.ChannelDAO;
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

	@Autowired
	private AccountStatementDAO accountStatementDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private DateTimeService dateTimeService;

	@Autowired
	private CustomFieldService customFieldService;

	/**
	 * Maps each configured sequence name to the property path put in the ORDER BY clause; names
	 * are resolved with valueOf, so an unlisted name makes initialize throw
	 * IllegalArgumentException.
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

	private static Logger logger = Logger.getLogger(DailyAccountStatementStream.class);

	private static final String STREAM_NAME = "DailyAccountStatementStream";

	/**
	 * The folder name is taken from lstChannel.get(channelCount) before channelCount can change,
	 * so it names the channel this batch came from. An empty page still yields a result with an
	 * empty list, so a channel with no statements produces one empty batch before the switch.
	 */
	@Override
	@Transactional(readOnly = true)
	public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {
		logger.debug("Starting get Data method for DailyAccountStatementStream.....");
		List<AccountStatement> accountStatements = new ArrayList<AccountStatement>();
		SearchParams searchParams = new SearchParams();
		searchParams.setOrderBy(null, null);
		int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
		String query = (String) streamConfigurationInstance.getStreamProperty("query");
		List<Channel> lstChannel = (List<Channel>) streamConfigurationInstance.getStreamProperty("channels");
		int channelCount = (Integer) streamConfigurationInstance.getStreamProperty("channelCount");
		accountStatements = fetchAccountStatements(query, searchParams, page, streamConfigurationInstance);
		if (CollectionUtils.isNotEmpty(accountStatements)) {
			logger.debug("Number of accountStatements to be process in the page " + page + " are "
					+ accountStatements.size());

			// Fills custom fields on each statement's tenant and that tenant's owner before the
			// list is wrapped in the result.
			for (AccountStatement accountStatement : accountStatements) {
				logger.debug("Processing Billing Export for the accountStatement : " + accountStatement.getId());
				customFieldService.populateCustomFields(accountStatement.getTenant());
				customFieldService.populateCustomFields(accountStatement.getTenant().getOwner());
			}

		}
		DailyAccountStatementStreamResult statements = new DailyAccountStatementStreamResult(accountStatements);
		streamConfigurationInstance.addStreamProperty(StreamConfigurationInstance.FOLDER_NAME_KEY, lstChannel.get(
				channelCount).getCode());
		// Probes the next page only to decide what the following call does; its rows are not
		// returned here and are fetched again on that call.
		page++;
		accountStatements = fetchAccountStatements(query, searchParams, page, streamConfigurationInstance);

		// No further page for this channel: switch to the next channel, or finish when none is left
		if (CollectionUtils.isNotEmpty(accountStatements)) {
			streamConfigurationInstance.addStreamProperty("page", page);
		} else if (CollectionUtils.isNotEmpty(lstChannel)) {
			// With two channels, channelCount goes from 0 to 1 after the first channel's last
			// page, channelId is rebound and page resets to 1. After the second channel's last
			// page channelCount reaches 2, the list size, and the instance is marked complete.
			channelCount++;
			if (channelCount < lstChannel.size()) {
				Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance
						.getStreamProperty("parameters");
				// This is the same map initialize stored, so changing it in place rebinds
				// channelId for the next fetch.
				parameters.put("channelId", lstChannel.get(channelCount).getId());
				streamConfigurationInstance.addStreamProperty("channelCount", channelCount);
				streamConfigurationInstance.addStreamProperty("page", 1);
				return statements;
			}
			streamConfigurationInstance.setComplete(true);
		} else {
			streamConfigurationInstance.setComplete(true);
		}

		return statements;
	}

	/**
	 * Turns page and perPage into a zero-based offset: page 3 with perPage 50 gives start 100 and
	 * at most 50 rows. If either is below 1, searchParams gets no start or limit.
	 */
	private List<AccountStatement> fetchAccountStatements(String query, SearchParams searchParams, int page,
			StreamConfigurationInstance streamConfigurationInstance) {
		int perPage = (Integer) streamConfigurationInstance.getStreamProperty("perPage");
		if ((page >= 1) && (perPage >= 1)) {
			int offset = ((page - 1) * perPage);
			searchParams.setStart(offset);
			searchParams.setMaxResults(perPage);
		}
		logger.debug("Trying to process for the page " + page);
		Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance
				.getStreamProperty("parameters");
		logger.debug("Executing query :" + query + " for parameters=" + parameters);
		List<AccountStatement> accountStatements = accountStatementDAO.findByQuery(query, parameters, searchParams);
		return accountStatements;

	}

	@Override
	public String getStreamName() {
		return STREAM_NAME;
	}

	/**
	 * lstChannel.get(0) requires at least one channel, otherwise it throws
	 * IndexOutOfBoundsException. postedAt is yesterday's date, truncated, and is compared with
	 * DATE(postedAt) in the query.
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
		parameters.put("state", AccountStatement.State.POSTED);
		parameters.put("postedAt", DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
		String query = "FROM AccountStatement where state = :state and DATE(postedAt) = :postedAt and tenant.sourceChannel.id = :channelId";
		List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
		// Sequence names are applied in order: for example [CHANNEL, TENANT] yields " ORDER BY
		// tenant.sourceChannel.name,tenant.accountId".
		if ((sequences != null) && (sequences.size() > 0)) {
			query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();
		}
		// Appends the remaining sequences; a null list adds nothing, as the guard above allows.
		for (int i = 0; (sequences != null) && (i < sequences.size()); i++) {

			if (i != 0) {

				query = query + "," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence();

			}
		}
		streamConfigurationInstance.addStreamProperty("parameters", parameters);
		streamConfigurationInstance.addStreamProperty("query", query);
	}

	/**
	 * Nothing to release; all progress is kept in the StreamConfigurationInstance.
	 */
	@Override
	public void cleanup() {

	}

}
