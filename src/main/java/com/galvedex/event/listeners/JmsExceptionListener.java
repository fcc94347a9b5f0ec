/*
 * JMS exception listener that logs each JMSException passed to onException at error level, with
 * the exception attached, and does nothing else.
 */
package com.galvedex.event.listeners;

import javax.jms.ExceptionListener;
import javax.jms.JMSException;

import org.apache.log4j.Logger;

/**
 * JMS error listener
 */
public class JmsExceptionListener implements ExceptionListener {
    private static Logger logger = Logger.getLogger(JmsExceptionListener.class);

    @Override
    public void onException(JMSException exception) {
        logger.error("Error in message processing", exception);
    }
}
