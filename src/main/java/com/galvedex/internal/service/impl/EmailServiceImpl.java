/*
 * Sends notification and support emails by merging Velocity templates, picked from the database by
 * template name and locale, with a caller-supplied model, and can record each message it builds.
 * Public entry points add imageURL and baseURL links to the model, choose a sender (the OUTBOUND
 * alias for support mail, INTERNAL for notifications, HELP_DESK for the name-based sender, or a
 * caller-given address) and a locale, then reach one of several private sendEmail overloads. Each
 * overload hands Spring's JavaMailSender a MimeMessagePreparator whose prepare method sets
 * recipients and subject, looks up the EmailTemplates row, renders the body and calls storeEmail,
 * so recording happens while the message is being built. Enum-template senders take the subject
 * from the model's "subject" entry or from the bundle key "email.subject." plus the lowercased
 * template name. Mail and Velocity failures are rethrown as EmailDeliveryException, which several
 * transactional entry points exempt from rollback.
 */
package com.galvedex.internal.service.impl;

import com.galvedex.internal.service.EmailService;
import com.galvedex.model.EmailTemplates;
import com.galvedex.model.SentEmail;
import com.galvedex.model.User;
import com.galvedex.persistence.EmailTemplatesDAO;
import com.galvedex.persistence.SentEmailDAO;
import com.galvedex.portal.config.Configuration;
import com.galvedex.portal.config.EmailAlias;
import com.galvedex.service.ConfigurationService;
import com.galvedex.service.exceptions.EmailDeliveryException;
import com.galvedex.utils.URL;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Resource;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.LocaleUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.VelocityException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.ui.velocity.VelocityEngineUtils;

/**
 * Service offers method to send email notifications.
 */
@Service("emailService")
public class EmailServiceImpl implements EmailService {

    private static Logger logger = Logger.getLogger(EmailServiceImpl.class);

    /**
     * Supplies the public host, port, context path, secure flag, image path, sender aliases,
     * default locale and the record-outgoing-email flag used by every send path.
     */
    @Autowired
    private Configuration config;

    /**
     * Each send passes a MimeMessagePreparator; its prepare runs when the sender builds the
     * message, so template lookup, rendering and storeEmail all happen inside the send call.
     */
    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private SentEmailDAO sentEmailDAO;

    @Autowired
    ConfigurationService configurationService;

    /**
     * Queried with an HQL string matching templateName and locale; the first result's
     * templateNameLocale is the Velocity resource that gets rendered.
     */
    @Autowired
    private EmailTemplatesDAO emailTemplateDAO;

    /**
     * Resolves subject lines, either from the key email.subject.<lowercased template name> or from
     * a caller-given key.
     */
    @Resource(name = "messageSource")
    private MessageSource messageSource;

    /**
     * Loads and renders the resource named by an EmailTemplates row's templateNameLocale.
     */
    @Resource(name = "velocityEngine")
    private VelocityEngine velocity;

    /**
     * These four lookups delegate straight to sentEmailDAO and only see rows written by
     * storeEmail, so they return nothing for mail built while recording was switched off.
     */
    public List<SentEmail> locateAllSentEmail() {
        return sentEmailDAO.findAllSentEmail();
    }

    public SentEmail locateSentEmailById(Long id) {
        return sentEmailDAO.find(id);
    }

    public List<SentEmail> locateSentEmailBySubject(String subject) {
        return sentEmailDAO.findSentEmailBySubject(subject);
    }

    public List<SentEmail> locateSentEmailByToEmailAddress(String toEmailAddress) {
        return sentEmailDAO.findSentEmailByToEmailAddress(toEmailAddress);
    }

    /*
     * This function uses configuration key to see if outgoing emails need to be persisted to the db.
     * If the configuration value is set, then the function creates a new SentEmail object and persists it.
     */
    @Transactional
    public void storeEmail(final String fromAddress, final String toAddress,
            final String ccAddress, final String bccAddress, final String subject,
            final String mailText) {
        // Checked on each call; when the setting is false the method does nothing and no record is
        // kept.
        final boolean storeEmail =
                config.getBooleanValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_record_outgoing_email);
        if (storeEmail) {
            SentEmail sentEmail = new SentEmail();
            sentEmail.setFromAddress(fromAddress);
            sentEmail.setToAddress(toAddress);
            sentEmail.setCcAddress(ccAddress);
            sentEmail.setBccAddress(bccAddress);
            sentEmail.setMailText(mailText);
            sentEmail.setSubject(subject);
            sentEmail.setSendDate(new Date());
            // The record is written while the message is being prepared, before transmission, so a
            // row can exist for a message that then fails to send; entry points marked
            // noRollbackFor EmailDeliveryException keep that row when delivery fails.
            sentEmailDAO.save(sentEmail);
        }
    }

    /**
     * Send an email to user with specified @{link EmailService.EmailTemplate} that contains model information.
     * 
     * @param template
     * @param model
     * @param to
     */
    @Override
    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void sendSupportEmail(EmailService.EmailTemplate template, Map<String, Object> model,
            User to) {
        // to must not be null; getUsername is called before anything is sent.
        logger.debug("###### In sendSupportEmail: to" + to.getUsername());
        // Null args means a bundle subject is resolved without placeholder values.
        sendEmailWithArgs(template, model, to, null);
        logger.debug("###### Out sendSupportEmail");
    }

    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void sendSupportEmail(EmailService.EmailTemplate template, Map<String, Object> model,
            User to, String[] args) {
        logger.debug("###### In sendSupportEmail: to" + to.getUsername());
        // args only fill placeholders of the bundle subject; they are ignored when the model
        // supplies its own "subject".
        sendEmailWithArgs(template, model, to, args);
        logger.debug("###### Out sendSupportEmail");
    }

    private void sendEmailWithArgs(EmailService.EmailTemplate template,
            Map<String, Object> model, User to, String[] args) {
        // imageURL points at the configured image path under the public host and context path,
        // while baseURL uses an empty path, giving templates absolute links to images and the
        // portal root; both go into the caller's map, which is changed in place.
        URL url =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(),
                        config.getValue(com.galvedex.portal.config.Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
        URL baseURL =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "",
                        config.isSecure());
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        // User-addressed support mail is sent from the OUTBOUND alias in the user's own locale,
        // resolved in the User overload of sendEmail.
        sendEmail(template, model, EmailAlias.OUTBOUND, to, args);
    }

    /**
     * Send an email from the @{link EmailAlias.INTERNAL} email address with specified @{link EmailService.EmailTemplate}
     * and  model information.
     * 
     * @param template
     * @param to
     * @param model
     */
    @Override
    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void notify(EmailService.EmailTemplate template, String to, Map<String, Object> model) {
        // The cast selects the overload whose third parameter is the CC list, so this call sends
        // with no CC recipients and no subject arguments.
        notify(template, to, (String[]) null, model);
    }

    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void notify(EmailService.EmailTemplate template, String to, Map<String, Object> model,
            String[] args) {
        // Forwards with no CC list but keeps args for the subject placeholders.
        notify(template, to, (String[]) null, model, args);
    }

    /**
     * Send an email to a specified email addresses with specified @{link EmailService.EmailTemplate} that contains model information.
     * 
     * @param template
     * @param to
     * @param ccList
     * @param model
     */
    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void notify(EmailService.EmailTemplate template, String to, String[] ccList,
            Map<String, Object> model) {
        logger.debug("###### In notify of ESI:" + to);
        notifyWithArguments(template, to, ccList, model, null);
        logger.debug("###### Out notify of ESI");
    }

    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void notify(EmailService.EmailTemplate template, String to, String[] ccList,
            Map<String, Object> model, String[] args) {
        logger.debug("###### In notify of ESI:" + to);
        notifyWithArguments(template, to, ccList, model, args);
        logger.debug("###### Out notify of ESI");
    }

    private void notifyWithArguments(EmailService.EmailTemplate template, String to,
            String[] ccList, Map<String, Object> model, String[] args) {

        // Same link values as the support paths; the caller's map gains imageURL and baseURL.
        URL url =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(),
                        config.getValue(Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
        URL baseURL =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "",
                        config.isSecure());
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        Locale locale = null;

        // the model's locale is used only when there are no CC recipients
        if (ccList == null || (ccList != null && ccList.length == 0)) {
            // Example: a model locale of fr with one CC address is ignored and the configured
            // default is used; a "locale" entry that is not a Locale fails this cast with
            // ClassCastException.
            locale = (Locale) model.get("locale");
        }

        // Covers both a model without a "locale" entry and any call that has CC recipients.
        if (locale == null) {
            locale = getDefaultLocale();
        }

        // Notifications go out from the INTERNAL alias.
        sendEmail(template, model, EmailAlias.INTERNAL, to, ccList, locale, args);
    }

    private void sendEmail(final EmailService.EmailTemplate template,
            final Map<String, Object> model, final EmailAlias from, final String toEmail,
            final Locale toLocale, final String[] args) {
        // Single recipient with no CC list.
        sendEmail(template, model, from, toEmail, (String[]) null, toLocale, args);
    }

    private void sendEmail(final EmailService.EmailTemplate template,
            final Map<String, Object> model, final EmailAlias from, final String toEmail,
            final String[] ccList, final Locale toLocale, final String[] args) {
        // The whole message is built inside the anonymous preparator, which reads the final
        // parameters it captures.
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    // bccAddress is never filled on this path; it only feeds the stored record as
                    // an empty string.
                    String fromAddress = "", bccAddress = "", subject = "";
                    StringBuffer ccAddresses = new StringBuffer();
                    // Non-multipart helper with UTF-8 encoding; this path adds no attachments.
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");

                    message.setTo(toEmail);
                    fromAddress = config.getEmailAlias(from);
                    message.setFrom(config.getEmailAlias(from));

                    // A model "subject" must be a String, since it is cast; otherwise a template
                    // constant FOO_BAR looks up email.subject.foo_bar in toLocale with args as
                    // placeholder values.
                    if (model.get("subject") != null) {
                        subject = (String) model.get("subject");
                    } else {
                        subject =
                                messageSource.getMessage(
                                        "email.subject." + template.name().toLowerCase(), args,
                                        toLocale);
                    }

                    if (ccList != null && ccList.length > 0) {
                        for (String ccAddress : ccList) {
                            message.addCc(ccAddress);
                            // The recorded CC string is semicolon-joined with a trailing
                            // semicolon, e.g. a@x and b@y become "a@x;b@y;".
                            ccAddresses.append(ccAddress + ";");
                        }
                    }

                    message.setSubject(subject);
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    // Rows are matched on the enum name and the locale's toString form, so a
                    // Locale for en_US matches only a row whose locale column is "en_US"; there is
                    // no fallback to the language alone or to the default locale.
                    String query =
                            "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";

                    parameters.put("inputTemplateName", template.name());
                    parameters.put("inputlocale", toLocale.toString());
                    // With no matching row the list is empty and get(0) throws
                    // IndexOutOfBoundsException inside prepare; when several rows match only the
                    // first is used.
                    List<EmailTemplates> emailTemplates =
                            emailTemplateDAO.findByQuery(query, parameters, null);

                    // Writes the matched row's id to standard output on every send, not to the
                    // logger.
                    System.out.println("Email template name : "
                            + emailTemplates.get(0).getId().toString());
                    String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
                    // Renders with the model, which by now holds imageURL and baseURL.
                    String text =
                            VelocityEngineUtils.mergeTemplateIntoString(velocity,
                                    templateNameLocale, "UTF-8", model);
                    // true marks the body as HTML.
                    message.setText(text, true);
                    // Records the same sender, subject and rendered text that go into the message.
                    storeEmail(fromAddress, toEmail, ccAddresses.toString(), bccAddress, subject,
                            text);
                }
            });
        } catch (MailException ex) {
            // JavaMailSender reports failures, including those raised while the preparator runs,
            // as MailException, which is rethrown as EmailDeliveryException.
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            logger.error("Error found...", ex);
            throw new EmailDeliveryException(ex);
        }
    }

    private void sendEmail(final EmailService.EmailTemplate template,
            final Map<String, Object> model, final EmailAlias from, final User to,
            final String[] args) {
        // A user without a stored locale gets the configured default, e.g. a null locale with
        // default "de" selects the de template row.
        Locale locale = to.getLocale();

        if (locale == null) {
            locale = getDefaultLocale();
        }

        // From here on only the user's email address and resolved locale are used.
        sendEmail(template, model, from, to.getEmail(), locale, args);
    }

    private void sendEmail(final EmailService.EmailTemplate template,
            final Map<String, Object> model, final File file, final EmailAlias from,
            final String to) {
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    String toAddress = to, fromAddress = "", subject = "";
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    // Attachments need a multipart message, so the helper is recreated in
                    // multipart mode when a file is given and the first helper is discarded.
                    if (file != null) {
                        message = new MimeMessageHelper(mimeMessage, true, "UTF-8");
                    }
                    // The recipient string may hold several addresses separated by semicolons,
                    // e.g. "a@x;b@y" gives two To recipients, while the record keeps the original
                    // string.
                    message.setTo(to.split(";"));
                    fromAddress = config.getEmailAlias(from);
                    message.setFrom(fromAddress);

                    // The model's locale is used whenever present, CC or not, and the subject
                    // lookup passes no placeholder arguments.
                    Locale locale = (Locale) model.get("locale");
                    if (locale == null) {
                        locale = getDefaultLocale();
                    }

                    if (model.get("subject") != null) {
                        // Any object works as a subject here because toString is used instead of a
                        // cast.
                        subject = model.get("subject").toString();
                    } else {
                        subject =
                                messageSource.getMessage(
                                        "email.subject." + template.name().toLowerCase(), null,
                                        locale);
                    }
                    message.setSubject(subject);
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    String query =
                            "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";

                    parameters.put("inputTemplateName", template.name());
                    parameters.put("inputlocale", locale.toString());
                    List<EmailTemplates> emailTemplates =
                            emailTemplateDAO.findByQuery(query, parameters, null);

                    System.out.println("Email template name : "
                            + emailTemplates.get(0).getId().toString());
                    String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
                    String text =
                            VelocityEngineUtils.mergeTemplateIntoString(velocity,
                                    templateNameLocale, "UTF-8", model);

                    message.setText(text, true);
                    // The attachment is named after the file's own name and is added after the
                    // body.
                    if (file != null) {
                        message.addAttachment(file.getName(), file);
                    }
                    // CC and BCC are recorded as empty strings because this path sets neither.
                    storeEmail(fromAddress, toAddress, "", "", subject, text);
                }
            });
        } catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * Template-free attachment send: subject and text are used as given, with no model, locale,
     * template lookup or bundle subject.
     */
    private void sendEmail(final File file, final EmailAlias from, final String to,
            final String subject, final String text) {
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    // Always multipart because an attachment is always added; file must not be
                    // null here or file.getName() throws NullPointerException.
                    MimeMessageHelper helper = new MimeMessageHelper(mimeMessage, true, "UTF-8");
                    String fromAddress = config.getEmailAlias(from);
                    String toAddress = to;
                    // Unlike the template attachment path, to is used as one address and is not
                    // split on semicolons.
                    helper.setTo(to);
                    helper.setFrom(fromAddress);
                    helper.setSubject(subject);
                    // Without the HTML flag the text goes out as plain text.
                    helper.setText(text);
                    helper.addAttachment(file.getName(), file);

                    // Records exactly the given subject and text, with empty CC and BCC.
                    storeEmail(fromAddress, toAddress, "", "", subject, text);
                }
            });
        } catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * Multi-recipient template sender. The subject is the model's "subject", else the one of the
     * message bundle. The toEmailAddresses array must not be null, but
     * ccEmailAddresses may be.
     */
    private void sendEmail(final EmailService.EmailTemplate template,
            final Map<String, Object> model, final EmailAlias from,
            final String[] toEmailAddresses, final String[] ccEmailAddresses) {
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    StringBuffer fromAddress = new StringBuffer(config.getEmailAlias(from));
                    StringBuffer toAddresses = new StringBuffer();
                    StringBuffer ccAddresses = new StringBuffer();
                    StringBuffer bccAddress = new StringBuffer();
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    // Each To address is added and appended to a semicolon-joined record string; a
                    // null array throws NullPointerException here, inside prepare.
                    for (String toAddress : toEmailAddresses) {
                        message.addTo(toAddress);
                        toAddresses.append(toAddress + ";");
                    }

                    if (ccEmailAddresses != null) {
                        for (String ccAddress : ccEmailAddresses) {
                            message.addCc(ccAddress);
                            ccAddresses.append(ccAddress + ";");
                        }
                    }
                    message.setFrom(fromAddress.toString());

                    // The model's locale applies even with CC recipients, unlike
                    // notifyWithArguments.
                    Locale locale = (Locale) model.get("locale");

                    if (locale == null) {
                        locale = getDefaultLocale();
                    }

                    // As on the single-recipient path, a "subject" in the model comes first.
                    String subject = (String) model.get("subject");
                    if (subject == null) {
                        subject = messageSource.getMessage("email.subject."
                                + template.name().toLowerCase(), null, locale);
                    }
                    message.setSubject(subject);
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    String query =
                            "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";

                    parameters.put("inputTemplateName", template.name());
                    parameters.put("inputlocale", locale.toString());
                    List<EmailTemplates> emailTemplates =
                            emailTemplateDAO.findByQuery(query, parameters, null);

                    System.out.println("Email template name : "
                            + emailTemplates.get(0).getId().toString());
                    String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();

                    String text =
                            VelocityEngineUtils.mergeTemplateIntoString(velocity,
                                    templateNameLocale, "UTF-8", model);
                    message.setText(text, true);
                    // All recorded address fields are semicolon-joined; bccAddress is never
                    // filled, so it records an empty string.
                    storeEmail(fromAddress.toString(), toAddresses.toString(),
                            ccAddresses.toString(), bccAddress.toString(), subject, text);
                }
            });
        } catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * Send an email from the @{link EmailAlias.OUTBOUND} email address with specified Email Template
     * and  model information.
     * 
     * @param template
     * @param model
     * @param toEmailAddresses
     * @param ccEmailAddresses
     */
    @Override
    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void sendSupportEmail(EmailService.EmailTemplate template, Map<String, Object> model,
            String[] toEmailAddresses, String[] ccEmailAddresses) {
        logger.debug("###### In sendSupportEmail");
        // Adds the same links as the other support paths, then sends from OUTBOUND to every listed
        // address in the model's locale or the default.
        URL url =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(),
                        config.getValue(com.galvedex.portal.config.Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
        URL baseURL =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "",
                        config.isSecure());
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        sendEmail(template, model, EmailAlias.OUTBOUND, toEmailAddresses, ccEmailAddresses);
        logger.debug("###### Out sendSupportEmail");
    }

    /**
     * Send an email with attachment from the @{link EmailAlias.OUTBOUND} email address with specified Email Template,
     * or with the given subject and text when no template is given.
     * 
     * @param template
     * @param model
     * @param to
     * @param subject
     * @param text
     * @param file
     */
    @Transactional
    public void sendSupportEmailAttachment(EmailService.EmailTemplate template,
            Map<String, Object> model, String to, String subject, String text, File file) {
        // model must not be null on either branch, since the links are put into it before the
        // template check.
        URL url =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(),
                        config.getValue(com.galvedex.portal.config.Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
        URL baseURL =
                new URL(config.getPublicHost(), config.getPublicPort(), config.getContextPath(), "",
                        config.isSecure());
        model.put("imageURL", url);
        model.put("baseURL", baseURL);
        // A null template sends the caller's subject and text as plain text; otherwise subject and
        // text are ignored and the model or bundle gives the subject while the template gives the
        // body.
        if (template == null) {
            sendEmail(file, EmailAlias.OUTBOUND, to, subject, text);
        } else {
            sendEmail(template, model, file, EmailAlias.OUTBOUND, to);
        }
    }

    /**
     * LocaleUtils parses the configured string, e.g. "en_US" becomes language en with country US;
     * a string in another format throws IllegalArgumentException.
     */
    private Locale getDefaultLocale() {
        return LocaleUtils.toLocale(config.getDefaultLocale());
    }

    /**
     * Send an email to the given to addresses.
     * 
     * @param template
     * @param model
     * @param subjectKey
     * @param toEmailAddresses
     */
    @Transactional
    public void sendEmail(final String template, final Map<String, Object> model,
            final String subjectKey, final String[] toEmailAddresses) {
        // Template is named by a string rather than the enum, and the sender is always the
        // HELP_DESK alias.
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    String fromAddress = "", ccAddresses = "", bccAddress = "";
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");

                    // The empty check runs inside prepare, so the RuntimeException reaches the
                    // caller through mailSender.send rather than directly.
                    if (toEmailAddresses == null || toEmailAddresses.length == 0) {
                        throw new RuntimeException("To Addresses field can not be null or empty");
                    }
                    StringBuilder toAddresses = new StringBuilder();
                    for (String toAddress : toEmailAddresses) {
                        message.addTo(toAddress);
                        toAddresses.append(toAddress + ";");
                    }

                    fromAddress = config.getEmailAlias(EmailAlias.HELP_DESK);
                    message.setFrom(fromAddress);

                    Locale locale = (Locale) model.get("locale");
                    if (locale == null) {
                        locale = getDefaultLocale();
                    }

                    // subjectKey is a complete bundle key used as is, resolved in the model's
                    // locale or the default; the model's "subject" entry is not read on this path.
                    String subject = messageSource.getMessage(subjectKey, null, locale);
                    message.setSubject(subject);

                    // Links are added inside prepare on this path, so the model only changes once
                    // send runs the preparator.
                    URL url =
                            new URL(config.getPublicHost(), config.getPublicPort(),
                                    config.getContextPath(),
                                    config.getValue(com.galvedex.portal.config.Configuration.Names.com_pelvaro_cpbm_portal_settings_image_path), config.isSecure());
                    URL baseURL =
                            new URL(config.getPublicHost(), config.getPublicPort(),
                                    config.getContextPath(), "", config.isSecure());
                    model.put("imageURL", url);
                    model.put("baseURL", baseURL);

                    Map<String, Object> parameters = new HashMap<String, Object>();
                    String query =
                            "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";

                    parameters.put("inputTemplateName", template);
                    // The template row is looked up in the default locale, not the model's; e.g.
                    // model locale fr with default en gives a subject resolved for fr and the en
                    // body.
                    parameters.put("inputlocale", getDefaultLocale().toString());
                    List<EmailTemplates> emailTemplates =
                            emailTemplateDAO.findByQuery(query, parameters, null);

                    System.out.println("Email template name : "
                            + emailTemplates.get(0).getId().toString());
                    String templateNameLocale = emailTemplates.get(0).getTemplateNameLocale();
                    String text =
                            VelocityEngineUtils.mergeTemplateIntoString(velocity,
                                    templateNameLocale, "UTF-8", model);
                    message.setText(text, true);

                    // ccAddresses and bccAddress stay empty strings and are recorded as such.
                    storeEmail(fromAddress, toAddresses.toString(), ccAddresses, bccAddress,
                            subject, text);
                }
            });
        } catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * Send a custom email from the given address with the given, already resolved, subject. The
     * body is the CUSTOM template merged with the params, in the params' "locale" or else the
     * configured default.
     * 
     * @param from
     * @param params
     * @param subject
     * @param toAddress
     * @param ccAddresses
     */
    @Override
    @Transactional(noRollbackFor = EmailDeliveryException.class)
    public void sendEmail(final String from, final Map<String, Object> params, final String subject,
            final String[] toAddress, final String[] ccAddresses) {
        try {
            mailSender.send(new MimeMessagePreparator() {
                @Override
                public void prepare(MimeMessage mimeMessage) throws MessagingException {
                    StringBuilder toAddresses = new StringBuilder();
                    StringBuilder ccAddressList = new StringBuilder();
                    MimeMessageHelper message = new MimeMessageHelper(mimeMessage, "UTF-8");
                    // toAddress must not be null; each entry becomes a To recipient and joins the
                    // semicolon-separated record string.
                    for (String to : toAddress) {
                        message.addTo(to);
                        toAddresses.append(to + ";");
                    }
                    if (ccAddresses != null) {
                        for (String cc : ccAddresses) {
                            message.addCc(cc);
                            ccAddressList.append(cc + ";");
                        }
                    }
                    // from is used verbatim, not resolved through an EmailAlias.
                    message.setFrom(from);
                    message.setSubject(subject);

                    // The locale here only selects the template row, since the subject is already
                    // resolved by the caller.
                    Locale locale = (Locale) params.get("locale");
                    if (locale == null) {
                        locale = getDefaultLocale();
                    }
                    Map<String, Object> parameters = new HashMap<String, Object>();
                    String query =
                            "from EmailTemplates e where e.templateName = :inputTemplateName and e.locale = :inputlocale";
                    // Always the CUSTOM template, so params supplies all variable content; this
                    // path does not add imageURL or baseURL.
                    parameters.put("inputTemplateName", EmailService.EmailTemplate.CUSTOM.name());
                    parameters.put("inputlocale", locale.toString());
                    List<EmailTemplates> emailTemplates =
                            emailTemplateDAO.findByQuery(query, parameters, null);
                    String text =
                            VelocityEngineUtils.mergeTemplateIntoString(velocity,
                                    emailTemplates.get(0).getTemplateNameLocale(), "UTF-8", params);
                    message.setText(text, true);
                    // Records the caller's from address and subject, with BCC empty.
                    storeEmail(from, toAddresses.toString(), ccAddressList.toString(), "", subject, text);
                }
            });
        } catch (MailException ex) {
            throw new EmailDeliveryException(ex);
        } catch (VelocityException ex) {
            throw new EmailDeliveryException(ex);
        }
    }

    /**
     * REQUIRES_NEW suspends any caller transaction, so the stored record commits or rolls back on
     * its own, apart from the caller's work.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void sendSupportEmailWithNewTransaction(EmailService.EmailTemplate template,
            Map<String, Object> model, String[] toEmailAddresses, String[] ccEmailAddresses) {
        // Delegates to the array-based support send, so links are added and the message goes out
        // from OUTBOUND.
        sendSupportEmail(template, model, toEmailAddresses, ccEmailAddresses);
    }

}
