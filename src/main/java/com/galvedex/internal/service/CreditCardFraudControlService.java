package com.galvedex.internal.service;

import com.pelvaro.cpbm.platform.spi.BaseConnector;
import com.galvedex.model.CreditCard;
import com.galvedex.model.Tenant;
import com.galvedex.service.exceptions.CreditCardFraudCheckException;

/**
 * A fraud-check connector. The score it returns is between 0 and 10, and a higher score means
 * lower risk.
 */
public interface CreditCardFraudControlService extends BaseConnector {
    static final String MODULE = "Integration";
    static final String COMPONENT = "Credit Card Fraud Detection";

    /**
     * This method returns a risk score for a given credit card, this score 
     * is a value between 0 and 10 and is inversely proportional to the 
     * risk likelihood for the credit card.
     * 
     * @param tenant - the subject tenant doing the credit card transaction.
     * @param ipAddress - Ip address of the computer used in the card transaction.
     * @param creditCard - the Credit Card object.
     * @return A float value between 0 and 10
     * @throws CreditCardFraudCheckException
     */
    public float getRiskScore(Tenant tenant, String ipAddress, CreditCard creditCard) throws CreditCardFraudCheckException;

}
