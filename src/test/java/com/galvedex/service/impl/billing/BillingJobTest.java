/*
 * Before each test it enables the payment gateway as root, using BillingRunJobTest's helper. The
 * tests build tenants and closed billing periods with the same class's helpers, then run
 * processAccountStatements. They check posted statements, the close-out invoice, the invoice as
 * HTML, as generated PDF and as a mailed PDF, and a service credit and its cancellation. They also
 * cover payments: approved, declined, cancelled twice, and partial settlement. Other tests cover
 * clearing taxes on reset, how card numbers are stored, a close-out invoice for an open period,
 * rounding by currency, and filling a PDF form. Results are read back from the service or straight
 * from the tables with JdbcTemplate.
 */
package com.galvedex.service.impl.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galvedex.PortalTest;
import com.galvedex.billing.job.service.AccountBillingProcess;
import com.galvedex.billing.job.service.impl.BillingRunJobTest;
import com.galvedex.config.BillingPostProcessor;
import com.galvedex.model.CreditCard;
import com.galvedex.model.CurrencyValue;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingAdminService;
import com.galvedex.service.exceptions.BillingAdminServiceException;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.service.impl.UsersJobTest;
import com.galvedex.stubs.payment.StandInPaymentGateway;
import com.galvedex.utils.DateUtils;
import com.galvedex.utils.pdf.PdfFormFiller;
import com.galvedex.utils.pdf.PdfGenerator;
import com.pelvaro.cpbm.platform.admin.service.ConnectorConfigurationManager;
import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.bootstrap.service.CustomizationResourceService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;
import javax.sql.DataSource;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDTextbox;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * A tenant's posted statement and its close-out invoice read back through the billing
 * service, the statement as HTML and as PDF (mailed to the owner), and a service credit added and
 * cancelled; a payment added and cancelled, billing info, the close-out invoice of the period in
 * progress and a PDF form.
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
	private PdfFormFiller pdfFormFiller;

	@Autowired
	private BillingPostProcessor billingPostProcessor;

	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ConnectorConfigurationManager connectorConfigurationManager;

	@Autowired
	private DataSource dataSource;

	@Autowired
	private CustomizationResourceService customizationResourceService;

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Before
	public void enablePaymentGateway() throws Exception {
		// Root rights are needed to change connector configuration before the gateway is enabled.
		actAsRoot();
		BillingRunJobTest.enableGateway(connectorManagementService, connectorConfigurationManager);
	}

	@Test
	public void statementInvoiceHtmlPdfAndCreditCancelled() throws Exception {
		// The later checks expect a close-out invoice of 7.25, the amount given for the ended
		// period.
		final Tenant created = BillingRunJobTest.newTenant(dataSource, tenantService, billingAdminService);
		BillingRunJobTest.periodEndedWithUsage(dataSource, created, 10, "7.25");
		// Processing runs only once the topic subscriber is set, since the invoice mail checked
		// next is sent from that processing.
		UsersJobTest.topicSubscriber(customizationResourceService);
		accountBillingProcess.processAccountStatements(created.getUuid());
		// the posted statement's invoice is mailed to the owner as a PDF
		BodyPart pdf = ((MimeMultipart) mailTo(created.getAccountId() + "@example.com", "Your invoice").getContent())
				.getBodyPart(1);
		// Body part 1 is taken as the attachment; its file name must end in ".pdf".
		assertTrue(pdf.getFileName().endsWith(".pdf"));
		// A PDF starts with the four ASCII bytes "%PDF", so this checks the attachment's content,
		// not just its name.
		assertEquals("%PDF", new String(IOUtils.toByteArray(pdf.getInputStream()), 0, 4, "US-ASCII"));
		// as the portal's pages read it: in one session
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				try {
					// The tenant is re-read by UUID inside the transaction, so the reads below
					// work on the tenant of this session.
					readAndCredit(tenantService.get(created.getUuid()));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
	}

	private void readAndCredit(Tenant tenant) throws Exception {

		// After one processed period there is exactly one POSTED statement.
		List<AccountStatement> posted = billingAdminService.getAccountStatements(tenant, AccountStatement.State.POSTED,
				null, null, null, null, null);
		assertEquals(1, posted.size());
		// The filter map keeps only invoices of type CloseOut on that statement.
		Set<Invoice> invoices = billingAdminService.getInvoices(tenant, posted.get(0).getUuid(),
				Collections.singletonMap("type", "CloseOut"));
		assertEquals(1, invoices.size());
		Invoice invoice = invoices.iterator().next();
		// compareTo ignores scale, so 7.25 and 7.250 both pass.
		assertEquals(0, new BigDecimal("7.25").compareTo(invoice.getAmount()));

		String html = billingAdminService.getInvoiceAsHTMLString(posted.get(0), tenant.getOwner());
		// The HTML is the assertion message, so a failure shows the whole page; the text must read
		// "Invoice <handle>: 7.25".
		assertTrue(html, html.contains("Invoice " + invoice.getInvoiceHandle() + ": 7.25"));
		// The generator's result is cast to ByteArrayOutputStream to get its bytes; its first four
		// must be "%PDF".
		byte[] pdf = ((ByteArrayOutputStream) pdfGenerator.generatePdfFromHtml(new ByteArrayInputStream(html
				.getBytes("UTF-8")))).toByteArray();
		assertEquals("%PDF", new String(pdf, 0, 4, "US-ASCII"));

		// A 2.00 service credit is added and cancelled; the reversal carries the same 2.00, and
		// the credit points to the reversal as its cancellation reference.
		SalesLedgerRecord credit = billingAdminService.addPaymentOrCredit(tenant, new BigDecimal("2.00"),
				SalesLedgerRecord.Type.SERVICE_CREDIT, "goodwill", null);
		SalesLedgerRecord reversal = billingAdminService.cancelCredit(tenant, credit, null);
		assertEquals(0, new BigDecimal("2.00").compareTo(reversal.getTransactionAmount()));
		assertEquals(reversal, credit.getCancellationReferenceId());
	}

	private Tenant newTenant() throws Exception {
		return BillingRunJobTest.newTenant(dataSource, tenantService, billingAdminService);
	}

	/**
	 * Adds a MANUAL payment whose reference text holds the account id; when the gateway declines,
	 * the result is null, as declinedPaymentIsNotCredited shows.
	 */
	private SalesLedgerRecord pay(Tenant tenant, String amount) {
		return billingAdminService.addPaymentOrCredit(tenant, new BigDecimal(amount), SalesLedgerRecord.Type.MANUAL,
				"check " + tenant.getAccountId(), null);
	}

	@Test
	public void paymentAddedAndCancelled() throws Exception {
		Tenant tenant = newTenant();
		// With approve(tenant, true) the payment's transaction ends COMPLETED; without it, a
		// payment returns null.
		StandInPaymentGateway.approve(tenant, true);
		SalesLedgerRecord payment = pay(tenant, "5.00");
		assertEquals(PaymentTransaction.State.COMPLETED, payment.getPaymentTransaction().getState());

		SalesLedgerRecord reversal = billingAdminService.cancelPayment(tenant, payment.getUuid());
		assertEquals(0, new BigDecimal("5.00").compareTo(reversal.getTransactionAmount()));
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// The cancelled payment's row points to the reversal through cancellation_ref_id.
		assertEquals(reversal.getId(), db.queryForObject("SELECT cancellation_ref_id FROM salesledgerrecords WHERE uuid = ?",
				Long.class, payment.getUuid()));
		// CONCAT joins type and state, so one query checks that the reversal's transaction is a
		// CHARGE_BACK in state COMPLETED.
		assertEquals("CHARGE_BACK COMPLETED", db.queryForObject("SELECT CONCAT(t.type, ' ', t.state) FROM "
				+ "payment_transactions t JOIN salesledgerrecords r ON r.payment_transaction_id = t.id WHERE r.id = ?",
				String.class, reversal.getId()));
		// A 5.00 payment and its 5.00 reversal net to zero on the provisional statement.
		assertEquals(0, BigDecimal.ZERO.compareTo(db.queryForObject("SELECT final_charges FROM account_statements "
				+ "WHERE tenant_id = ? AND state = 'PROVISIONAL'", BigDecimal.class, tenant.getId())));
	}

	/** A payment short of the posted statement's due amount settles part; the rest settles it. */
	@Test
	public void paymentsSettleThePostedStatement() throws Exception {
		// The posted statement is due 6.00: paying 4.00 leaves 2.00 and not settled, and paying
		// the other 2.00 leaves 0.00 and settled.
		Tenant tenant = newTenant();
		BillingRunJobTest.periodEndedWithUsage(dataSource, tenant, 10, "6.00");
		accountBillingProcess.processAccountStatements(tenant.getUuid());
		StandInPaymentGateway.approve(tenant, true);
		pay(tenant, "4.00");
		assertSettled(tenant, false, "2.00");
		pay(tenant, "2.00");
		assertSettled(tenant, true, "0.00");
	}

	/** The posted statement's settled flag and amount to be settled, and its close-out invoice's amount due. */
	private void assertSettled(Tenant tenant, boolean settled, String due) {
		// "s.settled = 1" makes the database return a number, which may be of different Number
		// types, so it is read as Number and compared as a long with 1 or 0.
		Map<String, Object> row = new JdbcTemplate(dataSource).queryForMap("SELECT s.settled = 1 AS settled, "
				+ "s.amount_to_be_settled, i.amount_due FROM account_statements s JOIN invoices i ON "
				+ "i.account_statement_id = s.id WHERE s.tenant_id = ? AND s.state = 'POSTED' AND i.type = 'CloseOut'",
				tenant.getId());
		assertEquals(row.toString(), settled ? 1L : 0L, ((Number) row.get("settled")).longValue());
		// The statement's amount to be settled and the close-out invoice's amount due must both
		// equal the expected rest.
		assertEquals(row.toString(), 0, new BigDecimal(due).compareTo((BigDecimal) row.get("amount_to_be_settled")));
		assertEquals(row.toString(), 0, new BigDecimal(due).compareTo((BigDecimal) row.get("amount_due")));
	}

	/** Resetting the provisional statement clears its taxes with its other totals; no subscription adds any back. */
	@Test
	public void resetStatementClearsTheTaxes() throws Exception {
		final Tenant tenant = newTenant();
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// Taxes of 0.65 are written straight into the provisional statement so the reset has
		// something to clear.
		db.update("UPDATE account_statements SET taxes = 0.65 WHERE tenant_id = ? AND state = 'PROVISIONAL'",
				tenant.getId());

		// as the portal's pages call it: in one session
		new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
			@Override
			protected void doInTransactionWithoutResult(TransactionStatus status) {
				// The tenant is re-read inside the transaction before resetStatement is called on
				// it.
				billingAdminService.resetStatement(tenantService.get(tenant.getUuid()));
			}
		});

		BigDecimal taxes = db.queryForObject("SELECT taxes FROM account_statements WHERE tenant_id = ? AND "
				+ "state = 'PROVISIONAL'", BigDecimal.class, tenant.getId());
		// The message shows the actual taxes if they are not zero.
		assertEquals("taxes " + taxes, 0, BigDecimal.ZERO.compareTo(taxes));
	}

	@Test
	public void declinedPaymentIsNotCredited() throws Exception {
		Tenant tenant = newTenant();
		// No approval was given, so the payment is declined and pay returns null.
		assertNull(pay(tenant, "5.00"));
		JdbcTemplate db = new JdbcTemplate(dataSource);
		// queryForObject needs exactly one row: the single transaction of the declined payment, in
		// state ERRORED.
		assertEquals("ERRORED", db.queryForObject("SELECT state FROM payment_transactions WHERE tenant_id = ?",
				String.class, tenant.getId()));
		// A declined payment adds no MANUAL ledger record.
		assertEquals(0, (int) db.queryForObject("SELECT COUNT(*) FROM salesledgerrecords WHERE tenant_id = ? AND "
				+ "type = 'MANUAL'", Integer.class, tenant.getId()));
	}

	@Test
	public void paymentIsNoCreditToCancelAndIsCancelledOnce() throws Exception {
		Tenant tenant = newTenant();
		StandInPaymentGateway.approve(tenant, true);
		SalesLedgerRecord payment = pay(tenant, "3.00");
		try {
			// A MANUAL payment is not a credit, so cancelCredit must throw
			// BillingAdminServiceException.
			billingAdminService.cancelCredit(tenant, payment, null);
			fail("a payment cancelled as a credit");
		} catch (BillingAdminServiceException expected) {
		}
		// The first cancelPayment succeeds; the second on the same payment must throw
		// BillingServiceException.
		billingAdminService.cancelPayment(tenant, payment.getUuid());
		try {
			billingAdminService.cancelPayment(tenant, payment.getUuid());
			fail("a payment cancelled twice");
		} catch (BillingServiceException expected) {
		}
	}

	@Test
	public void billingInfoKeepsTheCardWithoutSeparators() throws Exception {
		Tenant tenant = newTenant();
		CreditCard card = new CreditCard();
		card.setCreditCardNumber("4111 1111 1111 1111");
		billingAdminService.createBillingInfo(tenant, null, card);
		// Spaces in the number are dropped when stored.
		assertEquals("4111111111111111", billingAdminService.getCreditCard(tenant).getCreditCardNumber());

		CreditCard other = new CreditCard();
		other.setCreditCardNumber("4000-0000-0000-0002");
		billingAdminService.updateBillingInfo(tenant, null, other);
		// After the update, dashes are dropped too, and the stored card is the new one.
		assertEquals("4000000000000002", billingAdminService.getCreditCard(tenant).getCreditCardNumber());
	}

	@Test
	public void closeOutInvoiceOfThePeriodInProgress() throws Exception {
		Tenant tenant = newTenant();
		BillingRunJobTest.periodEndedWithUsage(dataSource, tenant, 3, "4.00");
		// The period end is moved to ten days after today, truncated to the day, so the
		// statement's period is still in progress when processing runs.
		new JdbcTemplate(dataSource).update("UPDATE account_statements SET billing_period_end_date = ? WHERE tenant_id = ?",
				org.apache.commons.lang.time.DateUtils.addDays(DateUtils.truncate(new Date()), 10), tenant.getId());
		accountBillingProcess.processAccountStatements(tenant.getUuid());

		// The owner's close-out invoice is posted and carries the 4.00 from the ended period.
		Invoice invoice = billingAdminService.getCloseOutInvoice(tenant.getOwner());
		assertEquals(0, new BigDecimal("4.00").compareTo(invoice.getAmount()));
		assertEquals(Invoice.InvoiceState.Posted, invoice.getState());
	}

	/** USD rounds to cents, JPY to whole yen, BHD to fils: half up, as the rounding setting says. */
	@Test
	public void amountsScaleToTheCurrencysMinorUnits() {
		// assertEquals uses BigDecimal.equals, which compares scale, so each result must have its
		// currency's scale exactly: 1.005 to 1.01 at 2 places, 2.5 to 3 at 0, 1.2345 to 1.235 at
		// 3.
		assertEquals(new BigDecimal("1.01"), billingPostProcessor.setScaleByCurrency(new BigDecimal("1.005"), currency("USD")));
		assertEquals(new BigDecimal("3"), billingPostProcessor.setScaleByCurrency(new BigDecimal("2.5"), currency("JPY")));
		assertEquals(new BigDecimal("1.235"), billingPostProcessor.setScaleByCurrency(new BigDecimal("1.2345"),
				currency("BHD")));
	}

	/**
	 * Only the currency code is set, so the scale used comes from the code alone.
	 */
	private static CurrencyValue currency(String code) {
		CurrencyValue currency = new CurrencyValue();
		currency.setCurrencyCode(code);
		return currency;
	}

	/** A form with two text fields: the given value is filled in, an empty one leaves the template's. */
	@Test
	public void pdfFormFilledByName() throws Exception {
		// Both temporary files are deleted in the finally block below.
		File template = File.createTempFile("form", ".pdf"), filled = File.createTempFile("filled", ".pdf");
		PDDocument document = new PDDocument();
		PDPage page = new PDPage();
		document.addPage(page);
		PDAcroForm form = new PDAcroForm(document);
		PDResources resources = new PDResources();
		// addFont returns the resource name, which the fields' default appearance strings refer
		// to.
		String font = resources.addFont(PDType1Font.HELVETICA);
		form.setDefaultResources(resources);
		document.getDocumentCatalog().setAcroForm(form);
		for (String name : new String[] { "account", "note" }) {
			// Each field is one dictionary serving as both text field and widget: FT Tx, name T,
			// value V "blank", appearance DA using the added font at 10 pt in black, and a 200 by
			// 20 rectangle.
			COSDictionary field = new COSDictionary();
			field.setItem(COSName.FT, COSName.getPDFName("Tx"));
			field.setString(COSName.T, name);
			field.setString(COSName.V, "blank");
			field.setString(COSName.DA, "/" + font + " 10 Tf 0 g");
			field.setItem(COSName.TYPE, COSName.ANNOT);
			field.setItem(COSName.SUBTYPE, COSName.getPDFName("Widget"));
			field.setItem(COSName.RECT, new PDRectangle(200, 20).getCOSArray());
			// The text box is added to the form's fields and its widget to the page's annotations,
			// so it is on the page as well as in the form.
			PDTextbox box = new PDTextbox(form, field);
			form.getFields().add(box);
			page.getAnnotations().add(box.getWidget());
		}
		document.save(template.getPath());
		document.close();

		Map<String, String> values = new HashMap<String, String>();
		values.put("account", "A-1001");
		// The note gets an empty string.
		values.put("note", "");
		pdfFormFiller.fillForm(template.getPath(), filled.getPath(), values);

		PDDocument result = PDDocument.load(filled);
		try {
			// The filled file is loaded again, and each field's value is read by its name.
			assertEquals("A-1001", result.getDocumentCatalog().getAcroForm().getField("account").getValue());
			assertEquals("blank", result.getDocumentCatalog().getAcroForm().getField("note").getValue());
		} finally {
			result.close();
			template.delete();
			filled.delete();
		}
	}
}
