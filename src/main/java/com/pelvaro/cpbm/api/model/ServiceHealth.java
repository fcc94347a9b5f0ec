/*
 * Holds the health of one service instance for an API response: the instance itself, its latest
 * status notification, and a list of its recent notifications.
 */
package com.pelvaro.cpbm.api.model;

import com.galvedex.model.ServiceInstance;
import com.galvedex.model.ServiceNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * The health of a service instance: its latest status notification and the recent ones.
 */
public class ServiceHealth {

	private ServiceInstance serviceInstance;

	private ServiceNotification latest;

	/**
	 * Starts as an empty list and is never replaced, so callers fill the list that getRecent
	 * returns.
	 */
	private List<ServiceNotification> recent = new ArrayList<ServiceNotification>();

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public ServiceNotification getLatest() {
		return latest;
	}

	public void setLatest(ServiceNotification latest) {
		this.latest = latest;
	}

	public List<ServiceNotification> getRecent() {
		return recent;
	}
}
