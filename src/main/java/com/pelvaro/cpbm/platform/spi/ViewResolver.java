/*
 * Contract that maps users, subscriptions and tenants to View objects, including a list of
 * resource views and a console view for a user.
 */
package com.pelvaro.cpbm.platform.spi;

import com.galvedex.model.Subscription;
import com.galvedex.model.Tenant;
import com.galvedex.model.User;

import java.util.List;

public interface ViewResolver {
    public List<View> listResourceViews(User user);
    public View resolveSubscriptionDetailView(Subscription subscription);
    public View resolveAccountSettingsView(Tenant account);
    public View resolveUserSettingsView(User user);
    public View getConsoleView(User user);    
}
