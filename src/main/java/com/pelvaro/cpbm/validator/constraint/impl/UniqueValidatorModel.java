package com.pelvaro.cpbm.validator.constraint.impl;

/**
 * UniqueValidatorModel enum specifies which model is to be considered for unique validation.
 * 
 */

public enum UniqueValidatorModel {
    /**
     * Channel object.
     */
    CHANNEL;
}
