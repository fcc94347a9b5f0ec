/*
 * Lists SentEmail records: all of them, or those matching one recipient address or one subject.
 */
package com.galvedex.persistence;

import com.galvedex.model.SentEmail;

import java.util.List;

public interface SentEmailDAO extends GenericDAO<SentEmail> {

	public List<SentEmail> findSentEmailByToEmailAddress(String emailAddress);
	
	public List<SentEmail> findSentEmailBySubject(String subject);
	
	public List<SentEmail> findAllSentEmail();
	
}
