/*
 * Holds three BigDecimal amounts that no method changes after the constructor sets them. Nothing
 * is checked, defaulted or combined, so a null passed in comes back null from its getter and
 * prints as "null" in toString.
 */
package com.galvedex.service.billing;

import java.math.BigDecimal;

public class Charges {
    
    private BigDecimal netCharges;
    private BigDecimal discountAmount;
    private BigDecimal taxAmount;
    
    public Charges(BigDecimal netCharges, BigDecimal discountAmount, BigDecimal taxAmount){
        this.netCharges = netCharges;
        this.discountAmount = discountAmount;
        this.taxAmount = taxAmount;
    }
    
    public BigDecimal getNetCharges() {
        return netCharges;
    }
    
    public BigDecimal getDiscountAmount() {
        return discountAmount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }   
    
    @Override
    public String toString() {
        return "Charges [netCharges=" + netCharges + ", discountAmount=" + discountAmount + ", taxAmount=" + taxAmount + "]";
    }
}
