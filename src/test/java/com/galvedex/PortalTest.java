package com.galvedex;

import com.galvedex.model.User;
import com.galvedex.service.UserService;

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

	@After
	public void forgetUser() {
		SecurityContextHolder.clearContext();
	}
}
