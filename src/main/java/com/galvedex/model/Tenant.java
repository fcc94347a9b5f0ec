/*
 * Maps the tenants table to an account holder whose life-cycle state, account type, channel,
 * owner, addresses, billing limits and audit fields are JPA columns or joins, with its users and
 * service-instance handles held as collections. Handles are linked through addHandle, which sets
 * the handle's tenant, the side JPA writes. Users are read through getUsers, which leaves out
 * users with a removed date, or through getAllUsers, which returns every one. Custom field values
 * sit in transient maps that are never persisted, and the tenant gives itself as its one
 * auditable.
 */
package com.galvedex.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Enumerated;
import javax.persistence.EnumType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;

/**
 * An account of the portal: the customer that users, subscriptions and statements belong to. It is
 * never deleted, only marked removed.
 */
@Entity
@Table(name = "tenants")
@SoftDelete
public class Tenant extends EntityBase implements AccountHolder, Customizable, Auditable {

	private static final long serialVersionUID = 1L;

	/**
	 * Life-cycle state of a tenant. Stored by ordinal: the given SQL compares tenants.state with
	 * numbers.
	 */
	public enum State {
		/**
		 * The ordinal is what is stored, so NEW is 0, ACTIVE 1, LOCKED 2, SUSPENDED 3 and
		 * TERMINATED 4; new constants go after TERMINATED, and existing ones must keep their
		 * order.
		 */
		NEW, ACTIVE, LOCKED, SUSPENDED, TERMINATED;

		public String getName() {
			return name();
		}

		/**
		 * Resolves a state given by its ordinal ("1") or by its name ("ACTIVE").
		 */
		public static State getState(String state) {
			try {
				// The text is trimmed, then a number indexes values(), so " 2 " gives LOCKED; a
				// number outside 0 to 4 throws ArrayIndexOutOfBoundsException and does not fall
				// through to the name lookup, and a null argument throws NullPointerException
				// here.
				return values()[Integer.parseInt(state.trim())];
			} catch (NumberFormatException e) {
				// Reached only when the text is not an integer; upper-casing makes "active" give
				// ACTIVE, and an unknown name throws IllegalArgumentException.
				return valueOf(state.trim().toUpperCase());
			}
		}
	}

	/**
	 * A random uuid is assigned at construction, so even an unsaved tenant has the value getParam
	 * returns; a loaded tenant gets the stored value in its place.
	 */
	private String uuid = UUID.randomUUID().toString();

	private String name;

	private String accountId;

	private String billingId;

	private String domainId;

	private String sfdcId;

	private String memo;

	private String usernameSuffix;

	/**
	 * A new tenant starts in NEW, written to the column as 0.
	 */
	@Enumerated(EnumType.ORDINAL)
	private State state = State.NEW;

	@ManyToOne
	@JoinColumn(name = "account_type")
	private AccountType accountType;

	@ManyToOne
	@JoinColumn(name = "currency")
	private CurrencyValue currency;

	@ManyToOne
	@JoinColumn(name = "source_channel_id")
	private Channel sourceChannel;

	@ManyToOne
	@JoinColumn(name = "owner_id")
	private User owner;

	@ManyToOne
	@JoinColumn(name = "user_handle_id")
	private UserHandle userHandle;

	/**
	 * With CascadeType.ALL, persisting, merging or removing the tenant does the same to this
	 * address.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "address_id")
	private Address address;

	/**
	 * Cascades the same way as the primary address.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "secondary_address_id")
	private Address secondaryAddress;

	/**
	 * Created with the tenant and cascaded, so saving a new tenant also saves this row, and the
	 * getter returns a non-null value until null is set explicitly.
	 */
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "tenant_extra_information_id")
	private TenantExtraInformation tenantExtraInformation = new TenantExtraInformation();

	/**
	 * This is the inverse side: the tenant_id join column belongs to TrialAccount, so setting only
	 * this field does not link the two rows.
	 */
	@OneToOne(mappedBy = "tenant")
	private TrialAccount trialAccount;

	/**
	 * This is the inverse side and is not cascaded: a user is linked by setting its own tenant,
	 * and saving the tenant does not save its users.
	 */
	@OneToMany(mappedBy = "tenant")
	private List<User> users = new ArrayList<User>();

	/**
	 * Cascaded, but the join column belongs to TenantHandle, so handles are added through
	 * addHandle, which sets both sides.
	 */
	@OneToMany(mappedBy = "tenant", cascade = CascadeType.ALL)
	private Set<TenantHandle> tenantHandles = new HashSet<TenantHandle>();

	private Long maxUsers;

	/**
	 * Scale 4 keeps four decimal places and allows up to 21 digits before the point; the same
	 * applies to spendBudget.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal spendLimit;

	@Column(precision = 25, scale = 4)
	private BigDecimal spendBudget;

	/**
	 * A primitive, so a new tenant reads 0; incrementPaymentAlertsCounter adds one and
	 * setPaymentAlertsCounter overwrites it.
	 */
	private int paymentAlertsCounter;

	/**
	 * Set to the construction time; a loaded tenant carries the stored value instead.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createdAt = new Date();

	@ManyToOne
	@JoinColumn(name = "created_by")
	private User createdBy;

	@ManyToOne
	@JoinColumn(name = "updated_by")
	private User updatedBy;

	@Temporal(TemporalType.TIMESTAMP)
	private Date removed;

	@ManyToOne
	@JoinColumn(name = "removed_by")
	private User removedBy;

	/**
	 * Transient, so it is neither saved nor loaded; it is empty on every new or loaded instance
	 * until it is filled.
	 */
	@Transient
	private Map<String, String> customFieldMap = new HashMap<String, String>();

	/**
	 * Also transient; with no setter here, callers fill the map that the getter returns.
	 */
	@Transient
	private Map<String, CustomField> customFieldInfo = new HashMap<String, CustomField>();

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/** The parameter a tenant is looked up by (TenantDAO.findByParam): its uuid. */
	public String getParam() {
		return uuid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * The name the account is held under: the tenant's name.
	 */
	@Override
	public String getAccontHolderName() {
		return name;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public String getBillingId() {
		return billingId;
	}

	public void setBillingId(String billingId) {
		this.billingId = billingId;
	}

	public String getDomainId() {
		return domainId;
	}

	public void setDomainId(String domainId) {
		this.domainId = domainId;
	}

	public String getSfdcId() {
		return sfdcId;
	}

	public void setSfdcId(String sfdcId) {
		this.sfdcId = sfdcId;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getUsernameSuffix() {
		return usernameSuffix;
	}

	public void setUsernameSuffix(String usernameSuffix) {
		this.usernameSuffix = usernameSuffix;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public AccountType getAccountType() {
		return accountType;
	}

	public void setAccountType(AccountType accountType) {
		this.accountType = accountType;
	}

	public CurrencyValue getCurrency() {
		return currency;
	}

	public void setCurrency(CurrencyValue currency) {
		this.currency = currency;
	}

	public Channel getSourceChannel() {
		return sourceChannel;
	}

	public void setSourceChannel(Channel sourceChannel) {
		this.sourceChannel = sourceChannel;
	}

	/** The catalog the tenant buys from: the one of its source channel. */
	public Catalog getCatalog() {
		// Returns null when no source channel is set, so a tenant without a channel has no catalog
		// and no exception is thrown.
		return sourceChannel == null ? null : sourceChannel.getCatalog();
	}

	public User getOwner() {
		return owner;
	}

	public void setOwner(User owner) {
		this.owner = owner;
	}

	public UserHandle getUserHandle() {
		return userHandle;
	}

	public void setUserHandle(UserHandle userHandle) {
		this.userHandle = userHandle;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Address getSecondaryAddress() {
		return secondaryAddress;
	}

	public void setSecondaryAddress(Address secondaryAddress) {
		this.secondaryAddress = secondaryAddress;
	}

	public TenantExtraInformation getTenantExtraInformation() {
		return tenantExtraInformation;
	}

	public void setTenantExtraInformation(TenantExtraInformation tenantExtraInformation) {
		this.tenantExtraInformation = tenantExtraInformation;
	}

	public TrialAccount getTrialAccount() {
		return trialAccount;
	}

	public void setTrialAccount(TrialAccount trialAccount) {
		this.trialAccount = trialAccount;
	}

	/**
	 * The users of the tenant that are not removed.
	 */
	public List<User> getUsers() {
		// Builds a new list on each call, so changes to it do not change the tenant; for example,
		// three users with one removed give a list of two.
		List<User> current = new ArrayList<User>();
		for (User user : users) {
			if (user.getRemoved() == null) {
				current.add(user);
			}
		}
		return current;
	}

	/**
	 * Every user of the tenant, removed ones included.
	 */
	public List<User> getAllUsers() {
		// Returns the mapped collection itself, so changes to it change the association in memory.
		return users;
	}

	public void setUsers(List<User> users) {
		this.users = users;
	}

	public Set<TenantHandle> getTenantHandles() {
		return tenantHandles;
	}

	public void setTenantHandles(Set<TenantHandle> tenantHandles) {
		this.tenantHandles = tenantHandles;
	}

	public void addHandle(TenantHandle handle) {
		// The owning side is set first because JPA writes tenant_id from the handle; without it,
		// the cascaded handle would be saved with no tenant.
		handle.setTenant(this);
		tenantHandles.add(handle);
	}

	public Long getMaxUsers() {
		return maxUsers;
	}

	public void setMaxUsers(Long maxUsers) {
		this.maxUsers = maxUsers;
	}

	public BigDecimal getSpendLimit() {
		return spendLimit;
	}

	public void setSpendLimit(BigDecimal spendLimit) {
		this.spendLimit = spendLimit;
	}

	public BigDecimal getSpendBudget() {
		return spendBudget;
	}

	public void setSpendBudget(BigDecimal spendBudget) {
		this.spendBudget = spendBudget;
	}

	public int getPaymentAlertsCounter() {
		return paymentAlertsCounter;
	}

	public void setPaymentAlertsCounter(int paymentAlertsCounter) {
		this.paymentAlertsCounter = paymentAlertsCounter;
	}

	public void incrementPaymentAlertsCounter() {
		paymentAlertsCounter++;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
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

	public Date getRemoved() {
		return removed;
	}

	public void setRemoved(Date removed) {
		this.removed = removed;
	}

	public User getRemovedBy() {
		return removedBy;
	}

	public void setRemovedBy(User removedBy) {
		this.removedBy = removedBy;
	}

	@Override
	public Map<String, String> getCustomFieldMap() {
		return customFieldMap;
	}

	@Override
	public void setCustomFieldMap(Map<String, String> customFieldMap) {
		this.customFieldMap = customFieldMap;
	}

	@Override
	public Map<String, CustomField> getCustomFieldInfo() {
		return customFieldInfo;
	}

	@Override
	public Auditable getTarget() {
		// The tenant is its own audit target and does not wrap another object.
		return this;
	}

	@Override
	public Collection<Auditable> getAuditables() {
		// An immutable one-element list, so callers cannot add to it.
		return Collections.<Auditable>singletonList(this);
	}
}
