/*
 * Persists a subscription with its tenant and user, product bundle or service instance and
 * resource type, life-cycle state and dates, configuration text, the subscription it derives from,
 * pre-authorization data and the ordered handles of its resources. Handles are owned and cascade
 * with the subscription; addHandle sets both sides, and getActiveHandle and getHandle read the
 * id-ordered list. Charges, effective entitlements, utility charges and custom fields are
 * transient: they are never stored and start null or empty on each load, holding only what code
 * sets during the object's life.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * A subscription of a tenant's user to a product bundle, or a bundle-less utility subscription to a
 * resource type of a service instance. Its handles name the provisioned resources; the charges and
 * entitlements in effect are worked out per call and not stored.
 */
@Entity
@Table(name = "subscriptions")
public class Subscription extends EntityBase implements Customizable {

	private static final long serialVersionUID = 1L;

	/** Life cycle of a subscription. */
	public enum State {
		NEW, ACTIVE, CANCELED, EXPIRED
	}

	/**
	 * Every new instance gets a random UUID at construction; a loaded subscription gets its stored
	 * value in place of this one.
	 */
	private String uuid = UUID.randomUUID().toString();

	@ManyToOne
	@JoinColumn(name = "tenant_id")
	private Tenant tenant;

	@ManyToOne
	@JoinColumn(name = "user_id")
	private User user;

	@ManyToOne
	@JoinColumn(name = "product_bundle_id")
	private ProductBundle productBundle;

	@ManyToOne
	@JoinColumn(name = "service_instance_id")
	private ServiceInstance serviceInstance;

	@ManyToOne
	@JoinColumn(name = "resource_type_id")
	private ServiceResourceType resourceType;

	/**
	 * A new subscription starts in NEW; it is stored as the constant's name, so renaming a
	 * constant leaves existing rows unreadable.
	 */
	@Enumerated(EnumType.STRING)
	private State state = State.NEW;

	@Temporal(TemporalType.TIMESTAMP)
	private Date activationDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date terminationDate;

	@Temporal(TemporalType.TIMESTAMP)
	private Date nextRenewalDate;

	/**
	 * Sized for up to 4000 characters of configuration text.
	 */
	@Column(length = 4000)
	private String configurationData;

	/**
	 * Self-reference to another subscription row; null when this subscription derives from none.
	 */
	@ManyToOne
	@JoinColumn(name = "derived_from_id")
	private Subscription derivedFrom;

	private String preAuthTransId;

	/**
	 * Holds up to 25 digits, 4 of them after the decimal point.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal preAuthAmount;

	/**
	 * Ordered by id on load, so the last element is the handle saved last; getHandle and
	 * getActiveHandle depend on this order, and a handle added in memory but not yet saved also
	 * sits at the end.
	 */
	@OneToMany(mappedBy = "subscription", cascade = CascadeType.ALL)
	@OrderBy("id")
	private List<SubscriptionHandle> subscriptionHandles = new ArrayList<SubscriptionHandle>();

	@ManyToOne
	@JoinColumn(name = "created_by_id")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by_id")
	private User updatedBy;

	/**
	 * Set to the construction time; a loaded subscription gets the stored value instead.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	/**
	 * Transient from here on: not stored, so each load starts with null charges and empty lists
	 * and maps.
	 */
	@Transient
	private RateCardCharge recurringCharge;

	@Transient
	private RateCardCharge nonRecurringCharge;

	@Transient
	private List<Entitlement> effectiveEntitlements = new ArrayList<Entitlement>();

	@Transient
	private List<ProductCharge> utilityCharges = new ArrayList<ProductCharge>();

	@Transient
	private Map<String, String> customFieldMap = new HashMap<String, String>();

	@Transient
	private Map<String, CustomField> customFieldInfo = new HashMap<String, CustomField>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public Tenant getTenant() {
		return tenant;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public ProductBundle getProductBundle() {
		return productBundle;
	}

	public void setProductBundle(ProductBundle productBundle) {
		this.productBundle = productBundle;
	}

	public ServiceInstance getServiceInstance() {
		return serviceInstance;
	}

	public void setServiceInstance(ServiceInstance serviceInstance) {
		this.serviceInstance = serviceInstance;
	}

	public ServiceResourceType getResourceType() {
		return resourceType;
	}

	public void setResourceType(ServiceResourceType resourceType) {
		this.resourceType = resourceType;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public Date getActivationDate() {
		return activationDate;
	}

	public void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public Date getTerminationDate() {
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate) {
		this.terminationDate = terminationDate;
	}

	public Date getNextRenewalDate() {
		return nextRenewalDate;
	}

	public void setNextRenewalDate(Date nextRenewalDate) {
		this.nextRenewalDate = nextRenewalDate;
	}

	public String getConfigurationData() {
		return configurationData;
	}

	public void setConfigurationData(String configurationData) {
		this.configurationData = configurationData;
	}

	public Subscription getDerivedFrom() {
		return derivedFrom;
	}

	public void setDerivedFrom(Subscription derivedFrom) {
		this.derivedFrom = derivedFrom;
	}

	public String getPreAuthTransId() {
		return preAuthTransId;
	}

	public void setPreAuthTransId(String preAuthTransId) {
		this.preAuthTransId = preAuthTransId;
	}

	public BigDecimal getPreAuthAmount() {
		return preAuthAmount;
	}

	public void setPreAuthAmount(BigDecimal preAuthAmount) {
		this.preAuthAmount = preAuthAmount;
	}

	public List<SubscriptionHandle> getSubscriptionHandles() {
		return subscriptionHandles;
	}

	public void setSubscriptionHandles(List<SubscriptionHandle> subscriptionHandles) {
		this.subscriptionHandles = subscriptionHandles;
	}

	/** Adds a handle to this subscription and makes this subscription its owner. */
	public void addHandle(SubscriptionHandle handle) {
		// Owning side: the handle's subscription field writes the join column, so without this the
		// cascade would save a handle with no subscription.
		handle.setSubscription(this);
		// loaded first: Hibernate queues an addition to an unloaded list, and merging this subscription
		// then saves the new handle twice
		subscriptionHandles.size();
		subscriptionHandles.add(handle);
	}

	/** The active handle added last, or null when no handle is active. */
	public SubscriptionHandle getActiveHandle() {
		// Scans every handle and overwrites on each active one, so the result is the last active
		// handle in list order; with handles 1 active, 2 active, 3 inactive it returns handle 2.
		SubscriptionHandle activeHandle = null;
		for (SubscriptionHandle handle : subscriptionHandles) {
			if (handle.isActive()) {
				activeHandle = handle;
			}
		}
		return activeHandle;
	}

	/** The handle added last, active or not, or null when there is none. */
	public SubscriptionHandle getHandle() {
		// Takes the last element whatever its active flag; with handles 1 active and 2 inactive it
		// returns 2, whereas getActiveHandle returns 1.
		return subscriptionHandles.isEmpty() ? null : subscriptionHandles.get(subscriptionHandles.size() - 1);
	}

	public User getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(User createdBy) {
		this.createdBy = createdBy;
	}

	public User getUpdatedBy() {
		return updatedBy;
	}

	public void setUpdatedBy(User updatedBy) {
		this.updatedBy = updatedBy;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public RateCardCharge getRecurringCharge() {
		return recurringCharge;
	}

	public void setRecurringCharge(RateCardCharge recurringCharge) {
		this.recurringCharge = recurringCharge;
	}

	public RateCardCharge getNonRecurringCharge() {
		return nonRecurringCharge;
	}

	public void setNonRecurringCharge(RateCardCharge nonRecurringCharge) {
		this.nonRecurringCharge = nonRecurringCharge;
	}

	public List<Entitlement> getEffectiveEntitlements() {
		return effectiveEntitlements;
	}

	public void setEffectiveEntitlements(List<Entitlement> effectiveEntitlements) {
		this.effectiveEntitlements = effectiveEntitlements;
	}

	public List<ProductCharge> getUtilityCharges() {
		return utilityCharges;
	}

	public void setUtilityCharges(List<ProductCharge> utilityCharges) {
		this.utilityCharges = utilityCharges;
	}

	@Override
	public Map<String, String> getCustomFieldMap() {
		return customFieldMap;
	}

	@Override
	public void setCustomFieldMap(Map<String, String> customFieldMap) {
		this.customFieldMap = customFieldMap;
	}

	/**
	 * No setter exists for this map, so callers change it through the returned instance.
	 */
	@Override
	public Map<String, CustomField> getCustomFieldInfo() {
		return customFieldInfo;
	}
}
