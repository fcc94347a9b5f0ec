/*
 * Declares one method that returns the current date, so callers obtain now through an injectable
 * service.
 */
package com.galvedex.service;

import java.util.Date;

public interface DateTimeService {
	public Date getCurrentDate();
}
