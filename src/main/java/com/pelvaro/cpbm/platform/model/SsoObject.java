package com.pelvaro.cpbm.platform.model;

/**
 * What a connector's SSO handler gives back for a user's login. Nothing in the portal reads it yet.
 */
public class SsoObject {
}
