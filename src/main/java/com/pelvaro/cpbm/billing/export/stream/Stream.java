/*
 * Contract for a paged export stream: initialize seeds a StreamConfigurationInstance with its
 * query and paging state, then each getData call returns one batch from it.
 */
package com.pelvaro.cpbm.billing.export.stream;

import com.pelvaro.cpbm.billing.export.model.StreamConfigurationInstance;
import com.pelvaro.cpbm.billing.export.model.StreamResult;

import org.springframework.transaction.annotation.Transactional;

public interface Stream {

	@Transactional
	void initialize(StreamConfigurationInstance streamConfigurationInstance);

	StreamResult getData(StreamConfigurationInstance streamConfigurationInstance);

	String getStreamName();

	void cleanup();

}
