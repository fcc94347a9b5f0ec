package com.galvedex.service;

import com.galvedex.model.Tenant;
import com.galvedex.model.TrialAccount;
import com.galvedex.service.exceptions.TrialCodeInvalidException;

import java.util.List;

/**
 * Interface for performing Trial Account management.
 * 
 */
public interface TrialService {

    /**
     * This method must be called to register a user that is coming in through a trial signup.
     * Generates and returns a new Trial Account based on the input. The created trial account
     * is cached properly in the system before the method returns.
     * <p/>
     * Before the method returns, a run is made to take care of any additional tasks
     * that are based purely on changing a Tenant's state, usually to Active. 
     *
     *
     * @param campaignCode the campaign code of the trial request.
     * @param tenant the Tenant making the trial request.
     * @throws com.galvedex.service.exceptions.TrialCodeInvalidException
     * thrown if the campaign code is invalid or no longer active.
     * @return the registered trial account, if the registration was successful.
     */
    public TrialAccount registerTrialAccount(String campaignCode, Tenant tenant) throws TrialCodeInvalidException;

    /**
     * Paged with plain int bounds, so neither bound can be null.
     */
    public List<TrialAccount> getActiveTrials(int firstResult, int maxResults);

    public void save(TrialAccount trialAccount);

    public void terminate(TrialAccount trialAccount, String termString);

   	/**
	 * Suspends a trial account, if it is active.
	 * 
	 * @param trialAccount the trial account to suspend
	 * @param reason the reason for the suspension
	 */
	public void suspend(TrialAccount trialAccount, String reason);

    public TrialAccount locate(Long trialId);

    /**
     * Still public without the modifier, since every interface method is. It may throw any checked
     * exception.
     */
    void investigateTrialExpiry(TrialAccount trialAccount) throws Exception;
}
