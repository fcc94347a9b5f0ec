/*
 * Declares a validity check and a sanitizing transform for a single string.
 */
package com.galvedex.internal.service;

public interface HtmlSanitizerService {
    public boolean isValid(String domain);
    
    public String sanitize(String domain);
}
