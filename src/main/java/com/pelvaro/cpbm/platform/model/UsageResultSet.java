package com.pelvaro.cpbm.platform.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One batch of usage records from a usage collector, with the marker to resume the next batch
 * from.
 */
public class UsageResultSet {

	/**
	 * Starts as an empty list. The constructor and setter store the given list by reference,
	 * including null.
	 */
	private List<UsageData> usageDataList = new ArrayList<UsageData>();

	private String lastMarker;

	public UsageResultSet() {
	}

	/**
	 * The given list is not copied, so later changes to it show through getUsageDataList.
	 */
	public UsageResultSet(List<UsageData> usageDataList, String lastMarker) {
		this.usageDataList = usageDataList;
		this.lastMarker = lastMarker;
	}

	public List<UsageData> getUsageDataList() {
		return usageDataList;
	}

	public void setUsageDataList(List<UsageData> usageDataList) {
		this.usageDataList = usageDataList;
	}

	public String getLastMarker() {
		return lastMarker;
	}

	public void setLastMarker(String lastMarker) {
		this.lastMarker = lastMarker;
	}
}
