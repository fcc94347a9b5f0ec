/*
 * Holds a list of Stream objects through a plain setter and getter.
 */
package com.pelvaro.cpbm.billing.export.stream.service;

import com.pelvaro.cpbm.billing.export.stream.Stream;

import java.util.List;

public interface StreamRepository
{
    void setStream(List<Stream> stream);
    
    List<Stream> getStream();
}
