/*
 * Read-only carrier for one API request: the API name, the servlet request and the user. All three
 * are fixed in the constructor, and there are no setters.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.User;

import javax.servlet.http.HttpServletRequest;

public class APICall {

	private String apiName;
	private User user;
	private HttpServletRequest request;

	public APICall(String api, HttpServletRequest req, User u){
		this.apiName = api;
		this.request = req;
		this.user = u;
	}

	public String getApiName() {
		return apiName;
	}
	
	public HttpServletRequest getRequest() {
		return request;
	}
	
	public User getUser() {
		return this.user;
	}

}
