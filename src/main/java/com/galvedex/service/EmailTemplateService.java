/*
 * Declares locale-aware email template handling: updating a template body, listing with a filter
 * and paging, and rendering a named template with an argument map to a String, with a separate
 * invoice variant. It also declares fetching the stored template and sending a test message to a
 * recipient.
 */
package com.galvedex.service;

import com.galvedex.model.EmailTemplates;
import com.galvedex.model.User;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface EmailTemplateService {

	/**
	 * Takes both a Locale object and a currentLocale string.
	 */
	public void updateTemplate(String template, String emailBody,Locale locale,String currentLocale);

	public List<EmailTemplates> getAllTemplatesByLocale(String filterBy, int firstResult,int maxResults, String locale);

	public String getEmailTemplateAsStringByLocale(String templateName,Map<String, Object> args, String locale);
	
	public String getInvoiceEmailTemplateAsStringByLocale(String templateName,Map<String, Object> args, String locale);

	public EmailTemplates getEmailTemplateByLocale(String templateName,String locale);

	void sendTestEmail(String templateName,String recipient, User user,String locale);

}
