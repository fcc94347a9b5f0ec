/*
 * Checks how ChannelService creates a channel and dates its revisions against the running context
 * from PortalTest. Each test builds a fresh channel named by System.nanoTime in base 36, so names
 * from earlier runs never collide. The first test follows the channel into the database, LDAP and
 * the service's lookups. The other two pin the dating rules. Dating an undated planned revision
 * gives it a start and returns a new undated revision with a higher id. Dating again while the
 * future revision is already dated moves that revision instead of adding another.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.model.Channel;
import com.galvedex.model.Revision;
import com.galvedex.service.ChannelService;

import java.util.Date;

import javax.sql.DataSource;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.ldap.core.LdapTemplate;

/**
 * A channel is created with its catalog and currencies, its revisions are dated, its settings
 * read and its cache cleared; then the revision dating rules the job rests on.
 */
public class ChannelsJobTest extends PortalTest {

	/**
	 * One day in milliseconds, 86,400,000, used to place dates a whole day either side of now.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Autowired
	private ChannelService channelService;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private LdapTemplate ldapTemplate;

	@Test
	public void channelIsCreatedWithCatalogCurrenciesAndDatedRevisions() throws Exception {
		// actAsRoot returns the user that newChannel creates the channel for, and USD and EUR
		// become its two currencies.
		Channel channel = newChannel(actAsRoot(), Long.toString(System.nanoTime(), 36), "USD", "EUR");

		JdbcTemplate jdbc = new JdbcTemplate(dataSource);
		// The catalog gets one supported_currencies row per currency passed in, so two here, and
		// listCurrencies by channel uuid agrees.
		assertEquals(Integer.valueOf(2), jdbc.queryForObject(
				"select count(*) from supported_currencies where catalog_id = ?", Integer.class,
				channel.getCatalog().getId()));
		assertEquals(2, channelService.listCurrencies(channel.getUuid()).size());
		assertEquals(channel.getId(), channelService.locateChannel(channel.getName()).getId());
		// Spring's LdapTemplate.lookup throws when the entry is absent, so this line fails unless
		// an organizational unit named after the channel exists.
		assertNotNull(ldapTemplate.lookup("ou=" + channel.getName()));

		Date start = new Date(System.currentTimeMillis() + DAY);
		Revision planned = channelService.getFutureRevision(channel);
		// A new channel's planned revision starts undated.
		assertNull(planned.getStartDate());
		// setRevisionDate stamps start on the planned revision and returns a newer, undated one,
		// which the id comparison shows.
		Revision next = channelService.setRevisionDate(start, channel);
		assertTrue(next.getId() > planned.getId());
		// A date one day past start resolves to the revision just dated, so that revision now
		// begins at start.
		assertEquals(planned.getId(), channelService.getRevisionForTheDateGiven(new Date(start.getTime() + DAY), channel).getId());
		assertNull(next.getStartDate());
		// Because start is a day ahead, the dated revision is still the future one, not next.
		assertEquals(planned.getId(), channelService.getFutureRevision(channel).getId());
		assertNotNull(channelService.getChannelReferenceCatalogRevision(channel, next).getReferenceCatalogRevision());

		// An unknown instance name gives an empty settings map.
		assertTrue(channelService.getChannelSettings(channel, "no-such-instance").isEmpty());
		assertNotNull(channelService.getChannelRevision(channel, start, true));
		// Only checks that clearing the cache for this channel and date runs without throwing.
		channelService.clearCache(false, channel, start);
	}

	@Test
	public void aStartedRevisionIsCurrentAndDatesBeforeItResolveToNone() {
		Channel channel = newChannel(actAsRoot(), Long.toString(System.nanoTime(), 36), "USD", "EUR");
		Revision first = channelService.getFutureRevision(channel);
		Date yesterday = new Date(System.currentTimeMillis() - DAY);
		// Dating with yesterday puts the planned revision's start in the past.
		Revision next = channelService.setRevisionDate(yesterday, channel);

		// A revision that has started is both current and the one for today.
		assertEquals(first.getId(), channelService.getCurrentRevision(channel).getId());
		assertEquals(first.getId(), channelService.getRevisionForTheDateGiven(new Date(), channel).getId());
		assertEquals(next.getId(), channelService.getFutureRevision(channel).getId());
		// Before the first revision's start there is no revision, so the lookup returns null.
		assertNull(channelService.getRevisionForTheDateGiven(new Date(yesterday.getTime() - DAY), channel));
	}

	@Test
	public void redatingAPlannedRevisionMovesItAndMakesNoNewOne() {
		Channel channel = newChannel(actAsRoot(), Long.toString(System.nanoTime(), 36), "USD", "EUR");
		Revision planned = channelService.getFutureRevision(channel);
		// This first dating adds a second, undated revision to the catalog.
		channelService.setRevisionDate(new Date(System.currentTimeMillis() + 2 * DAY), channel);
		Date sooner = new Date(System.currentTimeMillis() + DAY);

		// The future revision is now dated, so a second call moves its date instead of creating a
		// revision.
		Revision moved = channelService.setRevisionDate(sooner, channel);

		assertEquals(planned.getId(), moved.getId());
		// The stored start must lie within 1000 ms of sooner.
		assertTrue(Math.abs(sooner.getTime() - channelService.getFutureRevision(channel).getStartDate().getTime()) < 1000);
		// Two revisions in all: the original and the one created at the first dating.
		assertEquals(Integer.valueOf(2), new JdbcTemplate(dataSource).queryForObject(
				"select count(*) from revisions where catalog_id = ?", Integer.class, channel.getCatalog().getId()));
	}
}
