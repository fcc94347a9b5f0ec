package com.galvedex.portal.config;

/**
 * Paging and ordering of a lookup: the property to order by and its direction, the zero-based
 * offset of the first row and the largest number of rows to return. A maximum of 0 or less means
 * no limit.
 * 
 * A new instance orders by id, highest first (newest first), with no limit.
 */
public class SearchParams {

	/**
	 * Direction of the ordering.
	 */
	public enum Order {
		ASC, DESC
	}

	private static final String DEFAULT_ORDER_BY = "id";

	private static final int DEFAULT_MAX_RESULTS = 0;

	private String orderBy = DEFAULT_ORDER_BY;

	private Order order = Order.DESC;

	private int start = 0;

	private int maxResults = DEFAULT_MAX_RESULTS;

	public SearchParams() {
	}

	public SearchParams(String orderBy, Order order) {
		this.orderBy = orderBy;
		this.order = order;
	}

	public SearchParams(String orderBy, Order order, int maxResults) {
		this(orderBy, order);
		this.maxResults = maxResults;
	}

	/**
	 * The chained constructors set order and maximum first, then start.
	 */
	public SearchParams(String orderBy, Order order, int start, int maxResults) {
		this(orderBy, order, maxResults);
		this.start = start;
	}

	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * Sets the property and its direction together, so an order meant for the old property is not
	 * kept by mistake.
	 */
	public SearchParams setOrderBy(String orderBy, Order order) {
		this.orderBy = orderBy;
		this.order = order;
		return this;
	}

	public Order getOrder() {
		return order;
	}

	public SearchParams setOrder(Order order) {
		this.order = order;
		return this;
	}

	public int getStart() {
		return start;
	}

	/**
	 * Zero-based, so the third page of 10 rows uses start 20 with maxResults 10.
	 */
	public SearchParams setStart(int start) {
		this.start = start;
		return this;
	}

	public int getMaxResults() {
		return maxResults;
	}

	/**
	 * A null maximum means no limit.
	 */
	public SearchParams setMaxResults(Integer maxResults) {
		// Null is stored as 0, the same "no limit" value that a new instance starts with.
		this.maxResults = maxResults == null ? DEFAULT_MAX_RESULTS : maxResults;
		return this;
	}
}
