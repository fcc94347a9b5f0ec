/*
 * Finds SpendAlertSubscription records by user or by account holder through the inherited criteria
 * finder. The single-argument forms supply a SearchParams and delegate to the two-argument forms,
 * which build the condition map.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.AccountHolder;
import com.galvedex.model.SpendAlertSubscription;
import com.galvedex.model.User;
import com.galvedex.persistence.SpendAlertSubscriptionDAO;
import com.galvedex.portal.config.SearchParams;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository("spendAlertSubscriptionDAO")
public class SpendAlertSubscriptionDAOImpl extends
		GenericHibernateDAO<SpendAlertSubscription> implements
		SpendAlertSubscriptionDAO {

	@Override
	public List<SpendAlertSubscription> findByUser(User user) {
		// The default caps the result at 100 rows and sets only a descending order direction,
		// naming no property to order by.
		SearchParams params = new SearchParams();
		params.setOrder(SearchParams.Order.DESC);
		int maxResults = 100;
		params.setMaxResults(maxResults);
		return findByUser(user, params);
	}

	@Override
	public List<SpendAlertSubscription> findByUser(User user,
			SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("user", user);
		return findByCriteria(params, conditions);
	}

	@Override
	public List<SpendAlertSubscription> findByAccountHolder(
			AccountHolder accountHolder) {
		// Unlike findByUser, the default here is a plain SearchParams with no limit or direction
		// set.
		return findByAccountHolder(accountHolder, new SearchParams());

	}

	@Override
	public List<SpendAlertSubscription> findByAccountHolder(
	        AccountHolder accountHolder, SearchParams params) {
		Map<String, Object> conditions = getConditionsTemplate();
		conditions.put("accountHolder", accountHolder);
		// When the account holder is a User, the same object is also put under the user key, so
		// both the accountHolder and user conditions are set; any other holder type gets the
		// accountHolder condition alone.
		if (accountHolder instanceof User) {
			User user = (User) accountHolder;
			conditions.put("user", user);
		}
		return findByCriteria(params, conditions);
	}

}
