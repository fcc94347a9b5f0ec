package com.galvedex;

import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.User;
import com.galvedex.service.ChannelService;
import com.galvedex.service.CurrencyValueService;
import com.galvedex.service.UserService;
import com.icegreen.greenmail.util.GreenMail;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Base of the tests that run a job through the program's own wiring: the start's Spring context,
 * against MariaDB as .ci/mariadb prepares it. The context is loaded once for all tests.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:portal-context.xml")
public abstract class PortalTest {

	@Autowired
	protected UserService userService;

	@Autowired
	protected GreenMail mailServer;

	@Autowired
	private ChannelService channels;

	@Autowired
	private CurrencyValueService currencies;

	/**
	 * Acts as the given user, as the portal's pages do for the one logged in.
	 */
	protected User actAs(User user) {
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities()));
		return user;
	}

	/**
	 * Acts as the system's root user.
	 */
	protected User actAsRoot() {
		return actAs(userService.getSystemUser(UserService.Handle.ROOT));
	}

	/** A new channel with its own catalog, created by the user, in the currencies with the given codes. */
	protected Channel newChannel(User creator, String suffix, String... currencyCodes) {
		Catalog catalog = new Catalog();
		catalog.setCode("cat" + suffix);
		catalog.setCreatedBy(creator);
		Channel channel = new Channel();
		channel.setName("channel" + suffix);
		channel.setCode("ch" + suffix);
		channel.setCatalog(catalog);
		catalog.setChannel(channel);
		List<CurrencyValue> values = new ArrayList<CurrencyValue>();
		for (String code : currencyCodes) {
			values.add(currencies.locateBYCurrencyCode(code));
		}
		return channels.createChannel(channel, values);
	}

	/** The mail with the subject that the SMTP server received for the address, waiting up to ten seconds. */
	protected MimeMessage mailTo(String address, String subject) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (MimeMessage mail : mailServer.getReceivedMessages()) {
				if (mail.getAllRecipients()[0].toString().equals(address) && subject.equals(mail.getSubject())) {
					return mail;
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no mail \"" + subject + "\" to " + address);
	}

	@After
	public void forgetUser() {
		SecurityContextHolder.clearContext();
	}
}
