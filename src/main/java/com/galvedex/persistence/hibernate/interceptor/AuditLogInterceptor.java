package com.galvedex.persistence.hibernate.interceptor;

import com.galvedex.model.AuditLog;
import com.galvedex.model.AuditLogEvent;
import com.galvedex.model.Auditable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * The Class AuditLogInterceptor is used to record all the events in the system and persist in
 * database. Interceptor intercepts onsave, onDelete and onchange events and publishes the event to
 * AuditLogInterceptorListener where the event is persisted to database.
 */
public class AuditLogInterceptor extends EmptyInterceptor {

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /** The application context. */
    @Autowired
    private ApplicationContext applicationContext;

    /** The audit logs. */
    private ThreadLocal<Set<AuditLog>> auditLogs = new ThreadLocal<Set<AuditLog>>() {
        // Each thread gets its own set, so audit entries from sessions flushing on different
        // threads never mix. After remove() in postFlush, the next get() starts a fresh empty set.
        @Override
        protected Set<AuditLog> initialValue() {
            return new HashSet<AuditLog>();
        }
    };

    /**
     * Intercept on save event.
     * 
     * @param entity
     *            the entity
     * @param id
     *            the id
     * @param state
     *            the state
     * @param propertyNames
     *            the property names
     * @param types
     *            the types
     * @return true, if successful
     */
    @Override
    public boolean onSave(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) {
        // Only Auditable entities that have a target are recorded. Everything else passes through
        // without an audit entry.
        if (entity instanceof Auditable && entity != null
                && ((Auditable) entity).getTarget() != null) {
            StringBuilder objectState = getObjectStr(entity, state, propertyNames);
            AuditLog log = new AuditLog();
            log.setAuditable(((Auditable) entity).getTarget());
            log.setCurrentState(objectState.toString());
            log.setAction(Action.Create.name());
            auditLogs.get().add(log);
        }

        // Returning false tells Hibernate the state array was not modified.
        return false;
    }

    /**
     * Gets the object str.
     * 
     * @param entity
     *            the entity
     * @param state
     *            the state
     * @param propertyNames
     *            the property names
     * @return the object str
     */
    private StringBuilder getObjectStr(Object entity, Object[] state, String[] propertyNames) {
        StringBuilder objectState = new StringBuilder();

        // Only fields declared on the entity's own class are matched to property names, so
        // inherited properties are left out. Each match adds "[ name : web ]", and a null value
        // gives "[ name :  ]".
        for (Field f : entity.getClass().getDeclaredFields()) {
            String fieldName = f.getName();
            for (int i = 0; i < propertyNames.length; i++) {
                if (propertyNames[i].equals(fieldName)) {

                    objectState.append("[ " + fieldName + " : ");
                    if (state[i] != null) {
                        objectState.append(state[i]);
                    }

                    objectState.append(" ]");
                }
            }

        }
        return objectState;
    }

    /**
     * Intercept on delete event.
     * 
     * @param entity
     *            the entity
     * @param id
     *            the id
     * @param state
     *            the state
     * @param propertyNames
     *            the property names
     * @param types
     *            the types
     */
    @Override
    public void onDelete(Object entity, Serializable id, Object[] state, String[] propertyNames,
            Type[] types) {
        // The target is checked only after the entry is built. A delete whose target is null adds
        // nothing.
        if (entity instanceof Auditable) {
            StringBuilder objectState = getObjectStr(entity, state, propertyNames);
            AuditLog log = new AuditLog();
            log.setAuditable(((Auditable) entity).getTarget());
            log.setCurrentState(objectState.toString());
            log.setAction(Action.Delete.name());
            if (log.getAuditable() != null) {
                auditLogs.get().add(log);
            }
        }
    }

    /**
     * Intercept onchange event.
     * 
     * @param entity
     *            the entity
     * @param id
     *            the id
     * @param currentState
     *            the current state
     * @param previousState
     *            the previous state
     * @param propertyNames
     *            the property names
     * @param types
     *            the types
     * @return true, if successful
     */
    @Override
    public boolean onFlushDirty(Object entity, Serializable id, Object[] currentState,
            Object[] previousState, String[] propertyNames, Type[] types) {
        // Only properties whose value changed are written, each as "[size{Previous Value=1, New
        // Value=2}]". The entry is queued only if at least one property changed and the target is
        // not null.
        if (entity instanceof Auditable) {

            StringBuilder changedFields = new StringBuilder();

            for (Field f : entity.getClass().getDeclaredFields()) {
                String fieldName = f.getName();
                for (int i = 0; i < propertyNames.length; i++) {

                    if (propertyNames[i].equals(fieldName)) {
                        if (isChanged(currentState[i], previousState[i])) {
                            changedFields.append("[" + fieldName + "{Previous Value=");
                            changedFields.append(previousState[i]);
                            changedFields.append(", New Value=");
                            changedFields.append(currentState[i]);
                            changedFields.append("}]");
                        }
                    }
                }

            }
            AuditLog log = new AuditLog();
            log.setAuditable(((Auditable) entity).getTarget());
            log.setCurrentState(changedFields.toString());
            log.setAction(Action.Update.name());
            if (changedFields.toString().length() > 0 && log.getAuditable() != null) {
                auditLogs.get().add(log);
            }
        }

        // False means currentState was not modified.
        return false;

    }

    /**
     * Pre Flush: drops the update entries of an auto-flush that Hibernate only checked and did not
     * execute (no postFlush follows it); the entity stays dirty and the next flush queues its change
     * again. The set is replaced, not changed, since a listener may still be going through it.
     * 
     * @param iterator
     *            the iterator
     */
    @Override
    public void preFlush(@SuppressWarnings("rawtypes") Iterator iterator) {
        Set<AuditLog> queued = new HashSet<AuditLog>();
        for (AuditLog log : auditLogs.get()) {
            if (!Action.Update.name().equals(log.getAction())) {
                queued.add(log);
            }
        }
        auditLogs.set(queued);
    }

    /**
     * Post Flush
     * 
     * @param iterator
     *            the iterator
     */
    @Override
    public void postFlush(@SuppressWarnings("rawtypes") Iterator iterator) {
        // Everything queued on this thread during the flush goes out as one event. The event is
        // given the set itself. remove() runs even when nothing was queued, so the next flush on
        // this thread starts empty.
        if (auditLogs.get().size() > 0) {
            AuditLogEvent helper = new AuditLogEvent(this, auditLogs.get());
            applicationContext.publishEvent(helper);
        }
        auditLogs.remove();
    }

    /**
     * The Enum Action CRUD actions.
     */
    public static enum Action {

        /** Create. */
        Create,
        /** Update. */
        Update,
        /** Delete. */
        Delete,
        Login
    }

    /**
     * Checks if is changed.
     * 
     * @param currentState
     *            the current state
     * @param previousState
     *            the previous state
     * @return true, if is changed
     */
    private boolean isChanged(Object currentState, Object previousState) {
        // Two nulls count as unchanged. A null on one side only counts as changed. Otherwise
        // equals() decides, so 1 and 2 differ but two equal strings do not.
        return previousState == null && currentState != null
                || previousState != null && currentState == null
                || previousState != null && !previousState.equals(currentState);

    }

}
