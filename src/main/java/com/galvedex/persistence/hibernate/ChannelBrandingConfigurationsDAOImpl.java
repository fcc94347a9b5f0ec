/*
 * Exposes channel branding configurations through the generic Hibernate DAO while blocking writes:
 * both save overloads and merge throw instead of persisting, so only the inherited read operations
 * remain usable.
 */
package com.galvedex.persistence.hibernate;

import com.galvedex.model.BaseChannelBrandingConfigurations;
import com.galvedex.persistence.ChannelBrandingConfigurationsDAO;

import org.springframework.stereotype.Repository;

/**
 * DAOImple for channel branding configurations.
 */
@Repository("channelBrandingConfigurationsDAO")
public class ChannelBrandingConfigurationsDAOImpl extends GenericHibernateDAO<BaseChannelBrandingConfigurations>
implements ChannelBrandingConfigurationsDAO {

    @Override
    public BaseChannelBrandingConfigurations save(BaseChannelBrandingConfigurations config) {
        throw new IllegalAccessError("Operation not supported");
    }

    /**
     * Blocking the untyped overload too keeps writes from slipping past the typed save;
     * IllegalAccessError is an Error, not an Exception.
     */
    @Override
    public Object save(Object config) {
        throw new IllegalAccessError("Operation not supported");
    }


    @Override
    public BaseChannelBrandingConfigurations merge(BaseChannelBrandingConfigurations config) {
        throw new IllegalAccessError("Operation not supported");
    }



}
