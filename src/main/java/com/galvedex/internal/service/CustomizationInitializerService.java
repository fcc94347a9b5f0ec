/*
 * Declares a single initialize step that takes no arguments and returns nothing.
 */
package com.galvedex.internal.service;

public interface CustomizationInitializerService {

    public void initialize();
}
