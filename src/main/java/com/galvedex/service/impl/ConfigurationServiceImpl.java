/*
 * Reads and updates configuration rows, holding a by-name cache that is filled from the DAO on a
 * miss. Every update evicts the key locally and publishes a clear-cache topic message.
 * getConfiguration hides any row whose name matches, ignoring case, a key of the "filterConfig"
 * resource bundle. validateAndUpdateConfiguration validates the whole batch through
 * BeanValidatorService and writes it only when the binding result has no errors. Writes encrypt
 * the value when the row requires encryption.
 */
package com.galvedex.service.impl;

import com.pelvaro.cpbm.jms.topic.ConfigurationClearCacheTopic;
import com.pelvaro.cpbm.jms.topic.service.TopicMessageProducer;
import com.galvedex.model.Configuration;
import com.galvedex.persistence.ConfigurationDAO;
import com.galvedex.service.BeanValidatorService;
import com.galvedex.service.ConfigurationService;
import com.galvedex.utils.CryptoUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.BindingResult;

@Service("configurationService")
public class ConfigurationServiceImpl implements ConfigurationService {

    /**
     * Keyed by the dotted configuration name; 100 is only the initial capacity.
     */
    private Map<String, Configuration> configurationCache = new ConcurrentHashMap<String, Configuration>(100);

    @Autowired
    private ConfigurationDAO configurationDAO;

    @Autowired
    private TopicMessageProducer topicMessageProducer;

    @Autowired
    private BeanValidatorService beanValidatorService;

    /**
     * Static, so it is shared by every instance and filled from the "filterConfig" bundle keys by
     * the first constructor; a missing bundle makes ResourceBundle.getBundle throw
     * MissingResourceException.
     */
    private static Set<String> filterConfigSet;

    public ConfigurationServiceImpl() {

        if (filterConfigSet == null) {
            filterConfigSet = new HashSet<String>();

            ResourceBundle filterConfigBundle = ResourceBundle.getBundle("filterConfig");
            filterConfigSet.addAll(filterConfigBundle.keySet());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public List<Configuration> getConfiguration(final String module, final String component) {
        List<Configuration> configList = configurationDAO.findByModule(module, component);
        List<Configuration> returnedConfigList = new ArrayList<Configuration>();
        for (Configuration config : configList) {
            if (!isContainedInFilter(config)) {
                returnedConfigList.add(config);
            }
        }

        return returnedConfigList;
    }

    private boolean isContainedInFilter(Configuration config) {

        for (String filterConf : filterConfigSet) {
            // Names are compared ignoring case, so a bundle key "a.b" hides a row named "A.B".
            if (filterConf.equalsIgnoreCase(config.getName())) return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public Configuration locateConfigurationByName(final com.galvedex.portal.config.Configuration.Names name) {
        // Enum constant names map to dotted keys by swapping underscores for dots, so FOO_BAR is
        // looked up as "FOO.BAR".
        String dottedName = name.name().replace('_', '.');
        return getConfigurationFromCacheOrDB(dottedName);
    }

    @Override
    @Transactional
    public Configuration locateConfigurationByName(final String name) {

        return getConfigurationFromCacheOrDB(name);
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void update(final Configuration configuration) {
        // The cached copy is evicted after the merge, so the next lookup reloads the row from the
        // database.
        configurationDAO.merge(configuration);
        clearConfigurationCache(false, configuration.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public void update(final Long id, final String value) {
        Configuration configuration = locateConfigurationById(id);
        if (configuration.isEncryptionRequired()) {
            // The value is stored encrypted and flagged as such, so readers can tell whether it
            // needs decrypting.
            configuration.setValue(CryptoUtils.encrypt(value, CryptoUtils.keyGenerationSeed));
            configuration.setIsCurrentlyEncrypted(true);
        } else {
            configuration.setValue(value);
        }
        update(configuration);
        clearConfigurationCache(false, configuration.getName());
    }

    /**
     * {@inheritDoc}
     */
    @Transactional
    public Configuration locateConfigurationById(final Long id) {
        return configurationDAO.find(id);
    }

    /**
     * {@inheritDoc}
     */
    public void clearConfigurationCache(final Boolean everyThing, final String cacheKey) {
        clearConfigurationCacheByKey(everyThing, cacheKey);

        // After the local eviction, the key and the everything flag are published on the topic so
        // that other listeners can clear their own caches.
        ConfigurationClearCacheTopic configurationClearCacheTopic = new ConfigurationClearCacheTopic(cacheKey, everyThing);
        topicMessageProducer.send(configurationClearCacheTopic);

    }

    public void clearConfigurationCacheByKey(final Boolean everything, final String cacheKey) {
        // The Boolean is unboxed here, so null throws; true swaps in a new empty map instead of
        // removing keys one by one.
        if (everything) {
            configurationCache = new ConcurrentHashMap<String, Configuration>(100);
        } else {
            getConfigurationCache().remove(cacheKey);
        }
    }

    /**
     * Validates every configuration; when none has errors, stores each new value as update(id, value)
     * does, encrypting it where the configuration requires.
     */
    @Transactional
    public void validateAndUpdateConfiguration(final List<Configuration> configs, final BindingResult bindingResult) {
        // Every config is validated before anything is written, and because hasErrors covers the
        // whole binding result, errors recorded before this call also prevent the writes.
        for (Configuration config : configs) {
            beanValidatorService.validate(config, bindingResult);
        }
        if (bindingResult.hasErrors()) {
            return;
        }
        for (Configuration config : configs) {
            update(config.getId(), config.getValue());
        }
    }

    private Map<String, Configuration> getConfigurationCache() {
        return configurationCache;
    }

    private Configuration getConfigurationFromCacheOrDB(String cacheKey) {

        Configuration cachedConfig = configurationCache.get(cacheKey);
        // Only non-null database results are cached, so a missing name goes to the DAO on each
        // lookup.
        if (cachedConfig != null) {
            /*
             * Found in cache and return the object value
             */
            return cachedConfig;

        }
        /*
         * Get From database and save it in Cache.
         */
        cachedConfig = configurationDAO.findByName(cacheKey);
        if (cachedConfig != null) {
            getConfigurationCache().put(cacheKey, cachedConfig);
        }
        return cachedConfig;
    }

}
