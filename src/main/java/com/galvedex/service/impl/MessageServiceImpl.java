/*
 * Resolves message keys through the Spring messageSource, using the configured default locale when
 * the caller passes none.
 */
package com.galvedex.service.impl;

import com.galvedex.portal.config.Configuration;
import com.galvedex.service.MessageService;

import java.util.Locale;

import javax.annotation.Resource;

import org.apache.commons.lang.LocaleUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Service;

@Service("messageService")
public class MessageServiceImpl implements MessageService {

    @Resource(name = "messageSource")
    private MessageSource messagesource;

    @Autowired
    private Configuration config;

    @Override
    public String getMessage(String key, String[] args, Locale locale) {
        if (locale == null) {
            // LocaleUtils parses strings such as en_US and throws IllegalArgumentException on a
            // malformed value.
            locale = LocaleUtils.toLocale(config.getDefaultLocale());
        }
        // A missing key makes MessageSource throw NoSuchMessageException.
        return messagesource.getMessage(key, args, locale);
    }
}
