/*
 * Checks that clear messages sent through TopicMessageProducer reach the portal's caches. Each
 * test first makes a cache stale, then publishes a clear, then polls up to 100 times at 100 ms
 * each, about 10 seconds, until the change shows. The first test edits a configuration row by JDBC
 * and restores it in a finally block. The second reads ChannelService's private revision map by
 * reflection on the bean behind its proxies.
 */
package com.pelvaro.cpbm.jms.topic.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.model.Channel;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ConfigurationService;
import com.pelvaro.cpbm.jms.topic.ChannelClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;

import java.util.Date;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Cache clears published on the control bus topic reach the portal's subscriber, which drops
 * the cached setting or channel revisions, so they are read from the database again.
 */
public class TopicMessageJobTest extends PortalTest {

	/**
	 * This is the configuration row the first test changes and then puts back.
	 */
	private static final String NAME = "integration.forums.jforum.forum.contextPath";

	@Autowired
	private TopicMessageProducer topicMessageProducer;

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private DataSource dataSource;

	@Test
	public void publishedClearDropsTheCachedSetting() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String before = configurationService.locateConfigurationByName(NAME).getValue();
		// The nanoTime suffix makes the new value differ from any value already stored.
		String changed = "/forums-" + System.nanoTime();
		jdbc.update("update configuration set value = ? where name = ?", changed, NAME);
		try {
			// The service still returns the old value after the direct SQL update, which shows it
			// is served from cache. Without this step a passing poll would prove nothing.
			assertEquals(before, configurationService.locateConfigurationByName(NAME).getValue());

			topicMessageProducer.send(new ConfigurationClearCacheTopic(NAME, false));
			String seen = before;
			// The loop stops as soon as the changed value is read, or after 100 tries.
			for (int i = 0; i < 100 && !changed.equals(seen); i++) {
				Thread.sleep(100);
				seen = configurationService.locateConfigurationByName(NAME).getValue();
			}
			assertEquals(changed, seen);
		} finally {
			// The old value is written back and its cache key cleared directly, so later tests
			// read the original setting whether or not the message arrived.
			jdbc.update("update configuration set value = ? where name = ?", before, NAME);
			configurationService.clearConfigurationCacheByKey(false, NAME);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void publishedClearDropsTheCachedChannelRevisions() throws Exception {
		actAsRoot();
		Channel channel = channelService.getDefaultServiceProviderChannel();
		// Asking for a revision fills channelRevisionMapByDate, which the next assertion needs to
		// be non-empty.
		channelService.getChannelRevision(channel, new Date(), false);
		// AopTestUtils unwraps any Spring proxies, so the field is read on the real service
		// object.
		Object target = AopTestUtils.getUltimateTargetObject(channelService);
		assertTrue(!((Map<String, ?>) ReflectionTestUtils.getField(target, "channelRevisionMapByDate")).isEmpty());

		topicMessageProducer.send(new ChannelClearCacheTopic(null, true));
		boolean cleared = false;
		for (int i = 0; i < 100 && !cleared; i++) {
			Thread.sleep(100);
			cleared = ((Map<String, ?>) ReflectionTestUtils.getField(target, "channelRevisionMapByDate")).isEmpty();
		}
		assertTrue(cleared);
	}
}
