package com.pelvaro.cpbm.platform.spi;

/**
 * The reply of an APIHandler to one call: the HTTP response code and the response body; the fields
 * are set only in the constructor, as in APICall.
 */
public class APIResponseObject {

	private int responseCode;
	/**
	 * Untyped; callers cast it to whatever the handler put in.
	 */
	private Object response;

	/**
	 * With no setters, the code and body are fixed once built, though the body object itself may
	 * still change.
	 */
	public APIResponseObject(int responseCode, Object response){
		this.responseCode = responseCode;
		this.response = response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public Object getResponse() {
		return response;
	}

}
