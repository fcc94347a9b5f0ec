package com.pelvaro.cpbm.billing.export.stream.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galvedex.model.BillingGroup;
import com.galvedex.model.Catalog;
import com.galvedex.model.Channel;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerCreditRecord;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.persistence.AccountTypeDAO;
import com.galvedex.persistence.BillingGroupDAO;
import com.galvedex.persistence.ChannelDAO;
import com.galvedex.persistence.CurrencyValueDAO;
import com.galvedex.persistence.TenantDAO;
import com.galvedex.persistence.UserDAO;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.ConfigurationService;
import com.galvedex.service.impl.TenantTestBase;
import com.galvedex.utils.DateUtils;
import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.service.StreamExportService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The four daily billing export streams, run from the start's context as the batch scheduler
 * runs them, write yesterday's statements, invoices, payments and payment failures and send them to
 * an FTP and an SFTP server on loopback, for a tenant registered on the default channel; then the rows a
 * stream selects, and an unreachable server.
 */
public class BillingExportJobTest extends TenantTestBase {

	private static final int FTP_PORT = 11021, SFTP_PORT = 11022, DEAD_PORT = 11029;

	private static File base, ftpRoot, sftpRoot;

	private static FtpServer ftpServer;

	private static SshServer sftpServer;

	@Autowired
	private StreamExportService streamExportService;

	@Autowired
	private List<Stream> streams;

	@Autowired
	private ConfigurationService configurationService;

	@Autowired
	private Configuration configuration;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Autowired
	private BillingGroupDAO billingGroupDAO;

	@Autowired
	private ChannelDAO channelDAO;

	@Autowired
	private TenantDAO tenantDAO;

	@Autowired
	private UserDAO userDAO;

	@Autowired
	private AccountTypeDAO accountTypeDAO;

	@Autowired
	private CurrencyValueDAO currencyValueDAO;

	@Autowired
	private AccountStatementDAO accountStatementDAO;

	@Autowired
	private PaymentTransactionDAO paymentTransactionDAO;

	@BeforeClass
	public static void startServers() throws Exception {
		base = Files.createTempDirectory("j12").toFile();
		ftpRoot = new File(base, "ftp");
		sftpRoot = new File(base, "sftp");
		File sshDir = new File(base, "ssh");
		ftpRoot.mkdir();
		sftpRoot.mkdir();
		sshDir.mkdir();

		FtpServerFactory ftpFactory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(FTP_PORT);
		ftpFactory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("export");
		user.setPassword("secret");
		user.setHomeDirectory(ftpRoot.getAbsolutePath());
		user.setAuthorities(Collections.singletonList(new WritePermission()));
		ftpFactory.getUserManager().save(user);
		ftpServer = ftpFactory.createServer();
		ftpServer.start();

		sftpServer = SshServer.setUpDefaultServer();
		sftpServer.setHost("127.0.0.1");
		sftpServer.setPort(SFTP_PORT);
		SimpleGeneratorHostKeyProvider hostKey = new SimpleGeneratorHostKeyProvider(new File(sshDir, "host.key").toPath());
		hostKey.setAlgorithm("EC");
		sftpServer.setKeyPairProvider(hostKey);
		sftpServer.setPasswordAuthenticator((name, password, session) -> "export".equals(name) && "secret".equals(password));
		sftpServer.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sftpServer.setFileSystemFactory(new VirtualFileSystemFactory(sftpRoot.toPath()));
		sftpServer.start();
		// the portal knows the SFTP server's host key, as commons-vfs looks it up (known_hosts)
		KeyPair key = hostKey.loadKeys(null).iterator().next();
		FileUtils.writeStringToFile(new File(sshDir, "known_hosts"),
				"[127.0.0.1]:" + SFTP_PORT + " " + PublicKeyEntry.toString(key.getPublic()) + "\n", StandardCharsets.UTF_8);
		System.setProperty("vfs.sftp.sshdir", sshDir.getAbsolutePath());
	}

	@AfterClass
	public static void stopServers() throws Exception {
		ftpServer.stop();
		sftpServer.stop();
		System.clearProperty("vfs.sftp.sshdir");
		FileUtils.deleteQuietly(base);
	}

	/** The export URL setting, as an administrator sets it. */
	private void exportTo(String url) {
		configurationService.update(configurationService.locateConfigurationByName(
				Configuration.Names.com_pelvaro_cpbm_portal_billing_export_URL).getId(), url);
	}

	/** Runs a stream as the batch scheduler does: its configuration, then page after page. */
	private void export(String streamName, String url) {
		exportTo(url);
		try {
			for (Stream stream : streams) {
				if (stream.getStreamName().equals(streamName)) {
					StreamConfigurationInstance instance = streamExportService.getStreamConfiguration(streamName);
					stream.initialize(instance);
					while (!instance.isComplete()) {
						streamExportService.process(stream.getData(instance), instance);
					}
				}
			}
		} finally {
			exportTo("");
		}
	}

	/** The content of the file that arrived in the directory and names the given uuid, or null. */
	private static String arrived(File directory, String prefix, String uuid) throws Exception {
		for (File file : directory.listFiles()) {
			String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
			if (file.getName().startsWith(prefix) && content.contains(uuid)) {
				return content;
			}
		}
		return null;
	}

	/** A tenant of its own channel and billing group, as the billing run leaves it. */
	private Tenant tenant(String run) {
		BillingGroup group = new BillingGroup();
		group.setName("Group " + run);
		billingGroupDAO.save(group);
		Channel channel = new Channel();
		channel.setName("Export " + run);
		channel.setCode("export" + run);
		channel.setBillingGroup(group);
		Catalog catalog = new Catalog();
		catalog.setCode("export" + run);
		catalog.setChannel(channel);
		channel.setCatalog(catalog);
		channelDAO.save(channel);
		Tenant tenant = new Tenant();
		tenant.setUuid(UUID.randomUUID().toString());
		tenant.setName("Export " + run);
		tenant.setAccountId("X" + run);
		tenant.setState(Tenant.State.ACTIVE);
		tenant.setAccountType(accountTypeDAO.find(2L));
		tenant.setCurrency(currencyValueDAO.find(1L));
		tenant.setSourceChannel(channel);
		tenant.setOwner(userDAO.find(1L));
		tenantDAO.save(tenant);
		return tenant;
	}

	private AccountStatement statement(Tenant tenant, AccountStatement.State state, Date postedAt) {
		AccountStatement statement = new AccountStatement(tenant, org.apache.commons.lang.time.DateUtils.addDays(postedAt, -30), postedAt);
		statement.setState(state);
		statement.setPostedAt(postedAt);
		accountStatementDAO.save(statement);
		return statement;
	}

	private PaymentTransaction payment(Tenant tenant, PaymentTransaction.State state, Date createdAt) {
		PaymentTransaction payment = new PaymentTransaction();
		payment.setTenant(tenant);
		payment.setType(PaymentTransaction.Type.CHARGE);
		payment.setState(state);
		payment.setAmount(new BigDecimal("25.00"));
		payment.setCreatedAt(createdAt);
		paymentTransactionDAO.save(payment);
		return payment;
	}

	@Test
	public void exportsTheDaysBillingToFtpAndSftp() throws Exception {
		String run = Long.toString(System.nanoTime());
		Date yesterday = DateUtils.minusOneDay(new Date());
		actAsRoot();
		long registered = register("Export " + run).getId();
		String[] uuids = new TransactionTemplate(transactionManager).execute(status -> {
			Tenant tenant = tenantDAO.find(registered);
			AccountStatement statement = statement(tenant, AccountStatement.State.POSTED, yesterday);
			Invoice invoice = new Invoice(tenant, tenant.getOwner(), statement, statement.getBillingPeriodStartDate(),
					yesterday, Invoice.Type.Subscription, "INV" + run);
			invoice.setState(Invoice.InvoiceState.Posted);
			invoice.setPostedAt(yesterday);
			invoice.setAmount(new BigDecimal("40.00"));
			statement.addInvoice(invoice);
			PaymentTransaction failed = payment(tenant, PaymentTransaction.State.ERRORED, yesterday);
			SalesLedgerCreditRecord credit = new SalesLedgerCreditRecord(new BigDecimal("15.00"), statement,
					SalesLedgerRecord.Type.MANUAL, "paid " + run, null);
			credit.setCreatedAt(yesterday);
			return new String[] { statement.getUuid(), invoice.getUuid(), credit.getUuid(), failed.getUuid() };
		});

		String ftp = "ftp://export:secret@127.0.0.1:" + FTP_PORT + "/", sftp = "sftp://export:secret@127.0.0.1:" + SFTP_PORT + "/";
		export("DailyAccountStatementStream", ftp);
		export("DailyInvoiceStream", ftp);
		export("DailyPaymentAndCreditStream", sftp);
		export("DailyPaymentFailureStream", sftp);

		String statements = arrived(ftpRoot, "account_statements_", uuids[0]);
		assertNotNull(statements);
		assertTrue(statements.contains("<AccountStatements>") && statements.contains("<State>POSTED</State>"));
		assertTrue(statements.contains("<Channel>Default</Channel><BillingGroup>Default</BillingGroup>"));
		assertTrue(statements.contains("<Invoice>") && statements.contains(uuids[1]));
		String invoices = arrived(ftpRoot, "invoices_", uuids[1]);
		assertTrue(invoices.contains("<Invoices>") && invoices.contains("<FinalAmount>40.0</FinalAmount>"));
		String payments = arrived(sftpRoot, "payments_", uuids[2]);
		assertTrue(payments.contains("<Payments>") && payments.contains("<TransactionAmount>15.0</TransactionAmount>"));
		assertTrue(payments.contains("<memo>paid " + run + "</memo>") && payments.contains(uuids[0]));
		String failures = arrived(sftpRoot, "payment_failures_", uuids[3]);
		assertTrue(failures.contains("<PaymentFailures>") && failures.contains("<type>CHARGE</type>"));
	}

	@Test
	public void selectsOnlyYesterdaysPostedStatementsAndFailedPayments() throws Exception {
		String run = Long.toString(System.nanoTime());
		Date yesterday = DateUtils.minusOneDay(new Date()), today = new Date();
		// in: posted yesterday, failed yesterday; out: posted today, provisional, completed, failed today
		String[] uuids = new TransactionTemplate(transactionManager).execute(status -> {
			Tenant tenant = tenant(run);
			return new String[] { statement(tenant, AccountStatement.State.POSTED, yesterday).getUuid(),
					statement(tenant, AccountStatement.State.POSTED, today).getUuid(),
					statement(tenant, AccountStatement.State.PROVISIONAL, yesterday).getUuid(),
					payment(tenant, PaymentTransaction.State.ERRORED, yesterday).getUuid(),
					payment(tenant, PaymentTransaction.State.COMPLETED, yesterday).getUuid(),
					payment(tenant, PaymentTransaction.State.ERRORED, today).getUuid() };
		});

		String ftp = "ftp://export:secret@127.0.0.1:" + FTP_PORT + "/";
		export("DailyAccountStatementStream", ftp);
		export("DailyPaymentFailureStream", ftp);

		String statements = arrived(ftpRoot, "account_statements_", uuids[0]);
		assertFalse(statements.contains(uuids[1]) || statements.contains(uuids[2]));
		String failures = arrived(ftpRoot, "payment_failures_", uuids[3]);
		assertFalse(failures.contains(uuids[4]) || failures.contains(uuids[5]));
	}

	@Test
	public void keepsTheFileWhenTheServerCannotBeReached() throws Exception {
		String run = Long.toString(System.nanoTime());
		String failed = new TransactionTemplate(transactionManager).execute(
				status -> payment(tenant(run), PaymentTransaction.State.ERRORED, DateUtils.minusOneDay(new Date())).getUuid());

		export("DailyPaymentFailureStream", "ftp://export:secret@127.0.0.1:" + DEAD_PORT + "/");

		assertEquals(null, arrived(ftpRoot, "payment_failures_", failed));
		File kept = new File(configuration.getValue(Configuration.Names.com_pelvaro_cpbm_portal_billing_export_directory),
				"DailyPaymentFailureStream/target/export" + run);
		assertNotNull(arrived(kept, "payment_failures_", failed));
	}
}
