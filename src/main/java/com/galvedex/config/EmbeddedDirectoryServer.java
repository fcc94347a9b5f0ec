package com.galvedex.config;

import java.io.IOException;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import com.unboundid.ldap.listener.Base64PasswordEncoderOutputFormatter;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.SaltedMessageDigestInMemoryPasswordEncoder;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFException;
import com.unboundid.ldif.LDIFReader;

import org.springframework.core.io.Resource;

/**
 * The directory the start runs: UnboundID's in-memory LDAP server on a loopback port, holding the
 * base entry under which the LDAP DAOs write tenants, users and channels.
 */
public class EmbeddedDirectoryServer {

	private static Logger logger = Logger.getLogger(EmbeddedDirectoryServer.class);

	private int port;
	private String baseDn;
	private String managerDn;
	private String managerPassword;
	private InMemoryDirectoryServer server;
	private Resource entries;

	public void start() throws LDAPException, NoSuchAlgorithmException, IOException, LDIFException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		// The manager's bind is held in the config, not as an entry in the tree.
		config.addAdditionalBindCredentials(managerDn, managerPassword);
		// binds are checked against the users' passwords as the portal stores them: {SSHA}, digest then 8 salt bytes
		config.setPasswordEncoders(null, new SaltedMessageDigestInMemoryPasswordEncoder("{SSHA}",
				Base64PasswordEncoderOutputFormatter.getInstance(), MessageDigest.getInstance("SHA-1"), 8, true, true));
		// no schema is checked: the users' entries are taken as UserDAOImpl writes them (an e-mail attribute, object
		// classes without top on update), as the directories the portal was written for take them
		config.setSchema(null);
		// Bound to the loopback address, so only local clients can connect; the null socket
		// factory means plain LDAP.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getLoopbackAddress(), port, null));
		server = new InMemoryDirectoryServer(config);
		// The dc value is cut from the first RDN: "dc=example,dc=com" gives "example". So baseDn
		// must start with a three-character "dc=" and contain a comma.
		server.add(new Entry(baseDn, new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "domain"),
				new com.unboundid.ldap.sdk.Attribute("dc", baseDn.substring(3, baseDn.indexOf(',')))));
		// the entries the reference rows stand for (the default channel, the system tenant and its users)
		if (entries != null) {
			LDIFReader reader = new LDIFReader(entries.getInputStream());
			// Entries are added in file order, so a parent must come before its children; a
			// duplicate or orphan entry makes add throw.
			for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
				server.add(entry);
			}
			reader.close();
		}
		// The server listens only after every entry is loaded, so clients never see a partial
		// tree.
		server.startListening();
		logger.info("Directory server listening on 127.0.0.1:" + port + " with base " + baseDn);
	}

	public void stop() {
		// true also closes open client connections.
		server.shutDown(true);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setBaseDn(String baseDn) {
		this.baseDn = baseDn;
	}

	public void setManagerDn(String managerDn) {
		this.managerDn = managerDn;
	}

	public void setManagerPassword(String managerPassword) {
		this.managerPassword = managerPassword;
	}

	public void setEntries(Resource entries) {
		this.entries = entries;
	}
}
