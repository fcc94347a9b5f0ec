/*
 * Enables cloud service instances for tenants and users by calling a connector's lifecycle
 * handlers and recording the outcome as tenant or user handles. Tenant enabling runs in two
 * phases. enableServicePre writes a PROVISIONING handle and publishes a
 * ServiceAccountRegisterEvent. enableServicePost, also reached through enableService, registers
 * the tenant with the connector, publishes CloudServiceActivation, flushes the event queue and
 * then saves whichever ACTIVE handle the connector added, or an ERROR handle instead. User
 * enabling follows the same pattern, but only for tenants already holding a handle for the
 * instance. Every handle save after registration goes through retry loops that repeat on
 * optimistic locking failures.
 */
package com.galvedex.internal.service.impl;

import com.pelvaro.cpbm.platform.admin.service.ConnectorManagementService;
import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.event.CloudServiceActivation;
import com.galvedex.event.PortalEvent;
import com.galvedex.event.ServiceAccountRegisterEvent;
import com.galvedex.event.listeners.EventQueue;
import com.galvedex.internal.service.ConnectorRegisterService;
import com.galvedex.model.Tenant;
import com.galvedex.model.TenantHandle;
import com.galvedex.model.User;
import com.galvedex.model.UserHandle;
import com.galvedex.service.ChannelService;
import com.galvedex.service.ServiceInstanceConfigurerService;
import com.galvedex.service.TenantService;
import com.galvedex.service.UserService;
import com.galvedex.service.exceptions.CloudServiceException;
import com.galvedex.service.impl.AbstractService;
import com.galvedex.utils.JSONUtils;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.orm.hibernate3.HibernateOptimisticLockingFailureException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("connectorRegisterService")
public class ConnectorRegisterServiceImpl extends AbstractService  implements ConnectorRegisterService {

	private final Logger logger = Logger.getLogger(ConnectorRegisterServiceImpl.class);

	@Autowired
	private UserService userService;
	
	@Autowired
	private TenantService tenantService;
	
	@Autowired
	private ConnectorManagementService connectorManagementService;

	@Autowired
	private ServiceInstanceConfigurerService serviceInstanceConfigurerService;
	
	/**
	 * Flushed by the tenant enableServicePost right after the activation event is published,
	 * before the tenant's handles are scanned for the connector's ACTIVE handle.
	 */
	@Autowired
	private EventQueue eventClient;
	
	@Autowired
	private ChannelService channelService;

	/**
	 * Resolves the "error.enable.service.failed" text in the tenant owner's locale for the ERROR
	 * handles that enableServicePre writes.
	 */
	@Autowired
	private MessageSource messageSource;

	/**
	 * Registers the user on the service instance with the given uuid, as enableServicePost does.
	 */
	@Override
	@Transactional
	public boolean enableService(User user, String serviceInstanceUuid) {
		return enableServicePost(user, serviceInstanceUuid);
	}

	/**
	 * Registers the tenant on the service instance with the given uuid, as enableServicePost does.
	 */
	@Override
	@Transactional
	public boolean enableService(Tenant tenant, String serviceInstanceUuid, Map<String, String> accountConfig) {
		return enableServicePost(tenant, serviceInstanceUuid, accountConfig);
	}
	
	/**
	 * Returns true only when the connector registered the user and left an ACTIVE handle for this
	 * instance on the user object. It returns false when the tenant has no handle for the
	 * instance, the user is already ACTIVE, no connector is found, registration throws, or no
	 * ACTIVE handle appears. Each save passes latestHandle as the handle to delete, so the new
	 * ERROR, INVALID or ACTIVE handle takes the place of the previous one.
	 */
	@Transactional
	public boolean enableServicePost(User user,String serviceInstanceUuid) {
		logger.info ("### Event Received enable service request for user : " + user.getUuid() +"for service : " + serviceInstanceUuid);				
		//Capture tenant handle for action. To verify tenant is signed up for the serviceInstance.  
		TenantHandle tenantHandle = tenantService.getTenantHandle(user.getTenant().getUuid(),  serviceInstanceUuid);
		//If not bail out... Simply ignore it
		if (tenantHandle == null) {
			logger.debug("### User " + user.getUuid() + " cannot be registered as its tenant is not signed up for the service : " + serviceInstanceUuid);
			return false;
		}
		
		UserHandle latestHandle = userService.getLatestUserHandle(user.getUuid(), serviceInstanceUuid);
		// Only an ACTIVE latest handle blocks re-registration; a user whose latest handle is ERROR
		// or INVALID goes through the connector again.
		if (latestHandle != null && latestHandle.getState().equals(UserHandle.State.ACTIVE))
		{
			logger.debug("### User " + user.getUuid() + " is already signed up for the instance: " + serviceInstanceUuid);
			return false;
		}
		Connector connector = (Connector)connectorManagementService.getServiceInstance(serviceInstanceUuid);
		
		//Get connector for service instance
		if (connector == null) {
			logger.error("Cannot get connector for service instance" + serviceInstanceUuid);
			return false;
		}
		
		// Both catch blocks do the same work: they log the failure, store an ERROR handle carrying
		// the exception message in place of latestHandle, and return false.
		try
		{
			enableServiceForUser(user, connector);
		}
		catch (CloudServiceException e)
		{
			logger.error ("Error while registering user " + user.getUuid() + " on service " + serviceInstanceUuid, e);
			UserHandle errorHandle = new UserHandle (user, serviceInstanceUuid, null, e.getMessage(), UserHandle.State.ERROR);
			user = attemptUserHandleSave(user.getUuid(), errorHandle, latestHandle); //If successful, replace it 
			return false;
		}
		catch(Exception e)
		{
			logger.error ("Error while registering user " + user.getUuid() + " on service " + serviceInstanceUuid, e);
			UserHandle errorHandle = new UserHandle (user, serviceInstanceUuid, null, e.getMessage(), UserHandle.State.ERROR);
			user = attemptUserHandleSave(user.getUuid(), errorHandle, latestHandle); //If successful, replace it 
			return false;
		}
		//If a role is not attached due to some reasons, we will add an "INVALID" handle from here if the connector doesnt do it.
		UserHandle activeHandleFromConnector =  null;
		// The connector is expected to add its handle to this same user object during register; if
		// several ACTIVE handles match, the last one in iteration order wins.
		for (UserHandle handle : user.getUserHandles()) {
			if (handle.getServiceInstanceUuid().equals(serviceInstanceUuid) && handle.getState().equals(UserHandle.State.ACTIVE)) {
				activeHandleFromConnector = handle;
			}
		}
		if (activeHandleFromConnector == null) {
			// The message key itself is stored as the handle's data, marking a user the connector
			// created without an active role.
			UserHandle invalidHandle = new UserHandle (user, serviceInstanceUuid, null, "connector.user.creation.failed.missing.role", UserHandle.State.INVALID);
			user = attemptUserHandleSave(user.getUuid(), invalidHandle, latestHandle);
			return false;
		}
		//Remove provisioning handle and sign up the user.
		user = attemptUserHandleSave(user.getUuid(), activeHandleFromConnector, latestHandle);
		return true;
	}

	/**
	 * Reloads the user by uuid so the tenant's account type is read from the stored record. The
	 * controls map is passed to the connector even when it is null or empty, unlike the tenant
	 * variant. Any exception, including one from the reload, gives false.
	 */
	@Transactional
	public boolean setControls(User user,String serviceInstanceUuid) {
		try {
			user = userService.get(user.getUuid());
			Connector connector = (Connector)connectorManagementService.getServiceInstance(serviceInstanceUuid);
			if (connector == null) {
				logger.error("Cannot get connector for service instance" + serviceInstanceUuid);
				return false;
			}
			// Controls are looked up by the tenant's account type and the connector's own instance
			// uuid.
			Map<String, String> controls = serviceInstanceConfigurerService.getConfiguration(user.getTenant().getAccountType(), connector.getServiceInstanceUUID());
			logger.debug("###Updating Service Controls based on source account type for: " + user.getUsername());
			logger.info("###SPI Calling UserLifeCycleHandler().setControls(User, controls) for instance:" + connector.getServiceInstanceUUID()+ " user:" + user.getUsername());
			connector.getUserLifeCycleHandler().setControls(user, controls);
			logger.info("###SPI Called UserLifeCycleHandler().setControls(User, controls) for instance:" + connector.getServiceInstanceUUID());
		}
		catch (Exception e) {
			logger.error ("Error while setting controls for user " + user.getUuid() + " on service " + serviceInstanceUuid, e);
			return false;
		}
		return true;
	}
	
	
	@Transactional
	public void enableServicePre(Tenant tenant, String uuid, Map<String,String> accountConfig, boolean enableAllUsers) {
		logger.info ("### Event Sending enable service request for tenant : " + tenant.getUuid() +"for service : " + uuid);
		TenantHandle latestHandle = tenantService.getLatestTenantHandle(tenant.getUuid(), uuid);
		// Any existing handle not in ERROR state, such as PROVISIONING or ACTIVE, stops the
		// request. A previous ERROR, or no handle at all, lets provisioning start again.
		if (latestHandle != null && !latestHandle.getState().equals(TenantHandle.State.ERROR))
		{
			logger.debug("### enableServiceForTenant: Tenant " +tenant.getName() + " is already signed up for the instance: " +uuid);
			return;
		}
		Connector connector = (Connector)connectorManagementService.getServiceInstance(uuid);
		if (connector == null) {
			logger.error("enableServiceForTenant: Cannot get connector for service instance" + uuid + " returning empty list ");
			// The failure is recorded only on the in-memory tenant: an existing handle is changed
			// in place, or a new ERROR handle is added via addHandle. No tenantService update is
			// made here, and no event is published.
			if (latestHandle != null) {
				latestHandle.setState(TenantHandle.State.ERROR);
				latestHandle.setData(messageSource.getMessage("error.enable.service.failed", null, tenant.getOwner().getLocale()));
			}
			else {
				latestHandle = new TenantHandle(tenant, uuid, accountConfig, TenantHandle.State.ERROR, messageSource.getMessage("error.enable.service.failed", null, tenant.getOwner().getLocale()));
				tenant.addHandle(latestHandle);
			}
			return;
		}
		// The "{}" default is never sent, because a serialisation failure returns before the event
		// is built.
		String accountConfigJson = "{}";
		try
		{
			accountConfigJson = JSONUtils.toJSONString(accountConfig);
		}
		catch (Exception e) {
			logger.error(e);
			if (latestHandle != null) {
				latestHandle.setState(TenantHandle.State.ERROR);
				latestHandle.setData(messageSource.getMessage("error.enable.service.failed", null, tenant.getOwner().getLocale()));
			}
			else {
				latestHandle = new TenantHandle(tenant, uuid, accountConfig, TenantHandle.State.ERROR, messageSource.getMessage("error.enable.service.failed", null, tenant.getOwner().getLocale()));
				tenant.addHandle(latestHandle);
			}
			return;
		}
	
		//This will create a new handle, and mark the existing one as obsolete
		TenantHandle provisioningHandle = new TenantHandle(tenant, uuid, accountConfig, TenantHandle.State.PROVISIONING,null);
		// tenant is reassigned to the returned entity, so the published event carries the tenant
		// as updated with the PROVISIONING handle.
		tenant = tenantService.updateTenantHandles(tenant.getUuid(), provisioningHandle, latestHandle);

		// The event carries the serialised account config and the enableAllUsers flag for whoever
		// handles the registration step.
		context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new ServiceAccountRegisterEvent(tenant.getUuid(), uuid, accountConfigJson, enableAllUsers)));

	}
	
	// After enabling service for tenant.  
	@Transactional 
	public synchronized boolean enableServicePost(Tenant tenant, String uuid, Map<String,String> accountConfig) {
		logger.info ("### Event Received enable service request for tenant : " + tenant.getUuid() +"for service : " + uuid);
		TenantHandle latestHandle = tenantService.getLatestTenantHandle(tenant.getUuid(), uuid);
		if (latestHandle != null && latestHandle.getState().equals(TenantHandle.State.ACTIVE))
		{
			logger.debug("### enableServiceForTenant: Tenant " +tenant.getName() + " is already signed up for the instance: " +uuid);
			return false;
		}
		Connector connector = (Connector)connectorManagementService.getServiceInstance(uuid);
		if (connector == null) {
			logger.error("enableServiceForTenant: Cannot get connector for service instance" + uuid + " returning empty list ");
			return false;
		}
		try {
			enableService(tenant, connector, accountConfig);
		} catch (CloudServiceException e) {
            logger.error ("Error while registering tenant " + tenant.getUuid() + " on service " + uuid, e);
			TenantHandle errorHandle = new TenantHandle(tenant, uuid, accountConfig, TenantHandle.State.ERROR, e.getMessage());
			tenant = attemptTenantHandleSave(tenant.getUuid(), errorHandle, latestHandle); //If successful, replace it 
			return false;
		} catch(Exception e) {
            logger.error ("Error while registering tenant " + tenant.getUuid() + " on service " + uuid, e);
			TenantHandle errorHandle = new TenantHandle(tenant, uuid, accountConfig, TenantHandle.State.ERROR, e.getMessage());
			tenant = attemptTenantHandleSave(tenant.getUuid(), errorHandle, latestHandle); //If successful, replace it 
			return false;
		}
		//Publish the event so that the listeners can do their processing
		context.publishEvent(new PortalEvent(tenant, actorService.getActor(), new CloudServiceActivation(uuid, tenant.getUuid())));
		eventClient.flush();
		//Find the active handle the connector put in the tenant.
		TenantHandle activeHandleFromConnector =  null;
		// As with users, the connector must have added its ACTIVE handle to this tenant object;
		// the last match wins.
		for (TenantHandle handle : tenant.getTenantHandles()) {
			if (handle.getServiceInstanceUuid().equals(uuid) && handle.getState().equals(TenantHandle.State.ACTIVE)) {
				activeHandleFromConnector = handle;
			}
		}		
		
		if (activeHandleFromConnector == null) {
			//A connector should either be throwing an exception or putting in active handle. If it doesnt puts any, think that operation as a failed and put error handle with error message.
			logger.error("Connector needs to put active handle in tenant or else it should throw an exception with proper message");
			TenantHandle errorHandle = new TenantHandle(tenant, uuid, accountConfig, TenantHandle.State.ERROR, "No handle returned from connector while enable service");
			tenant = attemptTenantHandleSave(tenant.getUuid(), errorHandle, latestHandle); //If successful, replace it 
			return false;
		}
		// Iterate through owner handles and find active handle.. In some cases the state can be invalid.
		UserHandle activeUserHandleFromConnector = null;
	    // The owner's ACTIVE user handle may be missing, for example when it is INVALID. In that
	    // case no user handle is saved.
	    for (UserHandle handle : tenant.getOwner().getUserHandles()) {
		   // The owner's user handles are scanned for an ACTIVE handle the connector created for
		   // this instance.
		   if (handle.getServiceInstanceUuid().equals(uuid) && handle.getState().equals(UserHandle.State.ACTIVE)) {
			   activeUserHandleFromConnector = handle;
		   }
	    }
	   
		//Save the owner's active user handle
		if (activeUserHandleFromConnector != null) {
			// null is passed as the handle to delete, so no earlier owner handle is replaced, and
			// the returned user is discarded.
			attemptUserHandleSave(tenant.getOwner().getUuid(), activeUserHandleFromConnector, null);
		}
		//Update Channel
		channelService.update(tenant.getSourceChannel());
		tenant = attemptTenantHandleSave(tenant.getUuid(), activeHandleFromConnector, latestHandle);
		return true;
	}
	
	/**
	 * The connector is called only when the configuration map is non-empty, and an empty or null
	 * map counts as success. A missing connector returns false directly. Any exception after the
	 * reload sets the flag to false, but the reload itself sits outside the try.
	 */
	@Transactional
	public boolean setControls(Tenant tenant, String uuid) {
		//Find the tenant , its instance and call the connector
		tenant = tenantService.get(tenant.getUuid());
		boolean setControlsSuccess = true;
		try {
			Connector connector = (Connector)connectorManagementService.getServiceInstance(uuid);
			//Get connector for service instance
			if (connector == null) {
				logger.error("Cannot get connector for service instance" + uuid + ". Cannot set controls.");
				return false;
			}
			Map<String, String> controls = serviceInstanceConfigurerService.getConfiguration(tenant.getAccountType(), uuid);
			if (controls != null && controls.size() > 0) {
				logger.debug("###Updating Service Controls based on source account type for: " + tenant.getAccontHolderName());
				logger.info("###SPI Calling AccountLifeCycleHandler().setControls(Tenant, accountConfig) for instance:" + connector.getServiceInstanceUUID()+ " tenant:" + tenant.getName());
				connector.getAccountLifeCycleHandler().setControls(tenant, controls);
				logger.info("###SPI Called AccountLifeCycleHandler().setControls(Tenant, accountConfig) for instance:" + connector.getServiceInstanceUUID());
			}
		}
		catch(Exception e) {
			logger.error ("Error while setting controls for tenant " + tenant.getUuid() + " on service " + uuid, e);
			setControlsSuccess = false;
		}
		return setControlsSuccess;
	}
	
	/**
	 * Saves a user handle change with up to 20 attempts, sleeping one second after each optimistic
	 * locking failure, so a call can take about 20 seconds before giving up. It returns the
	 * updated user, or null if every attempt failed. Other exceptions propagate to the caller.
	 */
	private User attemptUserHandleSave(String userUuid, UserHandle handleToAdd, UserHandle handleToDelete) {
		int count = 0;
		User user = null;
		//Retry on optimistic locking failures, up to 20 attempts
		while (count < 20) {
			try {
				user = userService.updateUserHandles(userUuid, handleToAdd, handleToDelete);
				// On success the loop ends through the break below, so this ++count only numbers
				// the attempt in the message.
				logger.debug("Succeeded while trying to save " + handleToAdd.getState().name() + " user handle for user" + userUuid + " on service " + handleToAdd.getServiceInstanceUuid() + " in attemt : " + ++count);
			}
			catch (HibernateOptimisticLockingFailureException ex) {
				try {
					Thread.sleep(1000);//Sleep for a second and let processing continue..
				}
				catch(InterruptedException e1) {
					logger.debug ("Error in Thread.sleep(). Ignoring and proceeding...");
				}
				// This ++count inside the log message is the only place the counter advances on
				// failure; without it the loop would never end. Example: three failures leave
				// count at 3, and a fourth, successful try logs "attemt : 4".
				logger.debug("Got Hibernate oprimistic locking exception while trying to save "+ handleToAdd.getState().name() + " user handle for user" + userUuid + " on service " + handleToAdd.getServiceInstanceUuid() + " in attemt : " + ++count + ". Retrying...");
				continue;
			}
			break;
		}
		return  user;
	}

	
	/**
	 * Tenant counterpart of attemptUserHandleSave, with the same 20 attempts, one-second sleeps,
	 * and null result after all attempts fail.
	 */
	private Tenant attemptTenantHandleSave(String tenantUuid, TenantHandle handleToAdd, TenantHandle handleToDelete) {
		int count = 0;
		Tenant tenant = null;
		//Retry on optimistic locking failures, up to 20 attempts
		while (count < 20) {
			try {
				tenant = tenantService.updateTenantHandles(tenantUuid, handleToAdd, handleToDelete);
				logger.debug("Succeeded while trying to save " + handleToAdd.getState().name() + " tenant handle for tenant" + tenantUuid + " on service " + handleToAdd.getServiceInstanceUuid() + " in attemt : " + ++count);
			}
			catch (HibernateOptimisticLockingFailureException ex) {
				try {
					Thread.sleep(1000);//Sleep for a second and let processing continue..
				}
				catch(InterruptedException e1) {
					logger.debug ("Error in Thread.sleep(). Ignoring and proceeding...");
				}
				// As in the user helper, the ++count in this message is what bounds the retries.
				logger.debug("Got Hibernate oprimistic locking exception while trying to save "+ handleToAdd.getState().name() + " tenant handle for tenant" + tenantUuid + " on service " + handleToAdd.getServiceInstanceUuid() + " in attemt : " + ++count + ". Retrying...");
				continue;
			}
			break;
		}
		return  tenant;
	}

	/**
	 * A connector whose status is false causes a CloudServiceException, which enableServicePost
	 * stores as an ERROR handle carrying this message.
	 */
	private void enableServiceForUser(User user, Connector connector) {
		if (connector.getStatus()) {
			logger.info("###SPI Calling UserLifeCycleHandler().register(User) for instance:" + connector.getServiceInstanceUUID()+ " user:" + user.getUsername());
			connector.getUserLifeCycleHandler().register(user);
			logger.info("###SPI Called UserLifeCycleHandler().register(User) for instance:" + connector.getServiceInstanceUUID());
		}
		else {
			throw new CloudServiceException("Could not enable service for " + user.getUsername() +"; Connector instance uuid:" + connector.getServiceInstanceUUID() +" is down.");
		}
	}
	
	/**
	 * Throws CloudServiceException for a null or inactive connector. The caller already rejects a
	 * null connector, so in practice only the status check fires there.
	 */
	private void enableService(Tenant tenant, Connector connector, Map<String,String> accountConfig) {
		logger.debug("###Signing up tenant: " + tenant.getAccontHolderName());
		if (connector == null || !connector.getStatus()) {
			throw new CloudServiceException("Could not enable service for "+tenant.getName() +"; Connector might be down.");
		}
		logger.info("###SPI Calling AccountLifeCycleHandler().register(Tenant, accountConfig) for instance:" + connector.getServiceInstanceUUID()+ " tenant:" + tenant.getName());
		connector.getAccountLifeCycleHandler().register(tenant, accountConfig);
		logger.info("###SPI Called AccountLifeCycleHandler().register(Tenant, accountConfig) for instance:" + connector.getServiceInstanceUUID());
	}
	
}
