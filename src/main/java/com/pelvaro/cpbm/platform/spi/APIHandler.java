/*
 * Contract for serving a named API. getAPICall builds an APICall from a servlet request and a
 * user, and that APICall type is what the voters, execute and getErrorResponse all take.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.User;
import com.galvedex.service.exceptions.CloudServiceApiException;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

public interface APIHandler {

	public APICall getAPICall(HttpServletRequest request, User user);
	
	public List<APIAccessDecisionVoter> getAPIAccessDecisionVoters();

	public APIResponseObject execute(APICall call);
	
	public APIResponseObject getErrorResponse(APICall call, CloudServiceApiException e, int responseCode);

}
