package com.pelvaro.cpbm.platform.spi;

/**
 * A view a connector's ViewResolver offers for a user, subscription or account.
 */
public class View {
}
