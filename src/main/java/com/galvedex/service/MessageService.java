package com.galvedex.service;

import java.util.Locale;

/**
 * arguments may be null when the message needs no arguments.
 */
public interface MessageService {
	
	/**
	 * Obtain the message for the given code.
	 * @param code
	 * @param arguments can be null
	 * @return
	 */
	public String getMessage(String code, String[] arguments, Locale locale);

}
