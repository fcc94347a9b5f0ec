package com.galvedex.persistence.hibernate.interceptor;

import com.galvedex.internal.service.ActorService;
import com.galvedex.model.AuditLog;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.persistence.AuditLogDAO;
import com.galvedex.service.UserService;

import java.util.Set;

import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;

/**
 * During every database transaction Hibernate interceptor intercepts the required and publishes the
 * event. AuditLogInterceptorListener listens to this event and persist the details in database.
 */
public class AuditLogInterceptorListener implements ApplicationListener<AuditLogEvent> {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The audit log dao. */
    @Autowired
    private AuditLogDAO auditLogDAO;

    /** The actor service. */
    @Autowired
    private ActorService actorService;

    /** The user service. */
    @Autowired
    private UserService userService;

    /**
     * On application event.
     * 
     * @param event
     *            the event
     */
    @Override
    public void onApplicationEvent(AuditLogEvent event) {
        // Empty sets are skipped, so the DAO is only reached when there is something to save.
        if (event instanceof AuditLogEvent) {
            if (event.getAuditLog().size() > 0) {
                save(event.getAuditLog());
            }
        }
    }

    /**
     * Save.
     * 
     * @param auditLogs
     *            the audit logs
     */
    private void save(Set<AuditLog> auditLogs) {
        for (AuditLog auditlog : auditLogs) {
            // An entry with no user gets the current actor. If the actor bean cannot be created,
            // the PORTAL system user is used instead, so the entry is still saved.
            if (auditlog.getUser() == null) {
                try {
                    auditlog.setUser(actorService.getActor());
                } catch (BeanCreationException ex) {
                    auditlog.setUser(userService
                            .getSystemUser(UserService.Handle.PORTAL));
                }
            }
            // Entries without a target are dropped silently and never reach the DAO.
            if (auditlog.getAuditable() != null) {
                auditLogDAO.save(auditlog);
            }
        }
    }
}
