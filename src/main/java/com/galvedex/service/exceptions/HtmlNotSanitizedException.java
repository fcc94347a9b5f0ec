/*
 * ServiceException subtype built only from a message string.
 */
package com.galvedex.service.exceptions;

public class HtmlNotSanitizedException extends ServiceException {
    public HtmlNotSanitizedException(String msg) {
        super(msg);
    }
}
