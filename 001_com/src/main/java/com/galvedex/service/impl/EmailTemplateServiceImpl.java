/*
 * Manages the locale-specific email templates kept through the DAO and renders them with Velocity.
 * The rendering methods first add imageURL and baseURL to the caller's model. Both are built from
 * the public host, port, context path and secure flag. The methods then look up the template row
 * by name and locale and merge the Velocity template named by that row's templateNameLocale. Edits
 * pass through the HTML sanitizer before being saved and flushed. Listing pages filters by
 * category and locale. A test email is sent by publishing a portal event and then recording an
 * informational event for the user.
 */
package com.galvedex.service.impl;

import com.galvedex.event.EmailTemplateEvent;
import com.galvedex.event.PortalEvent;
import com.galvedex.internal.service.ActorService;
import com.galvedex.internal.service.EventService;
import com.galvedex.internal.service.HtmlSanitizerService;
import com.galvedex.model.EmailTemplates;
import com.galvedex.model.Event;
import com.galvedex.model.User;
import com.galvedex.persistence.EmailTemplatesDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.SearchParams;
import com.galvedex.service.EmailTemplateService;
import com.galvedex.service.exceptions.HtmlNotSanitizedException;
import com.galvedex.utils.URL;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.velocity.VelocityEngineUtils;

@Service("emailTemplateService")
public class EmailTemplateServiceImpl implements EmailTemplateService {
	private static Logger logger = Logger.getLogger(EmailTemplateServiceImpl.class);

	@Autowired EmailTemplatesDAO emailTemplateDAO;
	@Autowired
	protected ApplicationContext context;
	@Autowired
	protected ActorService actorService;
	@Autowired
	private EventService eventService;
	@Autowired
	private Configuration config;

	@Autowired
	private HtmlSanitizerService htmlSanitizerService;

	@Resource(name = "messageSource")
	protected MessageSource messageSource;

	@Resource(name="velocityEngine")
	private VelocityEngine velocity;


	/**
	 * Saves only after the sanitizer accepts the text; otherwise nothing is written and the
	 * exception carries the localized not-safe message. The row is looked up by currentLocale,
	 * while locale only localizes that message. flush pushes the change to the database inside the
	 * transaction instead of waiting for commit.
	 */
	@Transactional
	public void updateTemplate(String template, String templateText, Locale locale, String currentLocale) throws HtmlNotSanitizedException {
			if(htmlSanitizerService.isValid(templateText)) {
					EmailTemplates emailtemplate = emailTemplateDAO.findTemplateNameByLocale(template, currentLocale);
					emailtemplate.setTemplateText(templateText);
					emailtemplate.setLastUpdatedAt(new Date());
					emailTemplateDAO.save(emailtemplate);
					emailTemplateDAO.flush();
			} else {
				String emailNotSafe = messageSource.getMessage("ui.email.templates.error.not.safe", null, locale);
				throw new HtmlNotSanitizedException(emailNotSafe);
			}

	}

	@Override
	@Transactional
	public String getInvoiceEmailTemplateAsStringByLocale(
			String template, Map<String, Object> model, String locale) {
		logger.debug("Enterin getEmailTemplateAsString");
		// imageURL points at the configured image path under the context, and baseURL is the same
		// host, port and context with an empty path. Both are written into the caller's map, so
		// the caller sees them after the call.
		URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
		URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "", config.isSecure());
		model.put("imageURL", url);
		model.put("baseURL", baseURL);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("inputTemplateName", template);
		parameters.put("inputlocale", locale);
		String query = "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
		// There is no locale fallback here: if no row matches, get(0) throws
		// IndexOutOfBoundsException to the caller. The merged text is returned whole, with any
		// body tags kept.
		List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
		logger.debug("Email template name : " +emailTemplates.get(0).getId().toString());
		String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
		String text = VelocityEngineUtils.mergeTemplateIntoString(velocity, templateNameLocale, "UTF-8", model);
		return text;
		
	}
	
	@Override
	@Transactional
	public String getEmailTemplateAsStringByLocale(
			String template, Map<String, Object> model, String locale) {
		logger.debug("Enterin getEmailTemplateAsString");
		// set context path and include them as part of model
		URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
		URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "", config.isSecure());
		model.put("imageURL", url);
		model.put("baseURL", baseURL);
		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("inputTemplateName", template);
		parameters.put("inputlocale", locale);
		String query = "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
		List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
		// When nothing exists for the requested locale, the query is retried with en_US. If that
		// also finds nothing, get(0) below throws IndexOutOfBoundsException.
		if (emailTemplates.isEmpty()) {
				parameters.put("inputlocale", "en_US");
				query = "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
				emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
		}

		logger.debug("Email template name : " +emailTemplates.get(0).getId().toString());
		String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
		String text = VelocityEngineUtils.mergeTemplateIntoString(velocity, templateNameLocale, "UTF-8", model);

		// Keeps only what lies between the first <body> and the last </body>; the 6 skips the
		// opening tag itself. For "<html><body>Hi</body></html>" the result is "Hi". Text lacking
		// either tag is returned unchanged.
		if ((text.indexOf("<body>") > -1) && (text.indexOf("</body>") > -1)) {		
			text = text.substring((text.indexOf("<body>") + 6), text.lastIndexOf("</body>"));
		}
		logger.trace("Leaving getEmailTemplateAsString EmailString is:"+text);
		return text;
	}



	/**
	 * page is 1-based: page 3 with perPage 20 gives start 40 and at most 20 rows. If either value
	 * is zero or negative, no paging is set and all matching rows come back.
	 */
	public List<EmailTemplates> getAllTemplatesByLocale(String filterBy, int page, int perPage, String locale) {
		SearchParams params = new SearchParams();
		String sortColumn = "id";

		if (page > 0 && perPage > 0) {
			int offset = ((page - 1) * perPage);
			params.setStart(offset);
			params.setMaxResults(perPage);
		}
		Map<String, Object> conditions = new HashMap<String, Object>();
		// A null, empty, "All" or "0" value selects the Emails category, while "1", "2" and "3"
		// select Includes, Styles and Invoices. Any other value adds no category condition, so
		// only the locale filters the result.
		if (filterBy != null && !filterBy.equals("") && !filterBy.equals("All") && !filterBy.equals("0")) {
			if (filterBy.equals("1")) {
				conditions.put("category", EmailTemplates.Category.Includes);
			} else if (filterBy.equals("2")) {
				conditions.put("category", EmailTemplates.Category.Styles);
			} else if (filterBy.equals("3")) {
				conditions.put("category", EmailTemplates.Category.Invoices);
			}
		} else {
			conditions.put("category", EmailTemplates.Category.Emails);
		}
		params.setOrderBy(sortColumn, SearchParams.Order.ASC);
		conditions.put("locale", locale);
		return emailTemplateDAO.findByCriteria(params, conditions);
	}

	@Override
	public EmailTemplates getEmailTemplateByLocale(String template, String locale) {
		return emailTemplateDAO.findTemplateNameByLocale(template, locale);
	}

	/**
	 * The event carries the template and the address. The alert recorded afterwards uses the
	 * event's requested template as the argument for the test.mail.sent message key.
	 */
	public void sendTestEmail(String requestedTemplate, String emailId, User user, String locale) {

		EmailTemplateEvent emailTemplateEvent =  new EmailTemplateEvent(requestedTemplate,emailId, locale);
		context.publishEvent(new PortalEvent("Portal Service", actorService.getActor(), emailTemplateEvent));

		String message = "test.mail.sent";
		String messageArguments = emailTemplateEvent.getRequestedTemplate().toString();
		Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL,
				Event.Scope.USER, Event.Category.SYSTEM, Event.Severity.INFORMATION, true);
		eventService.createEvent(alert, false);
	}

}
