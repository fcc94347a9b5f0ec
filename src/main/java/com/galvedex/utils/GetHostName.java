package com.galvedex.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.log4j.Logger;

/**
 * Names the machine this program runs on, for job notifications.
 */
public class GetHostName {

    private static Logger logger = Logger.getLogger(GetHostName.class);

    private GetHostName() {
    }

    /**
     * The local host name, or null when it cannot be resolved.
     */
    public static String getHostName() {
        try {
            // The name is resolved again on every call. No result is kept here.
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            logger.error("Cannot resolve the local host name", e);
            return null;
        }
    }
}
