/*
 * Starts an embedded Apache FtpServer on a free loopback port, with one user whose home is a
 * temporary folder. It stores a mediation config set in the database and hands that set to the
 * transfer service. A two-line usage file is then sent through init, preProcess and transfer. The
 * uploaded copy is read back from the server's home with the record reader factory, each line
 * parsed as a fixed-width UsageLine. A second test stores a set whose protocol is "http" and
 * expects init to return false.
 */
package com.galvedex.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.file.io.AbstractRecord;
import com.galvedex.file.io.AbstractRecordFactory;
import com.galvedex.file.io.DefaultRecordReaderFacotry;
import com.galvedex.file.io.RecordReader;
import com.galvedex.internal.service.UsageService;
import com.galvedex.internal.service.UsageTransferService;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A usage file is sent by FTP to the location a set of mediation settings names, and read
 * back there with the fixed-width record readers; a set naming no supported protocol is refused.
 */
public class UsageFilesJobTest extends PortalTest {

	/** A usage line: account in columns 0-7, units from column 8. */
	public static class UsageLine extends AbstractRecord {
		/**
		 * The first eight characters are the account; trim drops padding, so "ACC00001 48" gives
		 * "ACC00001".
		 */
		String account() {
			return new String(read(0, 8)).trim();
		}

		/**
		 * The rest of the record from column 8 is the units; for "ACC00001 48", length 11, read(8,
		 * 3) is " 48", trimmed to "48".
		 */
		String units() {
			return new String(read(8, getLength() - 8)).trim();
		}
	}

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Autowired
	private UsageTransferService usageTransferService;
	@Autowired
	private UsageService usageService;
	@Autowired
	private DataSource dataSource;

	/**
	 * Arguments come in name/value pairs, one row per pair, all under a set id taken from nanoTime
	 * so that sets from different tests stay apart; an odd count makes the last namesAndValues[i +
	 * 1] go past the array.
	 */
	private long configSet(String... namesAndValues) {
		long set = System.nanoTime();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			new JdbcTemplate(dataSource).update("INSERT INTO mediation_configurations (property_name, property_value, "
					+ "config_set) VALUES (?,?,?)", namesAndValues[i], namesAndValues[i + 1], set);
		}
		return set;
	}

	@Test
	public void usageFileSentByFtpAndReadAsRecords() throws Exception {
		File home = folder.newFolder("ftp");
		new File(home, "usage").mkdir();
		int port;
		// Binding port 0 lets the OS pick a free port; the socket is closed so the FTP listener
		// can bind the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		// The user manager is backed by an empty properties file in the temporary folder, and
		// saving the user writes it there.
		users.setFile(folder.newFile("users.properties"));
		factory.setUserManager(users.createUserManager());
		BaseUser user = new BaseUser();
		user.setName("mediation");
		user.setPassword("secret");
		user.setHomeDirectory(home.getAbsolutePath());
		// The upload is a write, so the user needs WritePermission on its home.
		user.setAuthorities(Collections.<Authority> singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			File file = folder.newFile("usage-" + System.nanoTime() + ".txt");
			Files.write(file.toPath(), Arrays.asList("ACC00001 48", "ACC00002 7.5"), StandardCharsets.UTF_8);
			long set = configSet("transfer_protocol", "FTP", "transfer_location_host", "127.0.0.1:" + port,
					"transfer_location_path", "usage", "transfer_protocol_username", "mediation",
					"transfer_protocol_password", "secret");
			// The service returns configurations keyed by config set, so get(set) picks the rows
			// just inserted.
			usageTransferService.setMediationConfiguration(usageService.getAllMediationConfigurationsByConfigSets()
					.get(set));
			// init must succeed before preProcess and transfer are called, in that order.
			assertTrue(usageTransferService.init());
			usageTransferService.preProcess();
			usageTransferService.transfer(Collections.singletonList(file));

			DefaultRecordReaderFacotry<UsageLine> readers = new DefaultRecordReaderFacotry<UsageLine>();
			readers.setCharSet("UTF-8");
			// The factory makes a fresh UsageLine for each record the reader returns.
			readers.setRecordFactory(new AbstractRecordFactory<UsageLine>() {
				private static final long serialVersionUID = 1L;

				@Override
				public UsageLine newInstace() {
					return new UsageLine();
				}
			});
			// The transferred file is expected under home/usage with its original name.
			RecordReader<UsageLine> reader = readers.getRecordReader(new File(new File(home, "usage"), file.getName()));
			UsageLine first = reader.next();
			assertEquals("ACC00001", first.account());
			assertEquals("48", first.units());
			assertEquals("7.5", reader.next().units());
			// The file has exactly two lines, so no third record may be read.
			assertFalse(reader.hasNext());
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void configurationWithoutSupportedProtocolIsRefused() {
		// "http" is not a protocol the service accepts, so init returns false.
		long set = configSet("transfer_protocol", "http", "transfer_location_host", "127.0.0.1",
				"transfer_location_path", "usage", "transfer_protocol_username", "mediation");
		usageTransferService.setMediationConfiguration(usageService.getAllMediationConfigurationsByConfigSets().get(set));
		assertFalse(usageTransferService.init());
	}
}
