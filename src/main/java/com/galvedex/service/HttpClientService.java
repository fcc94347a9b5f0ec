/*
 * Declares one method that hands out an Apache HttpClient for issuing HTTP requests.
 */
package com.galvedex.service;

import org.apache.http.client.HttpClient;

public interface HttpClientService {
	public HttpClient getHttpClient();
}
