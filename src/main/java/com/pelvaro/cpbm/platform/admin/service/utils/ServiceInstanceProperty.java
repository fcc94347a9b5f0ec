package com.pelvaro.cpbm.platform.admin.service.utils;

/**
 * One configuration property of a service instance as handed to its connector: the value with the
 * type, validation and encryption flag of its metadata.
 */
public class ServiceInstanceProperty {

    /**
     * A Boolean rather than boolean, so an unset flag is null, not false.
     */
    private Boolean isEncrypted;

    /**
     * Free text as given by the property's metadata; no value is checked against it here.
     */
    private String type;

    private String validation;

    private String value;

    public void setIsEncrypted(Boolean isEncrypted) {
        this.isEncrypted = isEncrypted;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setValidation(String validation) {
        this.validation = validation;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
