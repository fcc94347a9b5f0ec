package com.galvedex.event;

/**
 * Published when a test mail of an email template is requested: the template's name, the address
 * to send it to and the locale of the template.
 */
public class EmailTemplateEvent implements EventPayload {

	private static final long serialVersionUID = 1L;

	private final String requestedTemplate;
	/**
	 * The address the test mail goes to, not a user id.
	 */
	private final String emailId;
	/**
	 * A locale as plain text, kept serializable with the rest of the payload.
	 */
	private final String locale;

	public EmailTemplateEvent(String requestedTemplate, String emailId, String locale) {
		this.requestedTemplate = requestedTemplate;
		this.emailId = emailId;
		this.locale = locale;
	}

	public String getRequestedTemplate() {
		return requestedTemplate;
	}

	public String getEmailId() {
		return emailId;
	}

	public String getLocale() {
		return locale;
	}
}
