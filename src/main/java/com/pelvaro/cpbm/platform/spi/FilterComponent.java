package com.pelvaro.cpbm.platform.spi;

/**
 * A value of a filter of a resource type, as a connector's MetadataRegistry lists it.
 */
public class FilterComponent {
}
