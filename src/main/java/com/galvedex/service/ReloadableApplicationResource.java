/*
 * Declares a contract for reloading application resources and for supplying an
 * InitializableMessageSource.
 */
package com.galvedex.service;

import org.synyx.messagesource.InitializableMessageSource;

public interface ReloadableApplicationResource {
    
    void reLoadApplicationResource();

    void setMessageSource(InitializableMessageSource messageSource);

}
