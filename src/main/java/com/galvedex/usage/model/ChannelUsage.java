/*
 * Pairs a channel and a product with the billing group, the usage amount and the date range that
 * amount covers. Every field is set once in the constructor and only read after that, and nothing
 * is validated, so any field may be null.
 */
package com.galvedex.usage.model;

import java.math.BigDecimal;
import java.util.Date;

import com.galvedex.model.BillingGroup;
import com.galvedex.model.Channel;
import com.galvedex.model.Product;

/**
 * The usage of one product in one channel (and the channel's billing group) over a date range.
 */
public class ChannelUsage {

	private Channel channel;

	private Product product;

	private BillingGroup billingGroup;

	private BigDecimal usage;

	private Date startDate;

	private Date endDate;

	/**
	 * Arguments are stored as passed; the Date objects are shared with the caller, not copied.
	 */
	public ChannelUsage(Channel channel, Product product, BillingGroup billingGroup, BigDecimal usage,
			Date startDate, Date endDate) {
		this.channel = channel;
		this.product = product;
		this.billingGroup = billingGroup;
		this.usage = usage;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	public Channel getChannel() {
		return channel;
	}

	public Product getProduct() {
		return product;
	}

	public BillingGroup getBillingGroup() {
		return billingGroup;
	}

	public BigDecimal getUsage() {
		return usage;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}
}
