/*
 * Sends a JSON body as an HTTP POST to the live or sandbox base URL held in ShmartConfiguration,
 * with a Basic Authorization header built from the merchant user name and password, and returns
 * the response body as a string. ShmartConfiguration's setters must have run first, because every
 * value is read at call time.
 */
package com.utils;

import android.annotation.SuppressLint;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class API_Call {
	
	String result;
	HttpPost request;
	

	/**
	 * On IOException the trace is printed and the field result is returned unchanged. This
	 * includes the HttpResponseException that BasicResponseHandler throws for a status of 300 or
	 * more.
	 */
	@SuppressLint("NewApi")
	public String CallWebService(String method_name,JSONObject json_data){
		
		
		try {


			if (ShmartConfiguration.getenvironment()) {
				request = new HttpPost(ShmartConfiguration.getliveurl() + "/pay/mobilesdk/v1/" + method_name);
				Log.d("Request URL===", ShmartConfiguration.getliveurl());
			} else {
				request = new HttpPost(ShmartConfiguration.getsandboxurl() + "/pay/mobilesdk/v1/" + method_name);
				Log.d("Request URL===", ShmartConfiguration.getsandboxurl());
			}
			
			String textToEncode = ShmartConfiguration.getmerchantusername()+":"+ShmartConfiguration.getmerchantpass().trim();
	        // NO_WRAP keeps the encoded credentials free of line breaks, which a header value
	        // cannot carry.
	        String encodedText  = new String(Base64.encode(textToEncode.getBytes(), Base64.NO_WRAP));
			
			request.addHeader("Authorization",
					"Basic " + encodedText);

			
			
			StringEntity se = new StringEntity(json_data.toString(), "UTF8");

			request.setEntity(se);
			request.setHeader("Accept", "application/json");
			request.setHeader("Content-type", "application/json");
			
			HttpClient httpclient = new DefaultHttpClient();
			
			ResponseHandler<String> responseHandler = new BasicResponseHandler();

			try {
				result = httpclient.execute(request, responseHandler);
			} finally {
				httpclient.getConnectionManager().shutdown();
			}
			
		} catch (IOException e) {
		
			e.printStackTrace();
		}
		return result;
	}
	
	

}
