package com.pelvaro.cpbm.platform.bootstrap.util;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * The portal's message source: synyx's InitializableMessageSource that can also be told the base
 * name of the custom application resources, whose messages then win over those of every other base
 * name (messages are resolved in the order of the base names).
 */
public class InitializableMessageSource extends org.synyx.messagesource.InitializableMessageSource {

    static Logger logger = Logger.getLogger(InitializableMessageSource.class);

    private String customApplicationResourceBaseName;

    /**
     * Puts the base name first, adding it when it is not among the base names yet.
     */
    public void setCustomApplicationResourceBaseName(String baseName) {
        this.customApplicationResourceBaseName = baseName;
        putCustomBaseNameFirst();
    }

    /**
     * Loading the base names from the message provider replaces the list, so the custom base name
     * is put first again afterwards.
     */
    @Override
    public void initialize() {
        super.initialize();
        putCustomBaseNameFirst();
    }

    private void putCustomBaseNameFirst() {
        // With no custom base name set, the order the parent produced is left as it is.
        if (customApplicationResourceBaseName == null) {
            return;
        }
        // The setter may run before initialize has loaded any base names. A fresh list then holds
        // the custom name until initialize replaces the list.
        if (basenames == null) {
            basenames = new ArrayList<String>();
        }
        // Removing first keeps a single entry however often this runs. For example, [a, custom, b]
        // becomes [custom, a, b].
        basenames.remove(customApplicationResourceBaseName);
        basenames.add(0, customApplicationResourceBaseName);
        logger.debug("Custom application resources base name: " + customApplicationResourceBaseName);
    }

}
