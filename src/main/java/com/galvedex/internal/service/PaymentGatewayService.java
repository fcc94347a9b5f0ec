/*
 * Declares the operations a payment gateway connector performs for a tenant: reading and updating
 * the stored credit card and billing address, and money movements that each return a
 * PaymentTransaction. Authorize and captureWithAuthorization take only the tenant and an amount,
 * while captureForExistingAuthorization, cancelAuthorization and chargeback also take a
 * transaction handle. Most of these methods may throw PaymentGatewayServiceException.
 */
package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.Connector;
import com.galvedex.model.Address;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;
import com.galvedex.model.billing.PaymentTransaction;
import com.galvedex.service.exceptions.PaymentGatewayServiceException;

import java.math.BigDecimal;

/**
 * Proxy interface for integration with payment gateways. Implementations of this interface handle
 * operations like authorizing, capturing on authorization, failing etc. for a tenant.
 * 
 */
public interface PaymentGatewayService extends Connector {

    public static final String MODULE = "Integration";
    public static final String COMPONENT = "Payment Gateway";
    
    /**
     * Mutable holder pairing a transaction handle with an amount and a code. As a class nested in
     * an interface it is implicitly public and static, and every field can be replaced through its
     * setter after construction.
     */
    class Status {
        private String transactionHandle;
        private BigDecimal amount;
        private String code;

        /**
         * Stores the three values as given, with no null or range checks.
         */
        public Status(String transactionHandle, BigDecimal amount, String code) {
            this.transactionHandle = transactionHandle;
            this.amount = amount;
            this.code = code;
        }

        public String getTransactionHandle() {
            return transactionHandle;
        }

        public void setTransactionHandle(String transactionHandle) {
            this.transactionHandle = transactionHandle;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public void setAmount(BigDecimal amount) {
            this.amount = amount;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

    }

    /**
     * Unlike getBillingAddress, this declares no checked exception.
     */
    CreditCard getCreditCard(Tenant tenant);

    Tenant updateCreditCard(Tenant tenant, CreditCard creditCard) throws PaymentGatewayServiceException;

    Tenant updateBillingAddress(Tenant tenant, Address address) throws PaymentGatewayServiceException;

    Address getBillingAddress(Tenant tenant) throws PaymentGatewayServiceException;

    PaymentTransaction authorize(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException;

    /**
     * Differs from captureWithAuthorization by naming an existing transaction through its handle.
     */
    PaymentTransaction captureForExistingAuthorization(Tenant tenant, String transactionHandle, BigDecimal amount) throws PaymentGatewayServiceException;

    PaymentTransaction cancelAuthorization(Tenant tenant, String transactionHandle, BigDecimal amount) throws PaymentGatewayServiceException;

    PaymentTransaction captureWithAuthorization(Tenant tenant, BigDecimal amount) throws PaymentGatewayServiceException;

    PaymentTransaction chargeback(Tenant tenant, String transactionHandle, BigDecimal amount) throws PaymentGatewayServiceException;

    /**
     * Reports presence as a boolean and declares no checked exception.
     */
    boolean isAccountExistInPaymentGateway(Tenant tenant);
}
