package com.galvedex.config;

import java.io.IOException;
import java.net.InetAddress;

import org.apache.log4j.Logger;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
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

	public void start() throws LDAPException, IOException, LDIFException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.addAdditionalBindCredentials(managerDn, managerPassword);
		// J1: no schema checks, as the code's directory: user entries carry "email" (not in the standard
		// schema), and their update rewrites the object classes without "top"
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default",
				InetAddress.getLoopbackAddress(), port, null));
		server = new InMemoryDirectoryServer(config);
		server.add(new Entry(baseDn, new com.unboundid.ldap.sdk.Attribute("objectClass", "top", "domain"),
				new com.unboundid.ldap.sdk.Attribute("dc", baseDn.substring(3, baseDn.indexOf(',')))));
		// J1: the entries the reference rows stand for (the default channel, the system tenant and its users)
		if (entries != null) {
			LDIFReader reader = new LDIFReader(entries.getInputStream());
			for (Entry entry = reader.readEntry(); entry != null; entry = reader.readEntry()) {
				server.add(entry);
			}
			reader.close();
		}
		server.startListening();
		logger.info("Directory server listening on 127.0.0.1:" + port + " with base " + baseDn);
	}

	public void stop() {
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
