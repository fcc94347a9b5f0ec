package com.galvedex.usage.model;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The usage of one product, summed over subscriptions: raw usage, the included entitlement, the
 * usage beyond it and its rated amount. Subscriptions with unlimited entitlement are listed apart.
 */
public class ProductUsage {

	/**
	 * Keys are property names and lookup is exact. usageAfterEntitlement and
	 * subscriptionsWithUnlimitedEntitlement have no entry, so sorting by them finds no column.
	 */
	private static final Map<String, String> DB_COLUMNS = new HashMap<String, String>();

	static {
		DB_COLUMNS.put("productCode", "product_id");
		DB_COLUMNS.put("rawUsage", "billing_period_usage");
		DB_COLUMNS.put("ratedUsage", "billing_period_spend");
		DB_COLUMNS.put("entitlement", "free_usage");
		DB_COLUMNS.put("usageUnit", "usage_unit");
	}

	private String productCode;

	private BigDecimal rawUsage;

	private BigDecimal entitlement;

	private BigDecimal usageAfterEntitlement;

	private List<String> subscriptionsWithUnlimitedEntitlement;

	private BigDecimal ratedUsage;

	private String usageUnit;

	public ProductUsage(String productCode, BigDecimal rawUsage, BigDecimal entitlement,
			BigDecimal usageAfterEntitlement, List<String> subscriptionsWithUnlimitedEntitlement,
			BigDecimal ratedUsage, String usageUnit) {
		this.productCode = productCode;
		this.rawUsage = rawUsage;
		this.entitlement = entitlement;
		this.usageAfterEntitlement = usageAfterEntitlement;
		// The list itself is kept, not a copy, so later changes by the caller show through the
		// getter.
		this.subscriptionsWithUnlimitedEntitlement = subscriptionsWithUnlimitedEntitlement;
		this.ratedUsage = ratedUsage;
		this.usageUnit = usageUnit;
	}

	/**
	 * The column of user_daily_usage that a property of this class is sorted by, or null when the
	 * property has none.
	 */
	public static String getDbColumnName(String propertyName) {
		// A null or differently cased name also gives null.
		return DB_COLUMNS.get(propertyName);
	}

	public String getProductCode() {
		return productCode;
	}

	public BigDecimal getRawUsage() {
		return rawUsage;
	}

	public BigDecimal getEntitlement() {
		return entitlement;
	}

	public BigDecimal getUsageAfterEntitlement() {
		return usageAfterEntitlement;
	}

	public List<String> getSubscriptionsWithUnlimitedEntitlement() {
		return subscriptionsWithUnlimitedEntitlement;
	}

	public BigDecimal getRatedUsage() {
		return ratedUsage;
	}

	public String getUsageUnit() {
		return usageUnit;
	}
}
