/*
 * Contract that turns a User into an SsoObject at login.
 */
package com.pelvaro.cpbm.platform.spi;

import com.pelvaro.cpbm.platform.model.SsoObject;
import com.galvedex.model.User;

public interface SsoHandler {
    public SsoObject handleLogin(User user);
}
