/*
 * Holds the merchant credentials, the environment flag and two base URLs in static fields, which
 * API_Call reads through the static getters. The fields are set through chainable instance
 * setters. Every setter returns confg, the most recently constructed instance, so calls chain as
 * new ShmartConfiguration().setmerchantid(..).setliveurl(..).
 */
package com.utils;

public class ShmartConfiguration {

	private static String merchant_id;
	private static String merchant_unm;
	private static String merchant_pass;
	private static boolean environment;
	private static String sandbox_url;
	private static String live_url;

	private static ShmartConfiguration confg=null;

	public ShmartConfiguration() {

		confg=this;

	}

	public ShmartConfiguration setmerchantid(String merchant_id) {
		this.merchant_id = merchant_id;
		return confg;
	}

	public ShmartConfiguration setmerchantusername(String merchant_unm) {

		this.merchant_unm = merchant_unm;
		return confg;
	}

	public ShmartConfiguration setmerchantpassword(String merchant_pass) {

		this.merchant_pass = merchant_pass;
		return confg;
	}

	/**
	 * The test is a case-sensitive substring match. "sandbox" gives false (sandbox URL), while
	 * "live", "Sandbox" or any other text gives true (live URL); null throws NullPointerException.
	 */
	public ShmartConfiguration setenvironment(String environment) {
		if (environment.contains(ShmartDevEnvironment.SHMART_ENVIRONMENT_SANDBOX)) {
			this.environment = false;
		} else {
			this.environment = true;
		}

		return confg;
	}

	public ShmartConfiguration setsandboxurl(String sandbox_url) {
		this.sandbox_url = sandbox_url;
		return confg;
	}

	public ShmartConfiguration setliveurl(String live_url) {
		this.live_url = live_url;
		return confg;
	}

	public static String getmerchantid() {
		return merchant_id;
	}

	public static String getmerchantusername() {
		return merchant_unm;
	}

	public static String getmerchantpass() {
		return merchant_pass;
	}
	public static boolean getenvironment() {
		return environment;
	}
	public static String getsandboxurl() {
		return sandbox_url;
	}
	public static String getliveurl() {
		return live_url;
	}

	
	
	
	
	
	
}
