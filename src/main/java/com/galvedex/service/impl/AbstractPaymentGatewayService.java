/*
 * Runs every payment gateway operation through the same three steps. First a PaymentTransaction is
 * saved as IN_PROGRESS, then the subclass's abstract hook talks to the gateway, and then the
 * record is finished from the returned Status and merged. The public operations are final, so
 * subclasses supply only the do* hooks and cannot change how the transaction is recorded. Both
 * captures also update the tenant's payment alerts counter from the result. paymentTransactionDAO
 * and tenantService are set through the setters and must be present before any operation runs.
 */
package com.galvedex.service.impl;

import com.galvedex.internal.service.PaymentGatewayService;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.persistence.billing.PaymentTransactionDAO;
import com.galvedex.service.TenantService;
import com.galvedex.service.exceptions.PaymentGatewayServiceException;

import java.math.BigDecimal;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.annotation.Transactional;

public abstract class AbstractPaymentGatewayService {

    /**
     * getClass() is used, so log lines carry the concrete subclass's name, not this abstract
     * class.
     */
    private final Logger logger = Logger.getLogger(getClass());
    /**
     * Used by every operation twice, once to save the new record and once to merge the finished
     * one.
     */
    protected PaymentTransactionDAO paymentTransactionDAO;
    /**
     * Used only by the two capture operations, to save the tenant after its alerts counter
     * changes.
     */
    protected TenantService         tenantService;

    /**
     * A hook reports success by returning a Status whose transaction handle is non-empty; a null
     * or empty handle makes closePaymentTransaction mark the record ERRORED. If a hook throws, the
     * exception propagates before closePaymentTransaction runs, so this call never moves the saved
     * record out of IN_PROGRESS.
     */
    protected abstract PaymentGatewayService.Status doAuthorize(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException;

    protected abstract PaymentGatewayService.Status doCancelAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException;

    protected abstract PaymentGatewayService.Status doCaptureForExistingAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException;

    protected abstract PaymentGatewayService.Status doCaptureWithAuthorization(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException;

    protected abstract PaymentGatewayService.Status doChargeback(Tenant tenant, String transactionHandle, BigDecimal amount)
            throws PaymentGatewayServiceException;

    /**
     * The requested amount is stored on the record up front, while the amount the gateway reports
     * is stored separately as the transacted amount when the record is closed.
     */
    @Transactional
    public final PaymentTransaction authorize(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException {
        logger.info("authorize Tenantid:" + tenant.getId() + " for  amount:" + amount);
        PaymentTransaction paymentTransaction = initilizePaymentTransaction(tenant, PaymentTransaction.Type.AUTHORIZATION, amount);
        PaymentGatewayService.Status status = doAuthorize(tenant, amount);
        paymentTransaction = closePaymentTransaction(paymentTransaction, status);
        logger.info("authorize Tenantid:" + tenant.getId() + " for  amount:" + amount + " transaction status code:"
                + paymentTransaction.getStatusCode());
        return paymentTransaction;
    }

    @Transactional
    public final PaymentTransaction cancelAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException {
        logger.info(" cancelAuthorization Tenantid:" + tenant.getId() + " for  amount:" + amount);
        // The amount passed here is null, so the new record has no requested amount; only the
        // transacted amount from the returned Status is filled in.
        PaymentTransaction paymentTransaction = initilizePaymentTransaction(tenant, PaymentTransaction.Type.CANCEL_AUTHORIZATION, null);
        PaymentGatewayService.Status status = doCancelAuthorization(tenant, paymentTransactionId, amount);
        paymentTransaction = closePaymentTransaction(paymentTransaction, status);
        logger.info(" cancelAuthorization Tenantid:" + tenant.getId() + " for  amount:" + amount + " transaction status code:"
                + paymentTransaction.getStatusCode());
        return paymentTransaction;
    }

    @Transactional
    public final PaymentTransaction captureForExistingAuthorization(Tenant tenant, String paymentTransactionId, BigDecimal amount)
            throws PaymentGatewayServiceException {
        logger.info(" captureForExistingAuthorization Tenantid:" + tenant.getId() + " for  amount:" + amount);
        // As with cancelAuthorization, no requested amount is stored for this CAPTURE record. The
        // amount still goes to the hook and is logged.
        PaymentTransaction paymentTransaction = initilizePaymentTransaction(tenant, PaymentTransaction.Type.CAPTURE, null);
        PaymentGatewayService.Status status = doCaptureForExistingAuthorization(tenant, paymentTransactionId, amount);
        paymentTransaction = closePaymentTransaction(paymentTransaction, status);
        // closePaymentTransaction leaves only ERRORED or COMPLETED, so exactly one branch runs and
        // the tenant is always saved. For example, a counter at 2 becomes 3 after a failed capture
        // and drops to 0 after a successful one.
        if (PaymentTransaction.State.ERRORED.equals(paymentTransaction.getState())) {
            tenant.incrementPaymentAlertsCounter();
            tenantService.save(tenant);
        } else if (PaymentTransaction.State.COMPLETED.equals(paymentTransaction.getState())) {
            tenant.setPaymentAlertsCounter(0);
            tenantService.save(tenant);
        }
        logger.info(" captureForExistingAuthorization Tenantid:" + tenant.getId() + " for  amount:" + amount
                + " transaction status code:" + paymentTransaction.getStatusCode());
        return paymentTransaction;
    }

    @Transactional
    public final PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount)
            throws PaymentGatewayServiceException {
        logger.info(" captureWithAuthorization Tenantid:" + tenant.getId() + " for  amount:" + amount);
        // Recorded as type CHARGE with the requested amount, unlike the existing-authorization
        // capture, which records CAPTURE with no amount.
        PaymentTransaction paymentTransaction = initilizePaymentTransaction(tenant, PaymentTransaction.Type.CHARGE, amount);
        PaymentGatewayService.Status status = doCaptureWithAuthorization(tenant, amount);
        paymentTransaction = closePaymentTransaction(paymentTransaction, status);
        if (PaymentTransaction.State.ERRORED.equals(paymentTransaction.getState())) {
            tenant.incrementPaymentAlertsCounter();
            tenantService.save(tenant);
        } else if (PaymentTransaction.State.COMPLETED.equals(paymentTransaction.getState())) {
            tenant.setPaymentAlertsCounter(0);
            tenantService.save(tenant);
        }
        logger.info(" captureWithAuthorization Tenantid:" + tenant.getId() + " for  amount:" + amount + " transaction status code:"
                + paymentTransaction.getStatusCode());
        return paymentTransaction;
    }

    @Transactional
    public final PaymentTransaction chargeback(Tenant tenant, String transactionHandle, BigDecimal amount)
            throws PaymentGatewayServiceException {
        logger.info(" chargeback Tenantid:" + tenant.getId() + " for  amount:" + amount);
        // Unlike the captures, a chargeback leaves the tenant's payment alerts counter untouched,
        // whatever its outcome.
        PaymentTransaction paymentTransaction = initilizePaymentTransaction(tenant, PaymentTransaction.Type.CHARGE_BACK, amount);
        PaymentGatewayService.Status status = doChargeback(tenant, transactionHandle, amount);
        paymentTransaction = closePaymentTransaction(paymentTransaction, status);
        logger.info(" chargeback Tenantid:" + tenant.getId() + " for  amount:" + amount + " transaction status code:"
                + paymentTransaction.getStatusCode());
        return paymentTransaction;
    }

    /**
     * Saves the record before any gateway call, so an attempt is stored even when the hook later
     * fails. The transaction time is the moment of this call. The instance returned by save is the
     * one handed back and later closed.
     */
    public PaymentTransaction initilizePaymentTransaction(Tenant tenant, PaymentTransaction.Type type, BigDecimal amount) {
        PaymentTransaction paymentTransaction = new PaymentTransaction();
        paymentTransaction.setState(PaymentTransaction.State.IN_PROGRESS);
        paymentTransaction.setTransactionTime(new Date());
        if(amount != null){
            paymentTransaction.setAmount(amount);
        }
        paymentTransaction.setTenant(tenant);
        paymentTransaction.setType(type);
        paymentTransaction = paymentTransactionDAO.save(paymentTransaction);
        return paymentTransaction;
    }

    /**
     * status must not be null, since its handle is read at once. The handle becomes the record's
     * transaction id. isNotEmpty treats both null and "" as failure, so either gives ERRORED, and
     * any other value gives COMPLETED. Callers continue with the instance returned by merge, not
     * the one passed in.
     */
    public PaymentTransaction closePaymentTransaction(PaymentTransaction paymentTransaction, PaymentGatewayService.Status status) {
        paymentTransaction.setTransactionId(status.getTransactionHandle());
        paymentTransaction.setTransactedAmount(status.getAmount());
        if (StringUtils.isNotEmpty(status.getTransactionHandle())) {
            paymentTransaction.setState(PaymentTransaction.State.COMPLETED);
        } else {
            paymentTransaction.setState(PaymentTransaction.State.ERRORED);
        }
        paymentTransaction = paymentTransactionDAO.merge(paymentTransaction);
        return paymentTransaction;
    }

    public PaymentTransactionDAO getPaymentTransactionDAO() {
        return paymentTransactionDAO;
    }

    /**
     * Plain setter, so a subclass or the container can provide the DAO before the first operation.
     */
    public void setPaymentTransactionDAO(PaymentTransactionDAO paymentTransactionDAO) {
        this.paymentTransactionDAO = paymentTransactionDAO;
    }

    public TenantService getTenantService() {
        return tenantService;
    }

    public void setTenantService(TenantService tenantService) {
        this.tenantService = tenantService;
    }

}
