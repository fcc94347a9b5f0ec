/*
 * Response bean for one subscription, serialised under the XML element name subscription through
 * the XStream alias. It carries the state, name, an identifier, the tenant, the user, the product
 * bundle and the anniversary date.
 */
package com.galvedex.api.response;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.galvedex.model.ProductBundle;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.Date;

@XStreamAlias("subscription")
public class Subscription{
	
	public String getState() {
		return state;
	}

	public String getName() {
		return name;
	}

	public Tenant getTenant() {
		return tenant;
	}

	/**
	 * Returns subscriptionparam, the same value that getSubscriptionparam returns.
	 */
	public String getUuid() {
		return subscriptionparam;
	}

	public User getUser() {
		return user;
	}

	public String getAnniversaryDate() {
		return anniversarydate;
	}

	public ProductBundle getProductBundle() {
		return productbundle;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTenant(Tenant tenant) {
		this.tenant = tenant;
	}

	public void setUser(User user) {
		this.user = user;
	}

	/**
	 * Keeps only the text of Date.toString(), in the JVM's default time zone, so
	 * getAnniversaryDate returns a String. A null argument throws NullPointerException.
	 */
	public void setAnniversaryDate(Date anniversaryDate) {
		this.anniversarydate = anniversaryDate.toString();
	}

	public void setProductBundle(ProductBundle productBundle) {
		this.productbundle = productBundle;
	}

	String state;
	String name;
	String subscriptionparam;
	Tenant tenant;
	User user;
	String anniversarydate;
	ProductBundle productbundle;

	public String getSubscriptionparam() {
		return subscriptionparam;
	}

	public void setSubscriptionparam(String subscriptionparam) {
		this.subscriptionparam = subscriptionparam;
	}
	
}
