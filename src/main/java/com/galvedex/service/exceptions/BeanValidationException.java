/*
 * Unchecked exception that carries validation failures either as a list of error strings or as a
 * Spring Errors binding result, besides the usual message and cause. getMessage builds its text
 * from the list when it is non-empty, and otherwise falls back to the superclass message.
 */
package com.galvedex.service.exceptions;

import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.validation.Errors;

public class BeanValidationException extends RuntimeException {
    private List<String> errors;
    /**
     * Set only by the Errors constructor; getMessage ignores it, so an instance built that way
     * reports an empty message.
     */
    private Errors bindingErrors;
    
    public BeanValidationException() {
        super();
    }
    
    public BeanValidationException(String msg) {
        super(msg);
    }
    
    public BeanValidationException(List<String> errors) {
        this.errors = errors;
    }
    
    public BeanValidationException(String msg, Throwable cause) {
        super(msg,cause);
    }
    
    public BeanValidationException(List<String> errors,Throwable cause) {
        // Delegating to the cause constructor makes the superclass message the cause's toString,
        // which getMessage returns when the list is null or empty.
        this(cause);
        this.errors = errors;
    }

    public BeanValidationException(Throwable cause) {
        super(cause);
    }

    public BeanValidationException(Errors bindingErrors) {
        this.bindingErrors = bindingErrors;
    }
    public List<String> getErrors() {
        return errors;
    }

    public String getMessage() {
        // Joins entries with no separator, for example ["a","b"] gives "ab"; a null or empty list
        // gives the superclass message, or "" when there is none.
        String msg = "";
        if (CollectionUtils.isNotEmpty(errors)) {
            for (String error : errors) {
                msg += error;
            }
        } else if (super.getMessage() != null) {
            msg = super.getMessage();
        }
        return msg;
    }

    public Errors getBindingErrors() {
        return bindingErrors;
    }
}
