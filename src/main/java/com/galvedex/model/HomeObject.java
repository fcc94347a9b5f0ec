/*
 * Holds the home dashboard's figures as display strings: a map of per-area usage entries, a spend
 * summary and instance counts. AreaStat is an inner, non-static class, so each entry must be made
 * through createAreaStat on an existing HomeObject. The caller then puts it into areaStatMap under
 * a key of its choosing, and the map keeps entries in the order they were put.
 */
package com.galvedex.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The figures of the home dashboard: usage per dashboard area, spend to date and instance
 * counts. Built by HomeService, not stored.
 */
public class HomeObject {

	/**
	 * The usage of one product shown in one dashboard area.
	 */
	public class AreaStat {

		private String name;

		/**
		 * Starts as "0", so an area with no recorded usage still shows a figure. usageUnit has no
		 * default and stays null until it is set.
		 */
		private String usage = "0";

		private String usageUnit;

		public AreaStat(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getUsage() {
			return usage;
		}

		public void setUsage(String usage) {
			this.usage = usage;
		}

		public String getUsageUnit() {
			return usageUnit;
		}

		public void setUsageUnit(String usageUnit) {
			this.usageUnit = usageUnit;
		}
	}

	/**
	 * A LinkedHashMap keeps the areas in insertion order, so the dashboard lists them in the order
	 * the caller added them. Putting the same key again replaces the entry but keeps its first
	 * position.
	 */
	private Map<String, AreaStat> areaStatMap = new LinkedHashMap<String, AreaStat>();

	private String spendSummary;

	/**
	 * Both counts default to "0", so an empty dashboard shows zeros. instances, below, has no
	 * default and is null until set.
	 */
	private String runningInstances = "0";

	private String stoppedInstances = "0";

	private String instances;

	/**
	 * Only builds the entry and does not add it to areaStatMap. Building it here binds it to this
	 * HomeObject, as an inner class needs.
	 */
	public AreaStat createAreaStat(String name) {
		return new AreaStat(name);
	}

	public Map<String, AreaStat> getAreaStatMap() {
		return areaStatMap;
	}

	public void setAreaStatMap(Map<String, AreaStat> areaStatMap) {
		this.areaStatMap = areaStatMap;
	}

	public String getSpendSummary() {
		return spendSummary;
	}

	public void setSpendSummary(String spendSummary) {
		this.spendSummary = spendSummary;
	}

	public String getRunningInstances() {
		return runningInstances;
	}

	public void setRunningInstances(String runningInstances) {
		this.runningInstances = runningInstances;
	}

	public String getStoppedInstances() {
		return stoppedInstances;
	}

	public void setStoppedInstances(String stoppedInstances) {
		this.stoppedInstances = stoppedInstances;
	}

	public String getInstances() {
		return instances;
	}

	public void setInstances(String instances) {
		this.instances = instances;
	}
}
