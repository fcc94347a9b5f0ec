/*
 * Maps a workflow task to the tasks table: a step of a business transaction, given to a role for a
 * tenant, that stays PENDING until it ends. TransactionTaskListener creates tasks as PENDING. When
 * the transaction service ends a transaction, it sets each of that transaction's pending tasks to
 * TERMINATED and saves it through TaskDAO.
 */
package com.pelvaro.cpbm.core.workflow.model;

import com.galvedex.model.Authority;
import com.galvedex.model.EntityBase;
import com.galvedex.model.Tenant;

import java.util.Date;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A step of a business transaction that a user holding the task's role must do for a tenant (for
 * example a finance approval); its type picks the action URL and the template of its details.
 */
@Entity
@Table(name = "tasks")
public class Task extends EntityBase {

    private static final long serialVersionUID = 1L;

    /**
     * A PENDING task holds its business transaction open, because trigger completes a transaction
     * at once only when it has no pending task.
     */
    public enum State {
        PENDING, SUCCESS, TERMINATED
    }

    /**
     * Each new Task gets a random uuid when it is constructed, apart from its database id, and
     * setUuid replaces it.
     */
    private String uuid = UUID.randomUUID().toString();

    /**
     * A free string rather than an enum; TransactionTaskListener sets it from its configured
     * taskType.
     */
    private String type;

    @Enumerated(EnumType.STRING)
    private State state;

    @ManyToOne
    @JoinColumn(name = "tenant_id")
    private Tenant tenant;

    @ManyToOne
    @JoinColumn(name = "actor_role_id")
    private Authority actorRole;

    /**
     * Many tasks can point at one transaction, and TaskDAO looks tasks up by their transaction and
     * state.
     */
    @ManyToOne
    @JoinColumn(name = "business_transaction_id")
    private BusinessTransaction businessTransaction;

    /**
     * Holds the moment the object was constructed, not the moment it was saved.
     */
    @Temporal(TemporalType.TIMESTAMP)
    private Date createdAt = new Date();

    private String memo;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    public Tenant getTenant() {
        return tenant;
    }

    public void setTenant(Tenant tenant) {
        this.tenant = tenant;
    }

    public Authority getActorRole() {
        return actorRole;
    }

    public void setActorRole(Authority actorRole) {
        this.actorRole = actorRole;
    }

    public BusinessTransaction getBusinessTransaction() {
        return businessTransaction;
    }

    public void setBusinessTransaction(BusinessTransaction businessTransaction) {
        this.businessTransaction = businessTransaction;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public String getMemo() {
        return memo;
    }

    public void setMemo(String memo) {
        this.memo = memo;
    }
}
