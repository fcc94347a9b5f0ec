package com.pelvaro.cpbm.subscriber;

import com.galvedex.event.EmailTemplateEvent;
import com.galvedex.event.InvoiceEmail;
import com.galvedex.event.SendReport;
import com.galvedex.event.UserActivateEmail;
import com.galvedex.event.UserDeactivateEmail;
import com.galvedex.internal.service.EmailService;
import com.galvedex.model.User;
import com.galvedex.service.UserService;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.lang.LocaleUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The portal's topic subscriber, published by its customization bundle (custom-common):
 * mails a user when the user is activated or deactivated, and sends the invoice, report and template
 * test mails that the portal's events carry. It handles the events in the event queue's listener,
 * acting as the system user portal to read a user.
 */
public class PortalTopicSubscriber extends AbstractTopicSubscriber {

    private static Logger logger = Logger.getLogger(PortalTopicSubscriber.class);

    private final UserService userService;

    private final EmailService emailService;

    public PortalTopicSubscriber(UserService userService, EmailService emailService) {
        this.userService = userService;
        this.emailService = emailService;
    }

    /** Publishes the subscriber under the bundle's symbolic name, where the bootstrap looks for it. */
    public static class Activator implements BundleActivator {
        @Override
        public void start(BundleContext context) {
            // Both services are looked up once at start and not tracked, so they must already be
            // registered.
            UserService userService = (UserService) context.getService(context.getServiceReference(UserService.class
                    .getName()));
            EmailService emailService = (EmailService) context.getService(context
                    .getServiceReference(EmailService.class.getName()));
            Hashtable<String, Object> properties = new Hashtable<String, Object>();
            properties.put("Bundle-SymbolicName", context.getBundle().getSymbolicName());
            context.registerService(TopicSubscriber.class.getName(), new PortalTopicSubscriber(userService,
                    emailService), properties);
        }

        /**
         * Nothing to undo here: the framework unregisters a bundle's services when that bundle
         * stops.
         */
        @Override
        public void stop(BundleContext context) {
        }
    }

    /**
     * UserActivateEmail has no overload in TopicSubscriber, so a caller holding only that type
     * cannot reach this method.
     */
    public void receive(UserActivateEmail event) {
        mail(EmailService.EmailTemplate.USER_ACTIVATE_EMAIL, event.getUserUuid());
    }

    @Override
    public void receive(UserDeactivateEmail event) {
        mail(EmailService.EmailTemplate.USER_DEACTIVATE_EMAIL, event.getUserUuid());
    }

    /** The invoice, its PDF attached, with the event's subject to the addresses it lists. */
    public void receive(InvoiceEmail event) {
        // Not declared in TopicSubscriber. The whole event goes into the model under "invoice" for
        // the template to read.
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("invoice", event);
        model.put("subject", event.getSubject());
        // The addresses are joined with ";", for example [a@x, b@y] gives "a@x;b@y".
        emailService.sendSupportEmailAttachment(EmailService.EmailTemplate.INVOICE_EMAIL, model,
                StringUtils.join(event.getLstUser(), ";"), null, null, event.getInvoicePDF());
    }

    /** A report to its user with its title and link, or to the addresses it lists with its file attached. */
    public void receive(SendReport event) {
        Map<String, Object> model = new HashMap<String, Object>();
        model.put("title", event.getTitle());
        model.put("url", event.getUrl());
        // When the event names a user, its address list and file are ignored.
        if (event.getUser() != null) {
            emailService.sendSupportEmail(EmailService.EmailTemplate.REPORT, model, event.getUser());
        } else {
            emailService.sendSupportEmailAttachment(EmailService.EmailTemplate.REPORT, model,
                    StringUtils.join(event.getTo(), ";"), null, null, event.getFile());
        }
    }

    /** The test mail of a template, rendered in the event's locale, to the address it names. */
    public void receive(EmailTemplateEvent event) {
        Map<String, Object> model = new HashMap<String, Object>();
        // Takes forms like "en" or "en_US". Null gives null, and a malformed value throws
        // IllegalArgumentException, so no mail is sent.
        model.put("locale", LocaleUtils.toLocale(event.getLocale()));
        // valueOf throws IllegalArgumentException for a name that is not an EmailTemplate
        // constant.
        emailService.notify(EmailService.EmailTemplate.valueOf(event.getRequestedTemplate()), event.getEmailId(),
                model);
    }

    private void mail(EmailService.EmailTemplate template, String userUuid) {
        // The portal system user is set on the current thread before the user is read, because
        // reading the user needs an authenticated caller.
        User portal = userService.getSystemUser(UserService.Handle.PORTAL);
        SecurityContextHolder.getContext().setAuthentication(
                new UsernamePasswordAuthenticationToken(portal, null, portal.getAuthorities()));
        try {
            User user = userService.get(userUuid);
            Map<String, Object> model = new HashMap<String, Object>();
            model.put("user", user);
            emailService.sendSupportEmail(template, model, user);
            logger.debug("Sent " + template + " to " + user.getUsername());
        } finally {
            // This clears the whole context, including any authentication the thread had before
            // the call. It runs even when reading or mailing fails, so the listener thread never
            // keeps the portal identity for later events.
            SecurityContextHolder.clearContext();
        }
    }
}
