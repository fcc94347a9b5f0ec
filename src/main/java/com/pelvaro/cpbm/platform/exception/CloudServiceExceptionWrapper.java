/*
 * Wraps an error as an unchecked RuntimeException that carries a short message, a detailed message
 * and a map of extra values. Jackson auto-detection is switched off, so only the three fields
 * marked JsonProperty are written out.
 */
package com.pelvaro.cpbm.platform.exception;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * This is Object which is wrapper over an exception.
 * Note: exception and its associates attributes like stacktrace aren't serialized.
 * 
 */
@JsonAutoDetect(JsonMethod.NONE)
@XmlAccessorType(XmlAccessType.NONE)
public class CloudServiceExceptionWrapper extends RuntimeException {

    private static final long serialVersionUID = -866195299149643235L;

    @JsonProperty
    private String            message;

    @JsonProperty
    private String            detailedMessage;

    /**
     * Starts as an empty map so getAdditionalInfo returns a map even after the two constructors
     * that do not set it.
     */
    @JsonProperty
    private Map<String, Object>            additionalInfo = new HashMap<String, Object>();

    public CloudServiceExceptionWrapper() {
    }

    public CloudServiceExceptionWrapper(String message, String detailedMessage, Throwable e) {
        super(message, e);
        this.message = message;
        this.detailedMessage = detailedMessage;
    }

    public CloudServiceExceptionWrapper(String message, String detailedMessage, Throwable e, Map<String, Object> additionalInfo) {
        super(message, e);
        this.message = message;
        this.detailedMessage = detailedMessage;
        // Stores the caller's map itself in place of the empty default, so passing null makes
        // getAdditionalInfo return null.
        this.additionalInfo = additionalInfo;

    }

    /**
     * Returns the stored field, so after the no-argument constructor the message is null.
     */
    @Override
    public String getMessage() {
        return message;
    }

    public String getDetailedMessage() {
        return detailedMessage;
    }

    public Map<String, Object> getAdditionalInfo() {
        return additionalInfo;
    }
}
