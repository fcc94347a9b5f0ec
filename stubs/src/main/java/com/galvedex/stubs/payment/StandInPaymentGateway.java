/*
 * STAND-IN: a plain stand-in for the outside payment gateway (a PaymentGatewayService connector), not
 * a real one. Written from the callers of PaymentGatewayService (BillingServiceImpl,
 * BillingAdminServiceImpl, SubscriptionServiceImpl, TenantServiceImpl) on the bookkeeping of
 * AbstractPaymentGatewayService. Its bundle (stubs/src/main/resources/standin-payment: manifest and
 * service XML, an OSS service of category PAYMENT_GATEWAY) is installed in the OSGi framework the
 * start runs; its activator publishes the factory there, and ConnectorManagementService hands the
 * connector out for ConnectorType.PAYMENT_GATEWAY. It declines every charge (no transaction handle,
 * so the payment transaction is ERRORED) unless a test's own call to approve(tenant) lets that
 * tenant's charges through; no start, setting or reference row approves. Cards, billing addresses
 * and registered accounts are kept in memory.
 */
package com.galvedex.stubs.payment;

import java.math.BigDecimal;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.service.TenantService;
import com.galvedex.service.impl.AbstractPaymentGatewayService;
import com.pelvaro.cpbm.platform.admin.service.utils.ServiceInstanceConfiguration;
import com.pelvaro.cpbm.platform.spi.AccountLifecycleHandler;
import com.pelvaro.cpbm.platform.spi.CloudConnectorFactory;
import com.pelvaro.cpbm.platform.spi.UserLifecycleHandler;

/**
 * One connection to the stand-in payment gateway, for one service instance.
 */
public class StandInPaymentGateway extends AbstractPaymentGatewayService implements PaymentGatewayService {

	/** The adapter ref of the service XML: the bean name the factory is published under. */
	public static final String ADAPTER_REF = "standInPaymentGateway";

	private static final AtomicLong SEQUENCE = new AtomicLong(System.currentTimeMillis() % 1000000);

	/** Tenants (by uuid) whose charges a test approved; all others are declined. */
	private static final Set<String> APPROVED = ConcurrentHashMap.<String> newKeySet();

	private ServiceInstanceConfiguration configuration;

	private final Map<String, CreditCard> cards = new ConcurrentHashMap<String, CreditCard>();
	private final Map<String, Address> addresses = new ConcurrentHashMap<String, Address>();
	private final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<String, Map<String, String>>();

	/** Publishes the factory in the framework, with the portal's beans the gateway's bookkeeping needs. */
	public static class Activator implements BundleActivator {
		@Override
		public void start(BundleContext context) {
			Factory factory = new Factory();
			factory.paymentTransactionDAO = (PaymentTransactionDAO) context.getService(context
					.getServiceReference(PaymentTransactionDAO.class.getName()));
			factory.tenantService = (TenantService) context.getService(context.getServiceReference(TenantService.class
					.getName()));
			Hashtable<String, Object> properties = new Hashtable<String, Object>();
			properties.put("org.springframework.osgi.bean.name", ADAPTER_REF);
			context.registerService(CloudConnectorFactory.class.getName(), factory, properties);
		}

		@Override
		public void stop(BundleContext context) {
		}
	}

	/** Hands out a connection per service instance; the system it talks to is an OSS of category PAYMENT_GATEWAY. */
	public static class Factory implements CloudConnectorFactory<StandInPaymentGateway> {
		private PaymentTransactionDAO paymentTransactionDAO;
		private TenantService tenantService;

		@Override
		public StandInPaymentGateway initialize(ServiceInstanceConfiguration configuration) {
			StandInPaymentGateway gateway = new StandInPaymentGateway();
			gateway.setServiceInstanceConfiguration(configuration);
			gateway.setPaymentTransactionDAO(paymentTransactionDAO);
			gateway.setTenantService(tenantService);
			return gateway;
		}

		@Override
		public ConnectorType getConnectorType() {
			return ConnectorType.PAYMENT_GATEWAY;
		}
	}

	/** Lets the gateway take the given tenant's charges (a test's own call); false declines them again. */
	public static void approve(Tenant tenant, boolean approve) {
		if (approve) {
			APPROVED.add(tenant.getUuid());
		} else {
			APPROVED.remove(tenant.getUuid());
		}
	}

	private Status charge(Tenant tenant, BigDecimal amount, String prefix) {
		if (!APPROVED.contains(tenant.getUuid())) {
			return new Status(null, BigDecimal.ZERO, "DECLINED");
		}
		return new Status(prefix + "-" + SEQUENCE.incrementAndGet(), amount, "APPROVED");
	}

	@Override
	protected Status doAuthorize(Tenant tenant, BigDecimal amount) {
		return charge(tenant, amount, "AUTH");
	}

	@Override
	protected Status doCancelAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount) {
		return charge(tenant, amount, "VOID");
	}

	@Override
	protected Status doCaptureForExistingAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount) {
		return charge(tenant, amount, "CAPT");
	}

	@Override
	protected Status doCaptureWithAuthorization(Tenant tenant, BigDecimal amount) {
		return charge(tenant, amount, "SALE");
	}

	@Override
	protected Status doChargeback(Tenant tenant, String transactionHandle, BigDecimal amount) {
		return charge(tenant, amount, "BACK");
	}

	@Override
	public CreditCard getCreditCard(Tenant tenant) {
		return cards.get(tenant.getUuid());
	}

	@Override
	public Tenant updateCreditCard(Tenant tenant, CreditCard creditCard) {
		cards.put(tenant.getUuid(), creditCard);
		return tenant;
	}

	@Override
	public Tenant updateBillingAddress(Tenant tenant, Address address) {
		addresses.put(tenant.getUuid(), address);
		return tenant;
	}

	@Override
	public Address getBillingAddress(Tenant tenant) {
		return addresses.get(tenant.getUuid());
	}

	@Override
	public boolean isAccountExistInPaymentGateway(Tenant tenant) {
		return accounts.containsKey(tenant.getUuid());
	}

	/** The gateway's customer accounts: registered with the card details the portal hands over. */
	@Override
	public AccountLifecycleHandler getAccountLifeCycleHandler() {
		return new AccountLifecycleHandler() {
			@Override
			public void register(Tenant tenant, Map<String, String> controls) {
				accounts.put(tenant.getUuid(), new ConcurrentHashMap<String, String>());
				Object number = controls == null ? null : controls.get("creditCardNumber");
				if (number != null) {
					CreditCard card = new CreditCard();
					card.setCreditCardNumber(number.toString());
					cards.put(tenant.getUuid(), card);
				}
			}

			@Override
			public void restrict(Tenant tenant) {
			}

			@Override
			public void suspend(Tenant tenant) {
			}

			@Override
			public void reactivate(Tenant tenant) {
			}

			@Override
			public void terminate(Tenant tenant) {
				accounts.remove(tenant.getUuid());
			}

			@Override
			public void update(Tenant tenant) {
			}

			@Override
			public void setControls(Tenant tenant, Map<String, String> controls) {
			}

			@Override
			public Map<String, String> getControls(Tenant tenant) {
				return accounts.get(tenant.getUuid());
			}
		};
	}

	@Override
	public UserLifecycleHandler getUserLifeCycleHandler() {
		return null;
	}

	@Override
	public void setServiceInstanceConfiguration(ServiceInstanceConfiguration serviceInstanceConfiguration) {
		this.configuration = serviceInstanceConfiguration;
	}

	@Override
	public ServiceInstanceConfiguration getServiceInstanceConfiguration() {
		return configuration;
	}

	@Override
	public boolean getStatus() {
		return true;
	}

	@Override
	public String getServiceUUID() {
		return configuration == null ? null : configuration.getServiceUUID();
	}

	@Override
	public String getServiceInstanceUUID() {
		return configuration == null ? null : configuration.getInstanceUUID();
	}
}
