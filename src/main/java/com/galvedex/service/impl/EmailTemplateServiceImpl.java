/*
 * Edits the email templates stored through EmailTemplatesDAO, renders them with Velocity and sends
 * test mails. Both rendering methods put imageURL and baseURL into the caller's model, built from
 * the public host, port, context path and secure flag. They then look up the template row for the
 * name and locale and merge the Velocity resource named by the row's templateNameLocale.
 * updateTemplate saves text only when HtmlSanitizerService accepts it. sendTestEmail publishes a
 * PortalEvent that carries an EmailTemplateEvent and records a user-scoped event.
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

    @Autowired
    EmailTemplatesDAO emailTemplateDAO;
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

    @Transactional
    public void updateTemplate(String template, String templateText, Locale locale, String currentLocale)
            throws HtmlNotSanitizedException {
        // Text that fails the check throws HtmlNotSanitizedException with a message localized to
        // locale, and the stored row is left untouched. currentLocale, not locale, selects which
        // row is changed.
        if(this.htmlSanitizerService.isValid(templateText)) {
            EmailTemplates emailtemplate = this.emailTemplateDAO.findTemplateNameByLocale(template, currentLocale);
            emailtemplate.setTemplateText(templateText);
            emailtemplate.setLastUpdatedAt(new Date());
            this.emailTemplateDAO.save(emailtemplate);
            // Flushing sends the update now, so a database error surfaces inside this call rather
            // than at commit.
            this.emailTemplateDAO.flush();
        }
        else {
            String emailNotSafe = this.messageSource.getMessage("ui.email.templates.error.not.safe", null, locale);
            throw new HtmlNotSanitizedException(emailNotSafe);
        }
    }

    @Override
    @Transactional
    public String getInvoiceEmailTemplateAsStringByLocale(String template, Map<String, Object> model, String locale) {
        logger.debug("Enterin getEmailTemplateAsString");
        // The image URL carries the configured image path, while the base URL below uses an empty
        // path and so points at the context root.
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
        URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "", config
                .isSecure());
        // The caller's model is changed in place, and any imageURL or baseURL already in it is
        // overwritten.
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("inputTemplateName", template);
        parameters.put("inputlocale", locale);
        String query = "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
        // Unlike getEmailTemplateAsStringByLocale, this lookup has no en_US fallback. Only the
        // first row is used, and an empty result makes get(0) throw IndexOutOfBoundsException.
        List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
        logger.debug("Email template name : " + emailTemplates.get(0).getId().toString());
        String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
        // The merged text is returned whole, including any html and body tags, with the template
        // read as UTF-8.
        return VelocityEngineUtils.mergeTemplateIntoString(velocity, templateNameLocale, "UTF-8", model);
    }

    @Override
    @Transactional
    public String getEmailTemplateAsStringByLocale(String template, Map<String, Object> model, String locale) {
        logger.debug("Enterin getEmailTemplateAsString");
        URL url = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), config
                .getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
        URL baseURL = new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "", config
                .isSecure());
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("inputTemplateName", template);
        parameters.put("inputlocale", locale);
        String query = "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
        List<EmailTemplates> emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
        // If for the current locale the mail template doesn't exist then use en_US
        if (emailTemplates.isEmpty()) {
            parameters.put("inputlocale", "en_US");
            query = "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
            // If en_US is also missing, get(0) below throws IndexOutOfBoundsException.
            emailTemplates = emailTemplateDAO.findByQuery(query, parameters, null);
        }

        logger.debug("Email template name : " + emailTemplates.get(0).getId().toString());
        String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
        String text = VelocityEngineUtils.mergeTemplateIntoString(velocity, templateNameLocale, "UTF-8", model);
        // When both tags are present, only the text between the first <body> and the last </body>
        // is kept; the 6 is the length of "<body>". For example, "<html><body>Hi</body></html>"
        // yields "Hi". A body tag that has attributes does not match, so the full text is
        // returned.
        if (text.indexOf("<body>") > -1 && text.indexOf("</body>") > -1) {
            text = text.substring((text.indexOf("<body>") + 6), text.lastIndexOf("</body>"));
        }
        logger.trace("Leaving getEmailTemplateAsString " + "EmailString is:" + text);
        return text;

    }

    public List<EmailTemplates> getAllTemplatesByLocale(String filterBy, int page, int perPage, String locale) {
        SearchParams params = new SearchParams();
        String sortColumn = "id";
        // For example, page 3 with perPage 10 starts at offset 20 and returns up to 10 rows. A
        // zero or negative page or perPage sets no start and no limit.
        if (page > 0 && perPage > 0) {
            int offset = (page - 1) * perPage;
            params.setStart(offset);
            params.setMaxResults(perPage);
        }
        Map<String, Object> conditions = new HashMap<String, Object>();
        // Codes 0 to 4 select a category, and null, empty and "All" count as 0. Any other value
        // adds no category condition, so templates of every category in the locale are returned.
        if (filterBy == null || filterBy.equals("") || filterBy.equals("All") || filterBy.equals("0")) {
            conditions.put("category", EmailTemplates.Category.EMAILS);
        } else if (filterBy.equals("1")) {
            conditions.put("category", EmailTemplates.Category.INCLUDES);
        } else if (filterBy.equals("2")) {
            conditions.put("category", EmailTemplates.Category.STYLES);
        } else if (filterBy.equals("3")) {
            conditions.put("category", EmailTemplates.Category.INVOICES);
        } else if (filterBy.equals("4")) {
            conditions.put("category", EmailTemplates.Category.CONTENTS);
        }
        params.setOrderBy(sortColumn, SearchParams.Order.ASC);
        conditions.put("locale", locale);
        return emailTemplateDAO.findByCriteria(params, conditions);
    }
    
    @Override
    public EmailTemplates getEmailTemplateByLocale(String template, String locale) {        
        return emailTemplateDAO.findTemplateNameByLocale(template, locale);
    }
    
    public void sendTestEmail(String requestedTemplate, String emailId, User user, String locale) {

        EmailTemplateEvent emailTemplateEvent = new EmailTemplateEvent(requestedTemplate, emailId, locale);
        // The event records the actor from actorService together with the requested template,
        // address and locale.
        this.context.publishEvent(new PortalEvent("Portal Service", actorService.getActor(), emailTemplateEvent));
        String message = "test.mail.sent";
        String messageArguments = emailTemplateEvent.getRequestedTemplate().toString();
        // Records an INFORMATION event for the given user with message key test.mail.sent and the
        // template name as its argument.
        Event alert = new Event(new Date(), message, messageArguments, user, Event.Source.PORTAL, Event.Scope.USER,
                Event.Category.SYSTEM, Event.Severity.INFORMATION, true);
        eventService.createEvent(alert, false);
    }
}
