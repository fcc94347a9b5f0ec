/*
 * Manages a user's alert destinations, stored as UserAlertPreferences rows keyed by user, alert
 * type and address. Creating a row saves it and, when the address is unverified, publishes a
 * VerifyAlertEmailRequest on the Spring context and records an informational alert Event;
 * verifyUserAlertPreference repeats that notification for an existing unverified row. The listing
 * methods page and sort by address using SearchParams and a map of equality conditions passed to
 * the DAO, and one family of them returns only verified rows. Lookups and existence checks use the
 * same condition map, while one helper filters an in-memory list without touching the DAO.
 */
package com.galvedex.service.impl;

import com.galvedex.event.PortalEvent;
import com.galvedex.event.VerifyAlertEmailRequest;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.model.Event;
import com.galvedex.model.User;
import com.galvedex.model.UserAlertPreferences;
import com.galvedex.persistence.UserAlertPreferencesDAO;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.UserAlertPreferencesService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("userAlertPreferencesService")
public class UserAlertPreferencesServiceImpl implements
		UserAlertPreferencesService {

	private static Logger logger = Logger.getLogger(UserServiceImpl.class);
	@Autowired
	private UserAlertPreferencesDAO userAlertPreferencesDAO;

    @Autowired
    protected ActorService actorService;

    @Autowired
    protected ApplicationContext context;

    @Autowired
    private EventService eventService;

    /*
     * Create an alert preference row for the user. If the email is not yet
     * verified, a verification request event is published and an alert event
     * is recorded.
	 * 
	 * @see
	 * com.galvedex.service.UserAlertPreferencesService#createUserAlertPreference
	 * (com.galvedex.model.User, java.lang.String,
	 * com.galvedex.model.UserAlertPreferences.AlertType)
	 */
    @Transactional
	public UserAlertPreferences createUserAlertPreference(User user,
			String emailAddress, UserAlertPreferences.AlertType alertType) {
		logger.debug("###Entering in createUserAlertPreference method.");

		UserAlertPreferences userPreference = new UserAlertPreferences();
		userPreference.setCreatedBy(user);
		userPreference.setUpdatedBy(user);
		Date dt = new Date();
		userPreference.setCreatedAt(dt);
		userPreference.setUpdatedAt(dt);
		userPreference.setAlertType(alertType);
		userPreference.setUser(user);
		userPreference.setEmailAddress(emailAddress);

		// The row is saved before the verification check so that getId() returns the new id for
		// the VerifyAlertEmailRequest. No setter for the verified flag is called, so whether a new
		// row starts unverified depends on the entity's default.
		userAlertPreferencesDAO.save(userPreference);

		if (!userPreference.isEmailVerified()) {
            // The request carries the username and the row id, which identify the preference that
            // needs confirming.
            context.publishEvent(new PortalEvent(user, actorService.getActor(),
                    new VerifyAlertEmailRequest(user.getUsername(),
                            userPreference.getId())));

			String message = "additional.alert.email.added";
			String messageArguments = user.getUsername();

            Event alert = new Event(new Date(), message, messageArguments,
					user, Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
					Event.Severity.INFORMATION, true);
            eventService.createEvent(alert,false);

		}

		logger.debug("###Leaving createUserAlertPreference method.");
		return userPreference;
	}

    @Transactional
	public void deleteUserAlertPreference(
			UserAlertPreferences userAlertPreferences) {
		logger.debug("###Entering in deleteUserAlertPreference method.");

		userAlertPreferencesDAO.delete(userAlertPreferences);

		logger.debug("###Leaving deleteUserAlertPreference method.");

	}

    @Transactional
	public void verifyUserAlertPreference(
			UserAlertPreferences userAlertPreferences) {
		logger.debug("###Entering in verifyUserAlertPreference method.");
		User user = userAlertPreferences.getUser();
		// An already verified row gets no event and no alert; only unverified rows trigger the
		// same request and alert that creation sends.
		if (!userAlertPreferences.isEmailVerified()) {
            context.publishEvent(new PortalEvent(user, actorService.getActor(),
                    new VerifyAlertEmailRequest(user.getUsername(),
                            userAlertPreferences.getId())));

			String message = "additional.alert.email.added";
			String messageArguments = user.getUsername();

            Event alert = new Event(new Date(), message, messageArguments,
					user, Event.Source.PORTAL, Event.Scope.USER, Event.Category.ACCOUNT,
					Event.Severity.INFORMATION, true);
            eventService.createEvent(alert,false);

		}

		logger.debug("###Leaving verifyUserAlertPreference method.");

	}

    @Transactional
	public void save(UserAlertPreferences userAlertPreferences) {
		logger.debug("###Entering in save method.");
		// The version is incremented by hand before the merge, and updatedBy is always set to the
		// owning user rather than the current actor.
		userAlertPreferences.setVersion(userAlertPreferences.getVersion() + 1);
		userAlertPreferences.setUpdatedAt(new Date());
		userAlertPreferences.setUpdatedBy(userAlertPreferences.getUser());
		// The merged instance is assigned only to the local parameter, so the caller keeps the
		// object it passed in, which may not be the managed copy.
		userAlertPreferences = userAlertPreferencesDAO
				.merge(userAlertPreferences);
		logger.debug("###Leaving save method.");

	}

	@Override
    @Transactional
	public List<UserAlertPreferences> listUserAlertPreferences(User user) throws Exception {
		// Passes null paging, so every verified preference of the user is returned.
		return listUserAlertPreferences(user, null, null);
	}

    @Transactional
	public List<UserAlertPreferences> listUserAlertPreferences(User user,
			Integer page, Integer perPage) {
		logger.debug("###Entering listUserAlertPreferences method.");

		SearchParams params = new SearchParams();

		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		// The start is derived from the max results already set: page 2 with perPage 10 gives
		// start 10, and a page that is null or 0 leaves the start unset. If a page is given but
		// perPage is null, the product uses SearchParams' own max-results value.
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrderBy("emailAddress", SearchParams.Order.ASC);

		java.util.Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("user", user);
        // Only rows with emailVerified set to true match, which is the one difference from
        // listAllUserAlertPreferences.
        conditions.put("emailVerified", true);

		List<UserAlertPreferences> list = userAlertPreferencesDAO
				.findByCriteria(params, conditions);

		logger.debug("###Exiting listUserAlertPreferences method. Size-"
				+ list.size());

		return list;

	}

    @Transactional
	public List<UserAlertPreferences> listAllUserAlertPreferences(User user) {
		// Passes null paging, so every row of the user is returned, verified or not.
		return listAllUserAlertPreferences(user, null, null);
	}

    @Transactional
	public List<UserAlertPreferences> listAllUserAlertPreferences(User user,
			Integer page, Integer perPage) {
		logger.debug("###Entering listUserAlertPreferences method.");

		SearchParams params = new SearchParams();

		if (perPage != null) {
			params.setMaxResults(perPage);
		}
		if (page != null && page > 0) {
			params.setStart((page - 1) * params.getMaxResults());
		}
		params.setOrderBy("emailAddress", SearchParams.Order.ASC);

		java.util.Map<String, Object> conditions = new HashMap<String, Object>();
		// There is no emailVerified condition, so unverified addresses are included as well.
		conditions.put("user", user);

		List<UserAlertPreferences> list = userAlertPreferencesDAO
				.findByCriteria(params, conditions);

		logger.debug("###Exiting listUserAlertPreferences method. Size-"
				+ list.size());

		return list;

	}

    @Transactional
	public UserAlertPreferences locateUserAlertPreference(Long Id) {
		logger.debug("###Entering in locateUserAlertPreference method.");

		UserAlertPreferences userAlertPreferences = userAlertPreferencesDAO
				.find(Id);

		logger.debug("###Leaving locateUserAlertPreference method.");
		return userAlertPreferences;
	}

    /**
     * Returns the user's alert preference for the given address or number, or null when there is
     * none.
     */
    @Transactional
	public UserAlertPreferences locateUserAlertPreference(User user, String alertValue) {
		logger.debug("###Entering in locateUserAlertPreference method.");

		java.util.Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("user", user);
		// Matches on user and emailAddress only, not on alert type. When several rows match, the
		// first one returned wins, and no ordering is set on this search.
		conditions.put("emailAddress", alertValue);
		List<UserAlertPreferences> list = userAlertPreferencesDAO
				.findByCriteria(new SearchParams(), conditions);

		logger.debug("###Leaving locateUserAlertPreference method.");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Returns the e-mail preferences of the given list whose address has been verified, in the
	 * list's order.
	 */
	public List<UserAlertPreferences> getAllVerifiedEmailPrefs(List<UserAlertPreferences> list) {
		List<UserAlertPreferences> verified = new ArrayList<UserAlertPreferences>();
		// An in-memory filter with no transaction and no DAO call. The input list must be
		// non-null, and rows whose type is not EMAIL are dropped even if flagged as verified.
		for (UserAlertPreferences preference : list) {
			if (preference.getAlertType() == UserAlertPreferences.AlertType.EMAIL
					&& preference.isEmailVerified()) {
				verified.add(preference);
			}
		}
		return verified;
	}

    @Transactional
	public boolean checkUserAlertPrefsExists(UserAlertPreferences.AlertType alertType, User user,
			String emailAdd) {
		logger.debug("###Entering in checkUserAlertPrefsExists2 method.");

		boolean isExists = false;

		SearchParams params = new SearchParams();

		java.util.Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("user", user);
		// Any row for this user, type and address counts, verified or not; the list is fetched
		// only to test whether it is empty.
		conditions.put("alertType", alertType);
		conditions.put("emailAddress", emailAdd);
		List<UserAlertPreferences> list = userAlertPreferencesDAO
				.findByCriteria(params, conditions);

		if (list.size() > 0) {
			isExists = true;
		}

		logger.debug("###Leaving checkUserAlertPrefsExists2 method.");
		return isExists;

	}

    @Transactional
	public boolean checkVerifiedUserAlertPrefsExists(UserAlertPreferences.AlertType alertType,
			User user, String emailAdd) {
		logger.debug("###Entering in checkUserAlertPrefsExists method.");

		boolean isExists = false;

		SearchParams params = new SearchParams();

		java.util.Map<String, Object> conditions = new HashMap<String, Object>();
		conditions.put("user", user);
		conditions.put("alertType", alertType);
		conditions.put("emailAddress", emailAdd);
		// Adding emailVerified=true means an unverified row for the same address returns false
		// here but true from checkUserAlertPrefsExists.
		conditions.put("emailVerified", true);
		List<UserAlertPreferences> list = userAlertPreferencesDAO
				.findByCriteria(params, conditions);

		if (list.size() > 0) {
			isExists = true;
		}

		logger.debug("###Leaving checkUserAlertPrefsExists method.");
		return isExists;

	}

    @Transactional
	public long getCount(User user) {

		// The count is delegated to the DAO by user, and this method applies no verified filter of
		// its own.
		return userAlertPreferencesDAO.count(user);
	}

}
