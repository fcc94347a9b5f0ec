/*
 * Records payments and credits against a tenant's account, keeps the current provisional account
 * statement, manages card and billing-address data through the payment-gateway connector, and
 * builds and emails invoices. addPaymentOrCredit runs a chain of private decisions in a fixed
 * order: whether to call the gateway, whether to write a sales ledger record from that outcome,
 * then whether to settle due invoices. Every path that needs a current statement goes through
 * getOrCreateProvisionalAccountStatement, which reuses a PROVISIONAL statement whose period covers
 * today or else builds the next one from the latest statement. The gateway service is looked up
 * from the connector service on each call rather than held in a field.
 */
package com.galvedex.service.impl.billing;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.galvedex.event.InvoiceEmail;
import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EmailService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.InvoiceService;
import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Event;
import com.galvedex.model.Invoice;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;
import com.galvedex.model.billing.AccountStatement;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.model.billing.SalesLedgerRecord;
import com.galvedex.model.billing.UserSpendSummary;
import com.galvedex.persistence.billing.AccountStatementDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.service.DateTimeService;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.TenantService;
import com.galvedex.service.billing.BillingService;
import com.galvedex.service.billing.BillingUtilityService;
import com.galvedex.service.exceptions.BillingServiceException;
import com.galvedex.usage.model.BillingPeriodDates;
import com.galvedex.utils.BillingUtils;
import com.galvedex.utils.pdf.PdfGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.sf.json.JSONObject;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.tools.generic.DateTool;
import org.apache.velocity.tools.generic.NumberTool;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registered as the Spring bean named billingService; all collaborators are injected, and the only
 * static state is the logger.
 */
@Service("billingService")
public class BillingServiceImpl implements BillingService
{
    /**
     * Source of statements and ledger records; createProvisionalStatement treats the single row of
     * page one, page size one, as the previous statement.
     */
    @Autowired
    private AccountStatementDAO accountStatementDAO;

    /**
     * Resolves the payment-gateway service by connector category; makePayment, getCreditCard,
     * updateBillingInfo and createBillingInfo each fetch it again.
     */
    @Autowired
    private ConnectorManagementService connectorManagementService;

    @Autowired
    private InvoiceService invoiceService;

    /**
     * Supplies the auto-pay capture switch, the default locale for invoice emails and the settings
     * passed to the next-billing-period calculation.
     */
    @Autowired
    private Configuration appConfig;

    @Autowired
    private TenantService tenantService;

    @Autowired
    protected BillingUtilityService billingUtilityService;

    @Autowired
    protected EmailTemplateService emailTemplateService;

    @Autowired
    protected PdfGenerator pdfGenerator;

    @Autowired
    protected EventService eventService;

    /**
     * Publishes the PortalEvent that carries the invoice email.
     */
    @Autowired
    protected ApplicationContext context;

    @Autowired
    protected ActorService actorService;

    /**
     * Resolves the date.format and dateonly.format patterns and the invoice email subject.
     */
    @Resource(name = "messageSource")
    protected MessageSource messageSource;

    private static Logger logger = Logger.getLogger(BillingServiceImpl.class);

    /**
     * Messages for the BillingServiceException thrown by validate; being protected, subclasses can
     * reuse them.
     */
    protected final static String INVALID_INPUT_PARAMETER_NULL = "One or more input parameters is null";
    protected final static String INVALID_TENANT_STATE = "This operation is not allowed for tenants with this state";
    protected final static String INVALID_LEDGER_RECORD_TYPE = "This operation is not allowed for given sales record type";
    protected final static String INVALID_CREDIT_AMOUNT = "Credit Amount should be greater then 0";
    /**
     * Separators stripped from card numbers by removeExtraCharactersFromCC; both are literal when
     * used as regular expressions.
     */
    private final static String HYPHEN = "-";
    private final static String SPACE = " ";
    private final static String BLANK = "";
    /**
     * dateTimeService
     */
    @Autowired
    protected DateTimeService dateTimeService;

    /**
     * Applies a positive payment or credit; an amount of zero or less does nothing and returns
     * null. Returns the created ledger record, or null when no record is written, for example
     * after a gateway payment that did not complete.
     */
    @Override
    @Transactional
    public SalesLedgerRecord addPaymentOrCredit(Tenant tenant, BigDecimal amount, SalesLedgerRecord.Type type,
        String comment, Long invoiceId)
    {
        // Find active account statement with PROVISIONAL state;
        SalesLedgerRecord slr = null;
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            AccountStatement accountStatement = null;
            BigDecimal currentBalanceOfAccount = BigDecimal.ZERO;
            // A NEW tenant has no statement yet, so its balance stays zero and validate lets it
            // through only when its account type requires a deposit.
            if (Tenant.State.NEW != tenant.getState()) {
                accountStatement = getOrCreateProvisionalAccountStatement(tenant);
                currentBalanceOfAccount = accountStatement.getFinalCharges();
            }
            validate(tenant, accountStatement, amount);
            PaymentTransaction paymentTransaction = null;

            // The gateway is charged before any ledger record is written, so the record can carry
            // the transaction id.
            boolean isPaymentGatewayCommunicationRequired = isPaymentGatewayCommunicationRequired(
                currentBalanceOfAccount, amount, type);
            if (isPaymentGatewayCommunicationRequired) {
                paymentTransaction = makePayment(tenant, amount, comment);
            }
            // For a NEW deposit tenant this throws unless the payment completed, and the
            // RuntimeException rolls back the transaction; otherwise it yields whether a record
            // should be written.
            boolean isSlrCreationRequired = isSlrCreationRequired(tenant, type,
                isPaymentGatewayCommunicationRequired, paymentTransaction);
            if (isSlrCreationRequired) {
                // Gateway-backed credits link the record to the transaction id; credits made
                // without gateway contact pass null.
                if (paymentTransaction != null) {
                    slr = billingUtilityService.creditToAccount(tenant, amount, type, comment,
                        paymentTransaction.getId());
                } else {
                    slr = billingUtilityService.creditToAccount(tenant, amount, type, comment, null);
                }
            }
            // An AUTO payment settles due invoices even when no record was written, so slr can be
            // null here; the helper then acts only if invoiceId is given.
            boolean isPayOffDueInvoiceRequired = isPayOffDueInvoiceRequired(type, isSlrCreationRequired, slr);
            if (isPayOffDueInvoiceRequired) {
                determineAndPayTheDueInvoices(tenant, slr, amount, invoiceId);
            }
        }
        return slr;
    }

    /**
     * @param tenant
     * @param slr
     * @param amount
     * @param invoiceId
     */
    private void determineAndPayTheDueInvoices(Tenant tenant, SalesLedgerRecord slr, BigDecimal amount, Long invoiceId)
    {
        // An explicit invoice id takes priority and settles that invoice; otherwise the new record
        // and amount are applied to due invoices, and with neither nothing happens.
        if (invoiceId != null) {
            billingUtilityService.payOffDueInvoices(tenant, invoiceId);

        } else if (slr != null) {
            billingUtilityService.payOffDueInvoices(tenant, slr, amount);
        }
    }

    /**
     * @param currentBalanceOfAccount
     * @param amount
     * @param type
     * @return
     */
    private boolean isPaymentGatewayCommunicationRequired(BigDecimal currentBalanceOfAccount, BigDecimal amount,
        SalesLedgerRecord.Type type)
    {
        boolean isPaymentGatewayCommunicationRequired = false;
        // RECORD, NOTIONAL and SERVICE_CREDIT never contact the gateway and MANUAL always does; a
        // type not listed here leaves the result false.
        if (type == SalesLedgerRecord.Type.RECORD || (type == SalesLedgerRecord.Type.NOTIONAL)
            || (type == SalesLedgerRecord.Type.SERVICE_CREDIT)) {
            isPaymentGatewayCommunicationRequired = false;
        } else if (type == SalesLedgerRecord.Type.MANUAL) {
            isPaymentGatewayCommunicationRequired = true;
        } else if (type == SalesLedgerRecord.Type.AUTO) {

            // AUTO charges when final charges are zero or more, or when the amount lifts a
            // negative balance above zero: with a balance of -50, an amount of 80 gives 30 and
            // charges, while 30 gives -20 and does not.
            if (currentBalanceOfAccount.compareTo(BigDecimal.ZERO) >= 0) {
                isPaymentGatewayCommunicationRequired = true;
            } else if (currentBalanceOfAccount.compareTo(BigDecimal.ZERO) == -1) {
                if (currentBalanceOfAccount.add(amount).compareTo(BigDecimal.ZERO) > 0) {
                    isPaymentGatewayCommunicationRequired = true;
                }
            }
        }
        return isPaymentGatewayCommunicationRequired;
    }

    /**
     * @param tenant
     * @param type
     * @param isPaymentGatewayCommunicationRequired
     * @param paymentTransaction
     * @return
     */
    private boolean isSlrCreationRequired(Tenant tenant, SalesLedgerRecord.Type type,
        Boolean isPaymentGatewayCommunicationRequired, PaymentTransaction paymentTransaction)
    {
        boolean isSlrCreationIsRequired = false;
        // A NEW tenant reaches this branch only when a deposit is required, since validate rejects
        // the rest; a completed deposit payment still gives false, so no ledger record is written
        // for it, and any other outcome aborts with a RuntimeException.
        if (tenant.getState() == Tenant.State.NEW && tenant.getAccountType().isDepositRequired()) {
            if (paymentTransaction != null && paymentTransaction.getState() == PaymentTransaction.State.COMPLETED) {
                isSlrCreationIsRequired = false;
            } else {
                throw new RuntimeException("Could not process payment.");
            }
        } else if (isPaymentGatewayCommunicationRequired) {
            // After a gateway call a record is written only for a COMPLETED transaction; a null or
            // non-completed transaction gives false.
            if (paymentTransaction != null && paymentTransaction.getState() == PaymentTransaction.State.COMPLETED) {
                isSlrCreationIsRequired = true;
            } else {
                isSlrCreationIsRequired = false;
            }
        } else if (type == SalesLedgerRecord.Type.AUTO) {
            isSlrCreationIsRequired = false;
        } else {
            isSlrCreationIsRequired = true;
        }
        return isSlrCreationIsRequired;
    }

    /**
     * @param type
     * @param isSlrCreationRequired
     * @param salesLedgerRecord
     * @return
     */
    private boolean isPayOffDueInvoiceRequired(SalesLedgerRecord.Type type, Boolean isSlrCreationRequired,
        SalesLedgerRecord salesLedgerRecord)
    {
        boolean isPayOffDueInvoiceRequired = false;
        // When sales ledger record is getting created
        if (isSlrCreationRequired) {
            if (salesLedgerRecord == null) { // No sales ledger record was created
                isPayOffDueInvoiceRequired = false;
            } else {// Need to pay off the due invoices, as slr record is created
                    // as payment is successful
                isPayOffDueInvoiceRequired = true;
            }

            // When Sales Ledger Record is not getting created
        } else if (type == SalesLedgerRecord.Type.AUTO) { // Even if Payment
                                                          // failed, we need to
                                                          // pay off the due
                                                          // Invoices
            isPayOffDueInvoiceRequired = true;
        } else { // We will not pay off the due Invoices
            isPayOffDueInvoiceRequired = false;
        }
        return isPayOffDueInvoiceRequired;
    }

    /**
     * @param tenant
     * @param amount
     * @param comment
     * @return
     */
    private PaymentTransaction makePayment(Tenant tenant, BigDecimal amount, String comment)
    {
        PaymentTransaction paymentTransaction = null;
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
            .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        // With auto-pay capture enabled the gateway authorizes and captures in one step; otherwise
        // it only authorizes, and isSlrCreationRequired then decides by the returned transaction's
        // state.
        if (appConfig.isAutoPayWithCapture()) {
            paymentTransaction = paymentGatewayService.captureWithAuthorization(tenant, amount);
        } else {
            paymentTransaction = paymentGatewayService.authorize(tenant, amount);
        }
        return paymentTransaction;
    }

    /**
     * @param tenant
     * @param accountStatement
     * @param creditAmount
     */
    protected void validate(Tenant tenant, AccountStatement accountStatement, BigDecimal creditAmount)
    {
        // A missing statement is accepted only for deposit-requiring account types, which covers
        // NEW tenants that skip the statement lookup.
        if (accountStatement == null && !tenant.getAccountType().isDepositRequired()) {
            throw new BillingServiceException(INVALID_INPUT_PARAMETER_NULL);
        }
        if (creditAmount.doubleValue() < 0) {
            throw new BillingServiceException(INVALID_CREDIT_AMOUNT);
        }
        // NEW tenants may add funds only when their account type requires a deposit.
        if (tenant.getState() == Tenant.State.NEW && !tenant.getAccountType().isDepositRequired()) {
            throw new BillingServiceException(INVALID_TENANT_STATE);
        }
    }

    /**
     * Returns the PROVISIONAL statement whose billing period includes the current date, both ends
     * inclusive, or creates and saves the next one; a provisional statement that ended yesterday
     * is not reused, and a new statement is built after it.
     */
    @Override
    @Transactional
    public AccountStatement getOrCreateProvisionalAccountStatement(Tenant tenant)
    {
        // Page 1 of size 1 fetches at most one PROVISIONAL statement; with none, or with one whose
        // period misses today, a new statement is created.
        List<AccountStatement> accountStatements = accountStatementDAO.getAccountStatements(tenant,
            AccountStatement.State.PROVISIONAL, 1, 1, null, null, null);
        if (accountStatements.size() == 1) {
            AccountStatement accountStatement = accountStatements.get(0);
            // The current date comes from dateTimeService, not from the system clock.
            Date currentDate = dateTimeService.getCurrentDate();
            if (accountStatement.getBillingPeriodStartDate().compareTo(currentDate) <= 0
                && (accountStatement.getBillingPeriodEndDate().compareTo(currentDate) >= 0)) {
                return accountStatement;
            }
        }
        return createProvisionalStatement(tenant);
    }

    /**
     * @param tenant
     * @return
     */
    private AccountStatement createProvisionalStatement(Tenant tenant)
    {
        logger.debug("creating provisional statement for tenant" + tenant);
        // The first row of page one with no state filter is taken as the previous statement; its
        // period and balance seed the new one.
        AccountStatement lastAccountStatement = accountStatementDAO.getAccountStatements(tenant, null, 1, 1, null,
            null, null).get(0);
        // BillingUtils works out the period that follows the previous statement from the tenant
        // and the configuration.
        BillingPeriodDates billingPeriodDates = BillingUtils
            .getNextBillingPeriodDates(tenant, lastAccountStatement, appConfig);
        AccountStatement accountStatement = new AccountStatement(tenant,
            billingPeriodDates.getBillingPeriodStartDate(), billingPeriodDates.getBillingPeriodEndDate());
        List<SalesLedgerRecord> salesLedgerRecords = lastAccountStatement.getSalesLedgerRecords();
        // The amount carried forward is the negated balance of the previous statement's last
        // ledger record, which also becomes the forward reference; a last balance of 40 gives -40.
        // With no records, the previous statement's forward reference and final charges carry over
        // unchanged.
        if (salesLedgerRecords.size() > 0) {
            SalesLedgerRecord latestSalesLedgerRecord = salesLedgerRecords.get(salesLedgerRecords.size() - 1);
            accountStatement.setBalanceForward(latestSalesLedgerRecord);
            accountStatement.setBalanceForwardAmount(latestSalesLedgerRecord.getBalanceAmount().negate());
        } else {
            accountStatement.setBalanceForward(lastAccountStatement.getBalanceForward());
            accountStatement.setBalanceForwardAmount(lastAccountStatement.getFinalCharges());
        }
        // Final charges start at the carried-forward amount.
        accountStatement.setFinalCharges(accountStatement.getBalanceForwardAmount());
        // No reference to the summaries is kept here, so any link between each summary and the
        // statement comes from the UserSpendSummary constructor.
        for (User user : tenant.getUsers()) {
            new UserSpendSummary(accountStatement, user);
        }
        // Renewal invoices are generated against the new statement before it is saved; callers get
        // the instance returned by the DAO save.
        invoiceService.generateRenewalInvoices(accountStatement);
        logger.debug("finished creating provisional statement for tenant" + tenant);
        return accountStatementDAO.save(accountStatement);
    }

    @Override
    @Transactional
    public List<AccountStatement> getAccountStatements(Tenant tenant, AccountStatement.State state, Integer pageNo,
        Integer pageSize, Boolean settled, AccountStatement.OrderBy orderBy, Boolean isAscending)
    {
        // Arguments go straight to the DAO, so filtering, paging and ordering follow its rules.
        return accountStatementDAO.getAccountStatements(tenant, state, pageNo, pageSize, settled, orderBy, isAscending);
    }

    @Override
    @Transactional(readOnly = true)
    public int countAccountStatements(Tenant tenant, AccountStatement.State state, Boolean settled)
    {
        // Counts by loading every matching statement, with paging and ordering passed as null, and
        // taking the list size.
        return accountStatementDAO.getAccountStatements(tenant, state, null, null, settled, null, null).size();
    }

    @Override
    @Transactional
    public AccountStatement getAccountStatement(String uuid)
    {
        // Looks up by uuid with no tenant check; getInvoice and getInvoices apply that check
        // themselves.
        return accountStatementDAO.findByParam(uuid);
    }

    @Override
    @Transactional
    public AccountStatement getAccountStatement(Tenant tenant, Date date)
    {
        // The DAO decides which of the tenant's statements matches the given date.
        return accountStatementDAO.findByDate(tenant, date);
    }

    @Override
    @Transactional
    public SalesLedgerRecord getSalesLedgerRecord(String slrUuid)
    {
        return accountStatementDAO.getSalesLedgerRecord(slrUuid);
    }

    /**
     * Returns null when no payment-gateway service is configured.
     */
    @Override
    public CreditCard getCreditCard(Tenant tenant)
    {
        CreditCard creditCard = null;
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
            .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        if (paymentGatewayService != null) {
            creditCard = paymentGatewayService.getCreditCard(tenant);
        }
        return creditCard;
    }

    @Override
    @Transactional
    public void updateBillingInfo(Tenant tenant, Address billingAddress, CreditCard creditCard)
    {

        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
            .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        try {
            // Card numbers are normalized before the gateway sees them; a null card or a null
            // address leaves that part unchanged.
            if (creditCard != null) {
                creditCard.setCreditCardNumber(removeExtraCharactersFromCC(creditCard.getCreditCardNumber()));
                paymentGatewayService.updateCreditCard(tenant, creditCard);
            }
            if (billingAddress != null) {
                paymentGatewayService.updateBillingAddress(tenant, billingAddress);
            }
        } catch (Throwable e) {
            throw e;
        }
    }

    @Override
    @Transactional
    public void createBillingInfo(Tenant tenant, Address billingAddress, CreditCard creditCard)
    {
        // Unlike updateBillingInfo, the card is required here; its normalized number goes into the
        // JSON passed to the gateway's account registration.
        creditCard.setCreditCardNumber(removeExtraCharactersFromCC(creditCard.getCreditCardNumber()));
        JSONObject creditCardJson = JSONObject.fromObject(creditCard);
        PaymentGatewayService paymentGatewayService = (PaymentGatewayService) connectorManagementService
            .getOssServiceInstancebycategory(CloudConnectorFactory.ConnectorType.PAYMENT_GATEWAY);
        // Without a gateway the tenant is still updated, but nothing is registered.
        if (paymentGatewayService != null) {
            paymentGatewayService.getAccountLifeCycleHandler().register(tenant, creditCardJson);
        }
        tenantService.update(tenant);
    }

    /**
     * @param creditCardNumber
     * @return
     */
    private String removeExtraCharactersFromCC(String creditCardNumber)
    {
        // Removes hyphens when any are present, otherwise spaces: 12-34 and 12 34 both become
        // 1234, and a number with neither is returned as given.
        String parsedCCNumber = null;
        if (creditCardNumber.contains(HYPHEN)) {
            parsedCCNumber = creditCardNumber.replaceAll(HYPHEN, BLANK);
        } else if (creditCardNumber.contains(SPACE)) {
            parsedCCNumber = creditCardNumber.replaceAll(SPACE, BLANK);
        } else {
            parsedCCNumber = creditCardNumber;
        }
        return parsedCCNumber;

    }

    /**
     * {@inheritDoc}
     * 
     * @see com.galvedex.service.billing.BillingService#sendInvoiceEmail(com.galvedex.model.User,
     *      java.lang.String, com.galvedex.model.billing.AccountStatement,
     *      java.util.Locale, java.util.List)
     */
    @Override
    @Transactional
    public void sendInvoiceEmail(User user, String invoicePdfString, AccountStatement accountStatement, Locale locale,
        List<String> listUserEmails)
    {
        // A null locale falls back to the configured default, but only the subject uses it; the
        // date patterns come from the user's own locale.
        if (locale == null) {
            locale = LocaleUtils.toLocale(appConfig.getDefaultLocale());
        }

        InvoiceEmail invoicePdfEmail = new InvoiceEmail();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(messageSource.getMessage("date.format", null,
            user.getLocale()));
        try {
            // Formatting and then parsing through date.format drops whatever the pattern does not
            // show, so the stored dates keep only its precision; a parse failure is logged and
            // leaves those dates unset.
            invoicePdfEmail.setBillingStartDateWithTime(simpleDateFormat.parse(simpleDateFormat.format(accountStatement
                .getBillingPeriodStartDate())));
            invoicePdfEmail.setBillingEndDateWithTime(simpleDateFormat.parse(simpleDateFormat.format(accountStatement
                .getBillingPeriodEndDate())));
        } catch (ParseException pe) {
            logger.error("unable to parse and set Billing Start date and Billing End date in invoice email " + pe);
        }
        simpleDateFormat = new SimpleDateFormat(messageSource.getMessage("dateonly.format", null, user.getLocale()));
        invoicePdfEmail.setBillingStartDate(simpleDateFormat.format(accountStatement.getBillingPeriodStartDate()));
        invoicePdfEmail.setBillingEndDate(simpleDateFormat.format(accountStatement.getBillingPeriodEndDate()));
        invoicePdfEmail.setUserName(user.getUsername());

        // The PDF goes under /tmp, with the username and the current milliseconds in its name to
        // keep files from separate sends apart.
        String fileDir = File.separator + "tmp";
        String fileName = new StringBuilder().append("Invoice_").append(user.getUsername())
            .append(System.currentTimeMillis()).append(".").append("pdf").toString();
        String pathname = fileDir + File.separator + fileName;
        File targetPDFFile = new File(pathname);
        // The PDF is generated from the HTML only when HTML is given, and file errors are only
        // logged; the email points at the target path whatever happens here.
        if (invoicePdfString != null) {

            ByteArrayInputStream htmlSource = new ByteArrayInputStream(invoicePdfString.getBytes());
            try {
                pdfGenerator.generatePdfFromHtml(htmlSource, pathname);
            } catch (FileNotFoundException e) {
                logger.error(e.getMessage(), e);
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }

        // The subject is formatted with the date-only start and end strings.
        Object[] arrObj = { invoicePdfEmail.getBillingStartDate(), invoicePdfEmail.getBillingEndDate() };
        String subject = messageSource.getMessage("email.subject.invoice_email", arrObj, locale);

        invoicePdfEmail.setLstUser(listUserEmails);
        invoicePdfEmail.setInvoicePDF(targetPDFFile);
        invoicePdfEmail.setSubject(subject);
        // The email is handed off as a PortalEvent with the current actor, then an INFORMATION
        // account event is recorded for the user's tenant with its account id as the argument.
        context.publishEvent(new PortalEvent(user, actorService.getActor(), invoicePdfEmail));
        String message = "invoice.email.sent";
        Tenant tenant = user.getTenant();
        String messageArguments = tenant.getAccountId();
        Event alert = new Event(new Date(), message, messageArguments, tenant, Event.Source.PORTAL, Event.Scope.ACCOUNT,
            Event.Category.ACCOUNT, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.galvedex.service.billing.BillingService#getInvoiceAsHTMLString(com.galvedex.model.billing.AccountStatement,
     *      com.galvedex.model.User)
     */
    @Override
    @Transactional
    public String getInvoiceAsHTMLString(AccountStatement accountStatement, User user)
    {
        // Renders INVOICE_PDF_TEMPLATE with the statement plus Velocity number and date tools, in
        // en_US; any failure is logged and yields null, which sendInvoiceEmail treats as no PDF.
        String pdfHtmlString = null;
        try {
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("accountStatement", accountStatement);
            model.put("numberTool", new NumberTool());
            model.put("date", new DateTool());
            pdfHtmlString = emailTemplateService.getInvoiceEmailTemplateAsStringByLocale(
                EmailService.EmailTemplate.INVOICE_PDF_TEMPLATE.name(), model, "en_US");
        } catch (Exception e) {
            logger.error("Failed to create html pdf template", e);
        }
        return pdfHtmlString;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.galvedex.service.billing.BillingService#getInvoice(com.galvedex.model.Tenant,
     *      java.lang.String, java.lang.String)
     */
    @Override
    @Transactional
    public Invoice getInvoice(Tenant tenant, String accountStatementUuid, String invoiceUuid)
    {
        AccountStatement statement = null;
        Invoice invoice = null;
        // The id current selects the provisional statement, created if needed; any other value is
        // looked up by uuid and dropped when it does not belong to the tenant.
        if ("current".equalsIgnoreCase(accountStatementUuid)) {
            statement = this.getOrCreateProvisionalAccountStatement(tenant);
        } else {
            statement = this.getAccountStatement(accountStatementUuid);
            if (statement != null && !isStatementOfTenant(statement, tenant)) {
                statement = null;
            }
        }
        // Returns the statement's invoice with a matching uuid, or null when there is no statement
        // or no match.
        if (statement != null) {
            for (Invoice inv : statement.getInvoices()) {
                if (inv.getUuid().equals(invoiceUuid)) {
                    invoice = inv;
                    break;
                }
            }
        }
        return invoice;
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.galvedex.service.billing.BillingService#getInvoices(com.galvedex.model.Tenant,
     *      java.lang.String, java.util.Map)
     */
    @Override
    public Set<Invoice> getInvoices(Tenant tenant, String accountStatementUuid, Map<String, String> searchArgs)
    {
        // Results go into a HashSet, so invoice order is not kept.
        AccountStatement statement = null;
        Set<Invoice> list = new HashSet<Invoice>();
        // Statement resolution follows the same rules as getInvoice.
        if ("current".equalsIgnoreCase(accountStatementUuid)) {
            statement = this.getOrCreateProvisionalAccountStatement(tenant);
        } else {
            statement = this.getAccountStatement(accountStatementUuid);
            if (statement != null && !isStatementOfTenant(statement, tenant)) {
                statement = null;
            }
        }
        if (statement != null) {
            for (Invoice inv : statement.getInvoices()) {
                // An invoice is kept unless a supplied filter rejects it, and absent keys filter
                // nothing. type and state must name enum constants, or valueOf throws
                // IllegalArgumentException; username and handle compare ignoring case; due=true
                // keeps amounts above zero and any other due value keeps zero or less; q keeps
                // handles containing it literally. Example: due=true with q=INV-7 keeps an invoice
                // with handle INV-72 owing 10.
                if (!((searchArgs.get("type") != null && inv.getType() != Invoice.Type.valueOf(searchArgs.get("type"))
                    || (searchArgs.get("state") != null && inv.getState() != Invoice.InvoiceState.valueOf(searchArgs
                        .get("state")))
                    || (searchArgs.get("username") != null && !inv.getUser().getUsername()
                        .equalsIgnoreCase(searchArgs.get("username")))
                    || (searchArgs.get("handle") != null && !inv.getInvoiceHandle().equalsIgnoreCase(searchArgs
                        .get("handle")))
                    || (searchArgs.get("due") != null && ((Boolean.valueOf(searchArgs.get("due"))
                        && inv.getAmountDue().compareTo(BigDecimal.ZERO) <= 0) || (!Boolean.valueOf(searchArgs
                        .get("due"))) && (inv.getAmountDue().compareTo(BigDecimal.ZERO) > 0))) || (searchArgs.get("q") != null && !inv
                    .getInvoiceHandle().matches("^.*" + Pattern.quote(searchArgs.get("q").toString()) + ".*$"))))) {
                    list.add(inv);
                }
            }
        }
        return list;
    }

    /**
     * @param statement
     * @param tenant
     * @return true if every invoice of the statement belongs to a user of the tenant
     */
    private boolean isStatementOfTenant(AccountStatement statement, Tenant tenant)
    {
        // A missing tenant or account id never matches.
        if (tenant == null || tenant.getAccountId() == null) {
            return false;
        }
        // Ownership is judged by comparing the account id of each invoice user's tenant with the
        // given tenant's; a single invoice without a user or tenant fails the check.
        for (Invoice inv : statement.getInvoices()) {
            User owner = inv.getUser();
            if (owner == null || owner.getTenant() == null
                || !tenant.getAccountId().equals(owner.getTenant().getAccountId())) {
                return false;
            }
        }
        return true;
    }

}
