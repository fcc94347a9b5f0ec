package com.galvedex.service;

import com.galvedex.component.rate.filter.RateAdjuster;

import java.math.BigDecimal;

/**
 * A RateAdjuster that applies tax to an amount and adds the result to it.
 */
public interface TaxEngine extends RateAdjuster {
    /**
     * Applies whatever tax engine is supplied and adds up a value to the amount.
     */
    BigDecimal compute(BigDecimal amount);
}
