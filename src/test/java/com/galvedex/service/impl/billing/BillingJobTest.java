package com.galvedex.service.impl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvedex.PortalTest;
import com.galvedex.billing.job.service.AccountBillingProcess;
import com.galvedex.billing.job.service.impl.BillingRunJobTest;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.utils.pdf.PdfGenerator;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.sql.DataSource;

import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * J11: a tenant's posted statement and its close-out invoice read back through the billing
 * service, the statement as HTML and as PDF, and a service credit added and cancelled.
 */
public class BillingJobTest extends PortalTest {

	@Autowired
	private BillingAdminService billingAdminService;

	@Autowired
	private AccountBillingProcess accountBillingProcess;

	@Autowired
	private TenantService tenantService;

	@Autowired
	private PdfGenerator pdfGenerator;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Before
	public void enablePaymentGateway() throws Exception {
		actAsRoot();
		BillingRunJobTest.enableGateway(connectorManagementService, connectorConfigurationManager);
	}

	@Test
	public void statementInvoiceHtmlPdfAndCreditCancelled() throws Exception {
		final Tenant created = BillingRunJobTest.newTenant(dataSource, tenantService, billingAdminService);
		BillingRunJobTest.periodEndedWithUsage(dataSource, created, 10, "7.25");
		accountBillingProcess.processAccountStatements(created.getUuid());
		// as the portal's pages read it: in one session
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				try {
					readAndCredit(tenantService.get(created.getUuid()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private void readAndCredit(Tenant tenant) throws Exception {

		List<AccountStatement> posted = billingAdminService.getAccountStatements(tenant, AccountStatement.State.POSTED,
				null, null, null, null, null);
		assertEquals(1, posted.size());
		Set<Invoice> invoices = billingAdminService.getInvoices(tenant, posted.get(0).getUuid(),
				Collections.singletonMap("type", "CloseOut"));
		assertEquals(1, invoices.size());
		Invoice invoice = invoices.iterator().next();
		assertEquals(0, new BigDecimal("7.25").compareTo(invoice.getAmount()));

		String html = billingAdminService.getInvoiceAsHTMLString(posted.get(0), tenant.getOwner());
		assertTrue(html, html.contains("Invoice " + invoice.getInvoiceHandle() + ": 7.25"));
		byte[] pdf = ((ByteArrayOutputStream) pdfGenerator.generatePdfFromHtml(new ByteArrayInputStream(html
				.getBytes("UTF-8")))).toByteArray();
		assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));

		SalesLedgerRecord credit = billingAdminService.addPaymentOrCredit(tenant, new BigDecimal("2.00"),
				SalesLedgerRecord.Type.SERVICE_CREDIT, "goodwill", null);
		SalesLedgerRecord reversal = billingAdminService.cancelCredit(tenant, credit, null);
		assertEquals(0, new BigDecimal("2.00").compareTo(reversal.getTransactionAmount()));
		assertEquals(reversal, credit.getCancellationReferenceId());
	}
}
