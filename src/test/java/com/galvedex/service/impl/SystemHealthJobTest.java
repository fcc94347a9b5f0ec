/*
 * Each test first saves a new service instance, uniquely named, as root. The first test records a
 * disruption and a maintenance window starting an hour ahead, and checks the instance is DOWN with
 * one planned notification. After a resolution it must read NORMAL with three notifications, while
 * the status map for the day still reports DOWN. The second test expects a maintenance window
 * whose end equals its start to be refused with IllegalArgumentException, with no planned
 * notification left behind.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.model.Health;
import com.galvedex.model.ServiceInstance;
import com.galvedex.service.SystemHealthService;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * An operator records a disruption, a planned maintenance and a resolution for a service
 * instance; its health follows the latest of them, the day's status the worst.
 */
public class SystemHealthJobTest extends PortalTest {

	/**
	 * One hour in milliseconds, 3,600 × 1,000 = 3,600,000; the long literal makes the product
	 * long, so offsets such as 2 * HOUR = 7,200,000 ms are added to getTime() in long arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;

	@Autowired
	private SystemHealthService systemHealthService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	private ServiceInstance instance;

	@Before
	public void createInstance() {
		actAsRoot();
		instance = new ServiceInstance();
		instance.setName("health-" + System.nanoTime());
		connectorConfigurationManager.saveServiceInstance(instance);
	}

	@Test
	public void healthFollowsDisruptionMaintenanceAndResolution() throws Exception {
		// An instance with no notifications reports NORMAL.
		assertEquals(Health.NORMAL, systemHealthService.getSystemHealthStatus(new Date(), instance));

		systemHealthService.recordDisruption("Outage", "Storage is down", instance);
		Date now = new Date();
		// The window starts one hour from now, so it is not yet in force; the DOWN that follows
		// comes from the disruption.
		systemHealthService.recordPlannedMaintenance("Upgrade", "Storage upgrade", instance,
				new Date(now.getTime() + HOUR), new Date(now.getTime() + 2 * HOUR));
		assertEquals(Health.DOWN, systemHealthService.getSystemHealthStatus(new Date(), instance));
		// Only the maintenance counts as planned; the disruption is not in this list.
		assertEquals(1, systemHealthService.listPlannedNotifications(instance).size());

		Thread.sleep(1100); // recordedOn is kept to the second
		systemHealthService.recordResolution("Resolved", "Storage is back", instance);
		assertEquals(Health.NORMAL, systemHealthService.getSystemHealth(new Date(), instance));
		// Disruption, maintenance and resolution make three notifications for the instance.
		assertEquals(3, systemHealthService.listNotificationsByServiceInstance(instance, 1, 10).size());
		// Although the instance is NORMAL now, the day's status is the first value of the map
		// returned by getStatus, and it stays DOWN from the earlier disruption.
		assertEquals(Health.DOWN, systemHealthService.getStatus(instance, null, 1, 0).values().iterator().next());
	}

	@Test
	public void maintenanceMustEndAfterItStarts() {
		Date start = new Date();
		try {
			// Passing the same Date as start and end gives a window of zero length.
			systemHealthService.recordPlannedMaintenance("Upgrade", "Backwards", instance, start, start);
			fail("a maintenance window without length was recorded");
		} catch (IllegalArgumentException expected) {
		}
		// The refused call stored nothing for the instance.
		assertEquals(0, systemHealthService.listPlannedNotifications(instance).size());
	}
}
