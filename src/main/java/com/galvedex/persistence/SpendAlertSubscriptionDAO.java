package com.galvedex.persistence;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.User;
import com.galvedex.portal.config.SearchParams;

import java.util.List;

/**
 * Spend alert subscriptions are held for either a user or an account holder, each with a paged
 * overload.
 */
public interface SpendAlertSubscriptionDAO extends GenericDAO<SpendAlertSubscription> {

	/**
	 * Fetches all spend alerts subscriptions for the user
	 * 
	 * @param user
	 * @return List<SpendAlertSubscription>
	 */
	public List<SpendAlertSubscription> findByUser(User user);

	/**
	 * Fetches the specified limit of records on the spend alerts subscriptions
	 * for the user
	 * 
	 * @param searchParams
	 * @param user
	 * @return List<SpendAlertSubscription>
	 */
	public List<SpendAlertSubscription> findByUser(User user, SearchParams searchParams);

	/**
	 * Fetches the list of spend alerts subscriptions for the account holder
	 * 
	 * @param accountHolder
	 * @return List<SpendAlertSubscription>
	 */
	public List<SpendAlertSubscription> findByAccountHolder(AccountHolder accountHolder);

	/**
	 * Fetches the specified limit of record On the spend alert subscriptions
	 * for the account holder
	 * 
	 * @param searchParams
	 * @param accountHolder
	 * @return List<SpendAlertSubscription>
	 */
	public List<SpendAlertSubscription> findByAccountHolder(AccountHolder accountHolder, SearchParams searchParams);
}
