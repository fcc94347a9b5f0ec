package com.galvedex.model;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Any;
import org.hibernate.annotations.AnyMetaDef;
import org.hibernate.annotations.MetaValue;

/**
 * A user's request to be alerted when the spend of an account holder (a tenant or a user) reaches
 * a percentage. The holder is stored as target_type (1 for a tenant, 4 for a user) and target_id,
 * the subscribing user as subscriber_id.
 */
@Entity
@Table(name = "spend_alert_subscriptions")
public class SpendAlertSubscription extends EntityBase {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@JoinColumn(name = "subscriber_id")
	private User user;

	/**
	 * target_id points into tenants or users depending on target_type, so it cannot carry a
	 * foreign key to one table. A target_type outside the mapped values cannot be loaded; a new
	 * holder type needs its own MetaValue.
	 */
	@Any(metaColumn = @Column(name = "target_type"), fetch = FetchType.EAGER)
	@AnyMetaDef(idType = "long", metaType = "integer", metaValues = {
			@MetaValue(value = "1", targetEntity = Tenant.class),
			@MetaValue(value = "4", targetEntity = User.class) })
	@JoinColumn(name = "target_id")
	private AccountHolder accountHolder;

	/**
	 * Up to 21 digits before the point and 4 after.
	 */
	@Column(precision = 25, scale = 4)
	private BigDecimal percentage;

	public User getUser() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public AccountHolder getAccountHolder() {
		return accountHolder;
	}

	public void setAccountHolder(AccountHolder accountHolder) {
		this.accountHolder = accountHolder;
	}

	public BigDecimal getPercentage() {
		return percentage;
	}

	public void setPercentage(BigDecimal percentage) {
		this.percentage = percentage;
	}
}
