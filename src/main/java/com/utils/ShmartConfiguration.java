package com.utils;

public class ShmartConfiguration {

	private static String merchant_id;
	private static String merchant_unm;
	private static String merchant_pass;
	private static boolean environment;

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

	public ShmartConfiguration setenvironment(String environment) {
		if (environment.contains(ShmartDevEnvironment.SHMART_ENVIRONMENT_SANDBOX)) {
			this.environment = false;
		} else {
			this.environment = true;
		}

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

	
	
	
	
	
	
}
