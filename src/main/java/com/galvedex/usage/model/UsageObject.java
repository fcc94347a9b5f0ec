package com.galvedex.usage.model;

/**
 * A row of a usage report: the name of what was used and its usage, as text.
 */
public class UsageObject {

	private String productName;

	/**
	 * Already formatted text, so its units and rounding are set by whoever fills it.
	 */
	private String currentUsage;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getCurrentUsage() {
		return currentUsage;
	}

	public void setCurrentUsage(String currentUsage) {
		this.currentUsage = currentUsage;
	}
}
