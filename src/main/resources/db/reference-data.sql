-- Reference rows the program needs at start; each is inserted only when missing.

-- settings that ConfigurationImpl reads (name: the Configuration.Names constant with dots)
INSERT IGNORE INTO configuration (name, value, component, module, encryption_required, is_currently_encrypted) VALUES
	('com.pelvaro.cpbm.accountManagement.onboarding.default.channel', 'Default', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.accountManagement.thresholds.maxPaymentAttempts', '3', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.accountManagement.thresholds.paymentFailure.suspensionThreshold', '1', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.accountManagement.thresholds.paymentFailure.terminationThreshold', '3', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.mode', 'push', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.account.class.type', 'organizationalUnit', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.account.dn.identifier', 'ou', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.base.dn', 'dc=portal,dc=local', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.channel.class.type', 'organizationalUnit', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.channel.dn.identifier', 'ou', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.handle.to.match.in.ad', '(uid={0})', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.is.ssl.on', 'false', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.manager.dn', 'cn=Directory Manager', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.manager.password', 'portal', 'portal', 'settings', 1, 0),
	('com.pelvaro.cpbm.directory.server.security.authentication.type', 'simple', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.url', 'ldap://127.0.0.1:10389', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.city.mapping', 'l', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.company.name.mapping', 'o', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.country.mapping', 'c', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.email.mapping', 'email', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.first.name.mapping', 'givenName', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.last.name.mapping', 'sn', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.postal.code.mapping', 'postalCode', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.state.mapping', 'st', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.street.address.1.mapping', 'street', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.directory.server.user.street.address.2.mapping', 'postalAddress', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.addressbook.adminEmail', 'admin@portal.local', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.appearance.currency.roundingMode', '4', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.appearance.usage.precision', '4', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.alerts.maxSpendAlertNotifications', '10', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.billingPeriod.type', '2', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.export.URL', '', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.export.directory', '/tmp/portal/billing-export', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.generateBillingActivity', 'true', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.hoursIn.month', '720', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence', 'invoice_handle', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.roundingMode.charge', 'HALF_UP', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.roundingMode.discount', 'HALF_UP', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.roundingMode.tax', 'HALF_UP', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.spendBudget.firstAlert', '80', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.spendBudget.secondAlert', '100', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.billing.subscription.preAuthorizationFactor', '1', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.directory.service.enabled', 'true', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.context.path', '/portal', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.default.timezone', 'UTC', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.image.path', '/tmp/portal/images', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.public.host', 'localhost', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.public.port', '8080', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.public.protocol', 'http', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.record.outgoing.email', 'true', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.services.datapath', '/tmp/portal/services', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.settings.subscription.manualTermination', 'false', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.trial.expiry.final.warning', '1', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.trial.expiry.first.warning', '7', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.trial.expiry.second.warning', '3', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.portal.trial.termination.threshold', '30', 'portal', 'settings', 0, 0),
	('com.pelvaro.cpbm.username.duplicate.allowed', 'false', 'portal', 'settings', 0, 0),
	('integration.forums.jforum.forum.contextPath', '/forums', 'portal', 'settings', 0, 0),
	('mediation.reports.aggregation.category', 'Compute', 'portal', 'settings', 0, 0);
-- channel revisions are cached (ChannelServiceImpl.getChannelRevision reads this setting)
INSERT IGNORE INTO configuration (name, value, component, module, encryption_required, is_currently_encrypted) VALUES
	('com.pelvaro.cpbm.channel.enable.caching', 'true', 'portal', 'settings', 0, 0);

-- The rows below refer to each other (the system tenant and its owner), so keys are checked only at the end.
SET FOREIGN_KEY_CHECKS = 0;

-- currencies and countries
INSERT IGNORE INTO currency_value (id, currency_code, currency_name, sign, `rank`, conversion_factor, active) VALUES
	(1, 'USD', 'US Dollar', '$', 1, 1.0000, 1),
	(2, 'EUR', 'Euro', 'EUR', 2, 0.9000, 1);
INSERT IGNORE INTO countries (id, country_code2, isd_code, name, `order`) VALUES
	(1, 'US', '1', 'United States', 1),
	(2, 'DE', '49', 'Germany', 2),
	(3, 'IN', '91', 'India', 3);

-- account types: the system's own, and those tenants register with
INSERT IGNORE INTO account_types (id, name, max_users, trial, default_registered, default_self_registered,
		self_registration_allowed, manual_registration_allowed, manual_activation, payment_info_required, deposit_required,
		extend_credit, auto_pay_required, instantpay_required, pre_auth_required, notional_billing,
		account_restriction_grace_period) VALUES
	(1, 'SYSTEM', NULL, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
	(2, 'RETAIL', 10, 0, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 30),
	(3, 'CORPORATE', 100, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 30),
	(4, 'TRIAL', 1, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
-- an account type whose tenants are activated only after a finance approval; one that pays by
-- card, the payment run charging its due amount through the payment gateway
INSERT IGNORE INTO account_types (id, name, max_users, trial, default_registered, default_self_registered,
		self_registration_allowed, manual_registration_allowed, manual_activation, payment_info_required, deposit_required,
		extend_credit, auto_pay_required, instantpay_required, pre_auth_required, notional_billing,
		account_restriction_grace_period) VALUES
	(7000, 'MANUAL_ACTIVATION', 100, 0, 0, 0, 0, 1, 1, 0, 0, 1, 0, 0, 0, 0, 30),
	(10000, 'CARD', 10, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 30);
-- one that pays by card and has each subscription pre-authorised and paid on activation
INSERT IGNORE INTO account_types (id, name, max_users, trial, default_registered, default_self_registered,
		self_registration_allowed, manual_registration_allowed, manual_activation, payment_info_required, deposit_required,
		extend_credit, auto_pay_required, instantpay_required, pre_auth_required, notional_billing,
		account_restriction_grace_period) VALUES
	(15000, 'CARD_PREAUTH', 10, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1, 1, 1, 0, 30);
-- the payment mode a tenant converted to the corporate type pays by, and the spend limits in USD that
-- the retail and corporate types give their tenants
INSERT IGNORE INTO payment_modes (id, name) VALUES
	(1, 'INVOICE');
INSERT IGNORE INTO account_type_payment_modes (account_type_id, payment_mode_id, position) VALUES
	(3, 1, 0);
INSERT IGNORE INTO account_type_credit_exposure (id, account_type_id, currency_value_id, limit_credit_exposure) VALUES
	(1, 2, 1, 1000.0000),
	(2, 3, 1, 10000.0000);
-- the sequence invoice handles are drawn from (setting com.pelvaro.cpbm.portal.billing.invoiceHandle.sequence)
INSERT IGNORE INTO sequences (id, increment_by, max_value, min_value, name, rotate, value) VALUES
	(10000, 1, 9223372036854775807, 0, 'invoice_handle', 0, 1000);

-- authorities and the profiles that grant them
INSERT IGNORE INTO authorities (id, authority, scope) VALUES
	(1, 'ROLE_SYSTEM', 'GLOBAL'),
	(2, 'ROLE_ACCOUNT_CRUD', 'GLOBAL'),
	(3, 'ROLE_ACCOUNT_MGMT', 'GLOBAL'),
	(4, 'ROLE_ACCOUNT_USER_CRUD', 'GLOBAL'),
	(5, 'ROLE_CLOUD_MANAGEMENT', 'GLOBAL'),
	(6, 'ROLE_CONFIGURATION_CRUD', 'GLOBAL'),
	(7, 'ROLE_FINANCE_CRUD', 'GLOBAL'),
	(8, 'ROLE_OPS_COMMUNICATION', 'GLOBAL'),
	(9, 'ROLE_PRODUCT_CRUD', 'GLOBAL'),
	(10, 'ROLE_PROFILE_CRUD', 'GLOBAL'),
	(11, 'ROLE_SPL_USER_TICKET_MANAGEMENT', 'GLOBAL'),
	(12, 'ROLE_TICKET_MANAGEMENT', 'GLOBAL'),
	(13, 'ROLE_USER_CRUD', 'GLOBAL'),
	(14, 'ROLE_USER', 'TENANT'),
	(15, 'ROLE_ACCOUNT_ADMIN', 'TENANT'),
	(16, 'ROLE_ACCOUNT_BILLING_ADMIN', 'TENANT'),
	(17, 'ROLE_TENANT_TICKET_MANAGEMENT', 'TENANT'),
	(18, 'ROLE_USER_TICKET_MANAGEMENT', 'TENANT');
INSERT IGNORE INTO profiles (id, name, scope) VALUES
	(1, 'Root', 'GLOBAL_ADMIN'),
	(2, 'Ops Admin', 'GLOBAL'),
	(3, 'Master User', 'TENANT_ADMIN'),
	(4, 'User', 'TENANT');
INSERT IGNORE INTO profile_authorities (id, authority_id, profile_id) VALUES
	(1, 1, 1),
	(2, 2, 1),
	(3, 3, 1),
	(4, 4, 1),
	(5, 5, 1),
	(6, 6, 1),
	(7, 7, 1),
	(8, 8, 1),
	(9, 9, 1),
	(10, 10, 1),
	(11, 11, 1),
	(12, 12, 1),
	(13, 13, 1),
	(14, 14, 1),
	(15, 15, 1),
	(16, 16, 1),
	(17, 17, 1),
	(18, 18, 1),
	(19, 2, 2),
	(20, 3, 2),
	(21, 4, 2),
	(22, 5, 2),
	(23, 6, 2),
	(24, 7, 2),
	(25, 8, 2),
	(26, 9, 2),
	(27, 10, 2),
	(28, 11, 2),
	(29, 12, 2),
	(30, 13, 2),
	(31, 14, 2),
	(32, 14, 3),
	(33, 15, 3),
	(34, 16, 3),
	(35, 17, 3),
	(36, 18, 3),
	(37, 14, 4),
	(38, 18, 4);

-- the default channel, its catalog and currencies, and the first revision of the price book
INSERT IGNORE INTO catalogs (id, code, created_by) VALUES (1, 'Default', 1);
INSERT IGNORE INTO channels (id, code, name, uuid, catalog_id) VALUES (1, 'Default', 'Default', '00000000-0000-0000-0000-000000000001', 1);
-- the default channel's billing group (the export streams name each tenant's channel's group)
INSERT IGNORE INTO billing_groups (id, name) VALUES (24000, 'Default');
UPDATE channels SET billing_group_id = 24000 WHERE id = 1 AND billing_group_id IS NULL;
INSERT IGNORE INTO supported_currencies (id, catalog_id, currency_id) VALUES (1, 1, 1), (2, 1, 2);
INSERT IGNORE INTO revisions (id, revision_number, start_date, created_at, catalog_id, created_by) VALUES
	(1, 1, '2020-01-01 00:00:00', '2020-01-01 00:00:00', NULL, 1);
-- the price book's planned (future) revision, and the default channel's revisions tied to the price book
INSERT IGNORE INTO revisions (id, revision_number, start_date, created_at, catalog_id, created_by) VALUES
	(2000, NULL, NULL, '2020-01-01 00:00:00', NULL, 1),
	(2001, 1, '2020-01-01 00:00:00', '2020-01-01 00:00:00', 1, 1),
	(2002, NULL, NULL, '2020-01-01 00:00:00', 1, 1);
INSERT IGNORE INTO channel_reference_catalog_revisions (id, channel_id, channel_revision_id, reference_catalog_revision_id) VALUES
	(2000, 1, 2001, 1),
	(2001, 1, 2002, 1);
-- product categories (products are listed by category order)
INSERT IGNORE INTO categories (id, name, `order`) VALUES (2000, 'Compute', 1), (2001, 'Storage', 2);
-- charge types of rate cards (NONE: no recurring charge)
INSERT IGNORE INTO charge_recurrence_frequencies (id, name, display_name, frequency_in_months) VALUES
	(2000, 'NONE', 'None', 0),
	(2001, 'MONTHLY', 'Monthly', 1);

-- the system tenant (account 00000000) and its users root (id 1) and portal (id 2)
INSERT IGNORE INTO tenants (id, account_id, name, uuid, state, account_type, currency, owner_id, source_channel_id,
		created_at, payment_alerts_counter) VALUES
	(1, '00000000', 'System', '00000000-0000-0000-0000-000000000000', 1, 1, 1, 1, 1, '2020-01-01 00:00:00', 0);
INSERT IGNORE INTO users (id, username, first_name, last_name, uuid, tenant_id, profile_id, enabled, email_verified,
		locked, trial, failed_login_attempts, locale, time_zone, created_at) VALUES
	(1, 'root', 'Root', 'User', '00000000-0000-0000-0000-0000000000a1', 1, 1, 1, 1, 0, 0, 0, 'en_US', 'UTC', '2020-01-01 00:00:00'),
	(2, 'portal', 'Portal', 'User', '00000000-0000-0000-0000-0000000000a2', 1, 1, 1, 1, 0, 0, 0, 'en_US', 'UTC', '2020-01-01 00:00:00');

SET FOREIGN_KEY_CHECKS = 1;

-- the e-mail templates the jobs send (Velocity, loaded by template_name_locale)
INSERT IGNORE INTO email_templates (id, template_name, locale, template_name_locale, category, template_text, last_updated_at) VALUES
	(5001, 'JOB_FAILED', 'en_US', 'JOB_FAILED_en_US', 'EMAILS', '<html><body><p>The batch job $jobName failed on $hostname.</p><p>Started: $!startTime, ended: $!endTime</p><p>$!desc</p></body></html>', '2020-01-01 00:00:00'),
	(5002, 'JOB_WARNING', 'en_US', 'JOB_WARNING_en_US', 'EMAILS', '<html><body><p>The batch job $jobName ended with warnings on $hostname.</p><p>Started: $!startTime, ended: $!endTime</p><p>$!desc</p></body></html>', '2020-01-01 00:00:00'),
	(5003, 'CUSTOM', 'en_US', 'CUSTOM_en_US', 'EMAILS', '<html><body>$!body</body></html>', '2020-01-01 00:00:00');

-- the invoice as HTML (XHTML, turned into PDF by FopPdfGenerator) and the payment failure mails
INSERT IGNORE INTO email_templates (id, template_name, locale, template_name_locale, category, template_text, last_updated_at) VALUES
	(10000, 'INVOICE_PDF_TEMPLATE', 'en_US', 'INVOICE_PDF_TEMPLATE_en_US', 'INVOICES', '<html xmlns="http://www.w3.org/1999/xhtml"><head><title>Invoice</title></head><body><h1>Invoice $accountStatement.tenant.name</h1><p>Account $accountStatement.tenant.accountId, $date.format("yyyy-MM-dd", $accountStatement.billingPeriodStartDate) to $date.format("yyyy-MM-dd", $accountStatement.billingPeriodEndDate)</p>#foreach($invoice in $accountStatement.invoices)<p>Invoice $invoice.invoiceHandle: $numberTool.format("0.00", $invoice.amount)</p>#end<p>Total: $numberTool.format("0.00", $accountStatement.finalCharges)</p></body></html>', '2020-01-01 00:00:00'),
	(10001, 'PAYMENT_FAILED', 'en_US', 'PAYMENT_FAILED_en_US', 'EMAILS', '<html><body><p>Dear $!user.firstName, the payment for account $tenant.accountId failed. Please update your billing information at $updateBillingLink. The account is restricted after $restricteddays days and suspended after $suspendeddays days.</p></body></html>', '2020-01-01 00:00:00'),
	(10002, 'PAYMENT_FAILED_NOTIFY', 'en_US', 'PAYMENT_FAILED_NOTIFY_en_US', 'EMAILS', '<html><body><p>Account $tenant.accountId ($tenant.name): $!body</p></body></html>', '2020-01-01 00:00:00');

-- the mails the topic subscriber sends a user on activation and deactivation
INSERT IGNORE INTO email_templates (id, template_name, locale, template_name_locale, category, template_text, last_updated_at) VALUES
	(13000, 'USER_ACTIVATE_EMAIL', 'en_US', 'USER_ACTIVATE_EMAIL_en_US', 'EMAILS', '<html><body><p>Dear $!user.firstName, your user $user.username is activated.</p></body></html>', '2020-01-01 00:00:00'),
	(13001, 'USER_DEACTIVATE_EMAIL', 'en_US', 'USER_DEACTIVATE_EMAIL_en_US', 'EMAILS', '<html><body><p>Dear $!user.firstName, your user $user.username is deactivated.</p></body></html>', '2020-01-01 00:00:00');

-- the spend limit and budget mails, the invoice mail and the report mail
INSERT IGNORE INTO email_templates (id, template_name, locale, template_name_locale, category, template_text, last_updated_at) VALUES
	(23000, 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED', 'en_US', 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_en_US', 'EMAILS', '<html><body><p>Account $tenant.accountId is suspended: it spent $spend, its spend limit is $limit.</p></body></html>', '2020-01-01 00:00:00'),
	(23001, 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION', 'en_US', 'CREDIT_LIMIT_CROSSED_SERVICE_SUSPENDED_NOTIFICATION_en_US', 'EMAILS', '<html><body><p>Account $tenant.accountId is suspended: it spent $spend, its spend limit is $limit.</p></body></html>', '2020-01-01 00:00:00'),
	(23002, 'SPEND_BUDGET_WARNING', 'en_US', 'SPEND_BUDGET_WARNING_en_US', 'EMAILS', '<html><body><p>$spend is spent, $percentage% of the budget of $limit.</p></body></html>', '2020-01-01 00:00:00'),
	(23003, 'INVOICE_EMAIL', 'en_US', 'INVOICE_EMAIL_en_US', 'EMAILS', '<html><body><p>Your invoice for $invoice.billingStartDate to $invoice.billingEndDate is attached.</p></body></html>', '2020-01-01 00:00:00'),
	(23004, 'REPORT', 'en_US', 'REPORT_en_US', 'EMAILS', '<html><body><p>$!title</p><p>$!url</p></body></html>', '2020-01-01 00:00:00');
