package com.pelvaro.cpbm.validator.constraint.impl;

/**
 * UniqueValidatorField enum specifies the field for which validation is to be
 * performed.
 * 
 * 
 */
public enum UniqueValidatorField {
    /**
     * Channel Code
     */
    CODE,
    /**
     * Channel Name
     */
    NAME,
    /**
     * Channel Fqdn Prefix
     */
    FQDN_PREFIX;
}
