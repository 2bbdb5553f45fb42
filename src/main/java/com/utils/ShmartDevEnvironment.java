/*
 * String values to pass to ShmartConfiguration.setenvironment; only the sandbox one is tested.
 */
package com.utils;

public class ShmartDevEnvironment {

    public static final String SHMART_ENVIRONMENT_SANDBOX = "sandbox";
    public static final String SHMART_ENVIRONMENT_LIVE    = "live";

}
