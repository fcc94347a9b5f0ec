package com.galvedex.usage.model;

import java.util.List;

/**
 * Product usages together with the currency their rated amounts are in.
 */
public class ProductUsageWrapper {

	private String currencyCode;

	private List<ProductUsage> productUsages;

	/**
	 * The list is stored and returned as passed, not copied, so later changes made by the caller
	 * show through here.
	 */
	public ProductUsageWrapper(String currencyCode, List<ProductUsage> productUsages) {
		this.currencyCode = currencyCode;
		this.productUsages = productUsages;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public List<ProductUsage> getProductUsages() {
		return productUsages;
	}
}
