/*
 * Field-backed StreamRepository. It stores the list reference it is given and returns that same
 * reference, and getStream returns null until setStream is called.
 */
package com.pelvaro.cpbm.billing.export.stream.service.impl;

import com.pelvaro.cpbm.billing.export.stream.Stream;
import com.pelvaro.cpbm.billing.export.stream.service.StreamRepository;

import java.util.List;

public class StreamRepositoryImpl  implements StreamRepository
{

    private List<Stream>                  stream;

    public void setStream(List<Stream> stream)
    {
        this.stream = stream;
    }

    public List<Stream> getStream() {
        return stream;
    }
   
}
