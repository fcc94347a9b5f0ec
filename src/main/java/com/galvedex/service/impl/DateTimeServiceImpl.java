/*
 * Returns the current date and time as a new Date on each call, giving callers one injectable
 * source of the present moment.
 */
package com.galvedex.service.impl;

import com.galvedex.service.DateTimeService;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * DateTimeService Implementation.
 * 
 */
@Service("dateTimeService")
public class DateTimeServiceImpl implements DateTimeService {

	public Date getCurrentDate() {
		return new Date();
	}
}
