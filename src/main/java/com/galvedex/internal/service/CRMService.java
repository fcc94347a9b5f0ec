package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.model.Address;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import org.springframework.security.access.prepost.PreAuthorize;

/**
 * A connector that keeps CRM accounts and contacts in step with tenants and users. The write
 * methods need write permission on the target or ROLE_TICKET_MANAGEMENT.
 */
public interface CRMService extends BaseConnector {
    /**
     * MODULE and COMPONENT identify this connector within the integration settings.
     */
    static final String MODULE = "Integration";
    static final String COMPONENT = "CRM";

    /** 
     * This method creates CRM account with proper address
     * @param tenant - tenant for CRM account.
     * @param address - address for CRM account.
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasAnyRole('ROLE_TICKET_MANAGEMENT')")
    public void createCRMAccount(Tenant tenant, Address address);

    /**
     * This method creates CRM contact with information from user.
     * @param user - user for CRM contact.
     * @return - CRM Id for user.
     */
    @PreAuthorize("hasPermission(#user,'write') or hasAnyRole('ROLE_TICKET_MANAGEMENT')")
    public String createCRMContact(User user);

    /**
     * This method updates CRM contact with information from user. CRM Contact is found from 
     * user.getCRMProperties().getUserContactId().
     * @param user - User for CRM contact.
     */
    @PreAuthorize("hasPermission(#user,'write') or hasAnyRole('ROLE_TICKET_MANAGEMENT')")
    public void updateCRMContact(User user);

    /**
     * This method updates CRM Account.
     * CRM Account is found from user.getCRMProperties().getAccountContactId().
     * Ensure tenant is a valid CORPORATE account.
     * @param tenant - Tenant for CRM Account.
     */
    @PreAuthorize("hasPermission(#tenant,'write') or hasAnyRole('ROLE_TICKET_MANAGEMENT')")
    public void updateCRMAccount(Tenant tenant);

    /**
     * this method will provide information about whether the CRM needs to be updated or not because of 
     * change in user profile.
     * @param currentUser - current User which contains new values.
     * @param oldUser - oldUser, useful for comparing old values with new values.
     * @return information of whether to update CRM or not.
     */
    public boolean crmUpdateRequired(User currentUser, User oldUser);

}
