/*
 * Spring service bean registered as apiResponsePropertyReader; its transactional mapObject ignores
 * every argument and returns null.
 */
package com.galvedex.internal.service.impl;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("apiResponsePropertyReader")
public class APIResponsePropertyReader extends BaseAPIResponseGeneratorService {

    @Transactional
    public String mapObject(Object obj, String className, int count, String... expand) {
        return null;
    }

}
