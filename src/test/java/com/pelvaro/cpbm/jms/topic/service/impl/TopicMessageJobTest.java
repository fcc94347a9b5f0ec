package com.pelvaro.cpbm.jms.topic.service.impl;

import static org.junit.Assert.assertEquals;

import com.galvedex.PortalTest;
import com.galvedex.service.ConfigurationService;
import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * J23: a configuration cache clear published on the control bus topic reaches the portal's
 * subscriber, which drops the cached setting, so the value in the database is read again.
 */
public class TopicMessageJobTest extends PortalTest {

	private static final String NAME = "integration.forums.jforum.forum.contextPath";

	@Autowired
	private TopicMessageProducer topicMessageProducer;

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private DataSource dataSource;

	@Test
	public void publishedClearDropsTheCachedSetting() throws Exception {
		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		String before = configurationService.locateConfigurationByName(NAME).getValue();
		String changed = "/forums-" + System.nanoTime();
		jdbc.update("update configuration set value = ? where name = ?", changed, NAME);
		try {
			assertEquals(before, configurationService.locateConfigurationByName(NAME).getValue());

			topicMessageProducer.send(new ConfigurationClearCacheTopic(NAME, false));
			String seen = before;
			for (int i = 0; i < 100 && !changed.equals(seen); i++) {
				Thread.sleep(100);
				seen = configurationService.locateConfigurationByName(NAME).getValue();
			}
			assertEquals(changed, seen);
		} finally {
			jdbc.update("update configuration set value = ? where name = ?", before, NAME);
			configurationService.clearConfigurationCacheByKey(false, NAME);
		}
	}
}
