/*
 * Exports the previous day's posted invoices in pages, one channel at a time. initialize stores
 * the channel list, a query bound to the first channel, its parameters and the page size in the
 * StreamConfigurationInstance. Each getData call returns one page, then probes the next page to
 * move on, switch channel or set the complete flag. Fetched invoices pass through the Invoices
 * wrapper before reaching DailyInvoiceStreamResult.
 */
package com.pelvaro.cpbm.billing.export.stream.impl;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.result.DailyInvoiceStreamResult;
import com.pelvaro.cpbm.billing.export.transform.model.Invoices;
import com.galvedex.model.Channel;
import com.galvedex.model.Invoice;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.persistence.billing.InvoiceDAO;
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

@Service("dailyInvoiceStream")
public class DailyInvoiceStream implements Stream {

	@Autowired
	private AccountStatementDAO accountStatementDAO;

	@Autowired
	private InvoiceDAO invoiceDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private DateTimeService dateTimeService;

	/**
	 * Names accepted in the sequence list, each mapped to the invoice property path used for
	 * ordering; valueOf rejects any other name with IllegalArgumentException.
	 */
	public enum SupportedSequence {

		ACCOUNT_TYPE("tenant.accountType.name"), CHANNEL("tenant.sourceChannel.name"), TENANT("tenant.accountId");

		private String supportedSequence;

		private SupportedSequence(String supportedSequence) {
			this.supportedSequence = supportedSequence;
		}

		private String getSupportedSequence() {
			return supportedSequence;
		}

	}

	private static Logger logger = Logger.getLogger(DailyInvoiceStream.class);

	private static final String STREAM_NAME = "DailyInvoiceStream";

	/**
	 * Reads page, query, channels and channelCount as initialize stored them; a missing key makes
	 * the int unboxing throw NullPointerException. Invoice ids on the page are only logged, and
	 * nothing on them is changed.
	 */
	@Override
	@Transactional(readOnly = true)
	public StreamResult getData(StreamConfigurationInstance streamConfigurationInstance) {

		logger.debug("Starting get Data method for DailyInvoiceStream.....");
		List<Invoice> invoices = new ArrayList<Invoice>();
		SearchParams searchParams = new SearchParams();
		searchParams.setOrderBy(null, null);
		int page = (Integer) streamConfigurationInstance.getStreamProperty("page");
		String query = (String) streamConfigurationInstance.getStreamProperty("query");

		List<Channel> lstChannel = (List<Channel>) streamConfigurationInstance.getStreamProperty("channels");
		int channelCount = (Integer) streamConfigurationInstance.getStreamProperty("channelCount");

		invoices = fetchInvoices(query, searchParams, page, streamConfigurationInstance);

		if (CollectionUtils.isNotEmpty(invoices)) {
			logger.debug("Number of Invoices to be process in the page " + page + " are " + invoices.size());

			for (Invoice invoice : invoices) {
				logger.debug("Processing Billing Export for the Invoices : " + invoice.getId());
			}
		}

		// Set before channelCount may change below, so the folder code is that of the channel
		// these invoices belong to.
		streamConfigurationInstance.addStreamProperty(StreamConfigurationInstance.FOLDER_NAME_KEY, lstChannel.get(
				channelCount).getCode());
		// The fetched list goes through the Invoices wrapper, and the result receives its
		// getInvoice() list.
		Invoices finalInvoiceList = new Invoices(invoices);

		DailyInvoiceStreamResult streamResult = new DailyInvoiceStreamResult(finalInvoiceList.getInvoice());

		page++;

		// Looks one page ahead with the same searchParams, whose start is overwritten; these rows
		// serve only to decide the next state and are read again on the following call.
		invoices = fetchInvoices(query, searchParams, page, streamConfigurationInstance);

		// No further page for this channel: switch to the next channel, or finish when none is left
		if (CollectionUtils.isNotEmpty(invoices)) {
			streamConfigurationInstance.addStreamProperty("page", page);
		} else if (CollectionUtils.isNotEmpty(lstChannel)) {
			// Example with three channels of one page each: the calls return channel 0, then 1,
			// then 2, and the third call finds channelCount 3, not below the size, and sets
			// complete.
			channelCount++;
			if (channelCount < lstChannel.size()) {
				Map<String, Object> parameters = (Map<String, Object>) streamConfigurationInstance
						.getStreamProperty("parameters");
				// Rebinding channelId in the shared map and resetting page to 1 makes the next
				// call start the new channel from its first page.
				parameters.put("channelId", lstChannel.get(channelCount).getId());
				streamConfigurationInstance.addStreamProperty("channelCount", channelCount);
				streamConfigurationInstance.addStreamProperty("page", 1);
				return streamResult;
			}
			streamConfigurationInstance.setComplete(true);
		} else {
			streamConfigurationInstance.setComplete(true);
		}

		return streamResult;
	}

	/**
	 * Offsets are zero-based: page 2 with perPage 25 starts at 25 and returns at most 25 invoices;
	 * page or perPage below 1 leaves searchParams without start or limit.
	 */
	private List<Invoice> fetchInvoices(String query, SearchParams searchParams, int page,
			StreamConfigurationInstance streamConfigurationInstance) {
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
		List<Invoice> invoices = invoiceDAO.findByQuery(query, parameters, searchParams);
		return invoices;

	}

	@Override
	public String getStreamName() {
		return STREAM_NAME;
	}

	/**
	 * Requires at least one channel, since lstChannel.get(0) throws on an empty list. state is
	 * fixed to Posted and postedAt to yesterday's truncated date.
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
		parameters.put("state", Invoice.InvoiceState.Posted);
		parameters.put("postedAt", DateUtils.truncate(DateUtils.minusOneDay(dateTimeService.getCurrentDate())));
		String query = "FROM Invoice where state = :state and DATE(postedAt) = :postedAt and tenant.sourceChannel.id = :channelId";
		List<String> sequences = streamConfigurationInstance.getStreamConfiguration().getSequenceList();
		// The first sequence opens the ORDER BY; with [TENANT] alone the query ends in " ORDER BY
		// tenant.accountId".
		if ((sequences != null) && (sequences.size() > 0)) {
			query = query + " ORDER BY " + SupportedSequence.valueOf(sequences.get(0)).getSupportedSequence();

		}
		// Skipped when no sequence list is configured.
		for (int i = 0; (sequences != null) && (i < sequences.size()); i++) {

			if (i != 0) {

				query = query + "," + SupportedSequence.valueOf(sequences.get(i)).getSupportedSequence();

			}
		}
		streamConfigurationInstance.addStreamProperty("parameters", parameters);
		streamConfigurationInstance.addStreamProperty("query", query);

	}

	/**
	 * No resources are held; all state is in the StreamConfigurationInstance.
	 */
	@Override
	public void cleanup() {

	}

}
