package com.galvedex.persistence;

import com.galvedex.model.BaseChannelBrandingConfigurations;

/**
 * The Interface <code>ChannelBrandingConfigurationsDAO</code> defines methods to access
 * channel branding configurations
 * 
 */
public interface ChannelBrandingConfigurationsDAO
        extends
        GenericDAO<BaseChannelBrandingConfigurations>{
}
