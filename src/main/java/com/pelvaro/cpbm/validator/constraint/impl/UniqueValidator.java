/*
 * Checks that a channel's code, name or fqdn prefix is not already taken, as a bean validation
 * constraint on a UniqueValueObject that carries a value and an id. initialize copies the model
 * and field chosen on the Unique annotation, and isValid then routes through validate and
 * validateChannel to one lookup method per field. Each lookup queries the ChannelService and
 * reports a clash by throwing ValidationException, which isValid turns into false. An id of 0 is
 * handled as a new channel and any other id as an edit of that channel.
 */
package com.pelvaro.cpbm.validator.constraint.impl;

import com.pelvaro.cpbm.validator.constraint.Unique;
import com.galvedex.model.Channel;
import com.galvedex.service.ChannelService;
import com.galvedex.utils.UniqueValueObject;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;
import javax.xml.bind.ValidationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * UniqueValidator verifies uniqueness of any field which required to be unique
 * across database.
 * 
 */

public class UniqueValidator implements ConstraintValidator<Unique, UniqueValueObject> {
    /**
     * Specifies field for which validation is to be performed.
     */
    private UniqueValidatorField uniqueFieldName;
    /**
     * Model for which uniqueFieldName is to be validated.
     */
    private UniqueValidatorModel modelBean;
    /**
     * Injected by Spring; every lookup method calls it, so it must be set before isValid runs.
     */
    @Autowired
    private ChannelService channelService;
    
    protected Logger logger = Logger.getLogger(getClass());

    /**
     * Runs before isValid, so the two switches below see the annotation's settings.
     */
    @Override
    public void initialize(Unique parameters) {
        uniqueFieldName = parameters.uniqueFieldName();
        modelBean = parameters.modelBean();
    }

    @Override
    public boolean isValid(UniqueValueObject uniqueValueObject, ConstraintValidatorContext context) {
        boolean valid = true;
        // A null object or a blank value (empty or whitespace only) is accepted without any
        // lookup.
        if (uniqueValueObject == null || StringUtils.isBlank(uniqueValueObject.getValue())) {
            valid = true;
        } else {
            try {
                validate(uniqueValueObject);
            } catch (ValidationException e) {
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Calls model specific validate method
     * 
     * @param uniqueValueObject
     * @throws ValidationException
     */
    private boolean validate(UniqueValueObject uniqueValueObject) throws ValidationException {
        switch (modelBean) {
        case CHANNEL:
            validateChannel(uniqueValueObject);
            break;
        // Models without a case here pass without any check.
        default:
            break;
        }
        return true;
    }

    /**
     * Calls the Channel validate method for the configured field (code, name
     * or fqdn prefix).
     * 
     * @param uniqueValueObject
     * @return
     * @throws ValidationException
     */
    private boolean validateChannel(UniqueValueObject uniqueValueObject) throws ValidationException {
        switch (uniqueFieldName) {
        case CODE:
            validateChannelCode(uniqueValueObject);
            break;
        case NAME:
            validateChannelName(uniqueValueObject);
            break;
        case FQDN_PREFIX:
            validateChannelFqdnPrefix(uniqueValueObject);
            break;
        default:
            break;
        }
        return true;
    }

    private void validateChannelCode(UniqueValueObject uniqueValueObject) throws ValidationException {
        Channel channel = channelService.locateByChannelCode(uniqueValueObject.getValue());
        Long id = uniqueValueObject.getId();
        // Fail if id is null or channel exists for id 0
        if (id == null || (id == 0 && channel != null)) {
            // Thrown both for a missing id and for a new channel whose code is already found.
            throw new ValidationException("Channel Code already exists.");
        } else if (id != 0 && (channel == null || !StringUtils.equals(channel.getCode(), uniqueValueObject.getValue())
                || !id.equals(channel.getId()))) {
            // On an edit (id not 0) this fails unless a channel with exactly this code exists and
            // has this same id, so an edit cannot change the code; for example id 5 sending code
            // "abc" that belongs to id 7, or to no channel, fails. A new channel (id 0) whose code
            // is not found passes.
            logger.error("Cannot modify channel code or Channel with code" + uniqueValueObject.getValue() + " is not present");
            throw new ValidationException("Cannot modify channel code or Channel with code" + uniqueValueObject.getValue()
                    + " is not present");
        }
    }

    private void validateChannelName(UniqueValueObject uniqueValueObject) throws ValidationException {
        Channel channel = channelService.locateChannel(uniqueValueObject.getValue());
        Long id = uniqueValueObject.getId();
        // Fail if id is null or channel exists for id 0
        if (id == null || (id == 0 && channel != null)) {
            throw new ValidationException("Channel Name already exists.");
        } else if (channel != null) {
            // On an edit where the name is found, the channel being edited is loaded by its id as
            // a string and compared with equals to the found one; for example editing id 5 to a
            // name held by id 7 loads channel 5, which differs, so it fails. If the name is not
            // found, the edit passes.
            Channel modifiedChannel = channelService.getChannelById(Long.toString(id));
            if (modifiedChannel == null || !modifiedChannel.equals(channel)) {
                logger.error("This channel name is already used by some other channel.");
                throw new ValidationException("This channel name is already used by some other channel.");
            }
        }
    }

    private void validateChannelFqdnPrefix(UniqueValueObject uniqueValueObject) throws ValidationException {
        Channel channel = channelService.findByFqdnPrefix(uniqueValueObject.getValue());
        Long id = uniqueValueObject.getId();
        // Fail if id is null or channel exists for id 0
        if (id == null || (id == 0 && channel != null)) {
            throw new ValidationException("Fqdn Prefix already exists.");
        } else if (channel != null) {
            // Same rule as for names: an edit may keep its own prefix but not take one that
            // another channel holds.
            Channel modifiedChannel = channelService.getChannelById(Long.toString(id));
            if (modifiedChannel == null || !modifiedChannel.equals(channel)) {
                logger.error("This fqdn prefix is already used by some other channel.");
                throw new ValidationException("This fqdn prefix is already used by some other channel.");
            }
        }
    }
}
