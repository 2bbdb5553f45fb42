/*
 * Creates an order with the payment gateway off the UI thread and then opens its checkout page.
 * The constructor stores the order fields and the callback, and doInBackground posts them as JSON
 * to the "createorder" call of API_Call. onPostExecute builds the checkout URL from the returned
 * reference, stores it in the static url and starts Pay_Order, which loads that field, so url must
 * be set before that activity starts.
 */
package com.garlerix;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.utils.API_Call;
import com.utils.ShmartConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class Merchant_Order extends AsyncTask<String, Void, String> 
{
	ProgressDialog dialog;
	private Context context;
	private String result;
	public String email, mobileNo,total_amount,merchant_refID;
	public static String MERCHANT_ID="",url="";
	ShmartConfiguration config;
	String checkoutUrl;
	/**
	 * Static, so each new Merchant_Order replaces it, and Pay_Order reports the checkout result to
	 * whichever callback was registered last.
	 */
	public static Order_Placed delegate = null;
	public Merchant_Order(Context ctx, Order_Placed orderPlaced, String m_email, String m_mobileNo,String m_total_amount,String m_merchant_refID,ShmartConfiguration mconfig)
	{
		  this.email = m_email;
		  this.mobileNo=m_mobileNo;
		  this.total_amount=m_total_amount;
		  this.merchant_refID=m_merchant_refID;
	      Merchant_Order.delegate = orderPlaced;
	      config=mconfig;
	      this.context=ctx;
	      this.dialog=new ProgressDialog(context);
	 }

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Progressing...");
			dialog.show();
			dialog.setCancelable(false);
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			API_Call web = new API_Call();
			JSONObject jsonvalue = new JSONObject();
			try {	
				    jsonvalue.put("email",  this.email);
				    jsonvalue.put("mobileNo",  this.mobileNo);
				    jsonvalue.put("total_amount",  this.total_amount);
				    jsonvalue.put("merchant_refID",  this.merchant_refID);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		Log.e("JSON===",""+jsonvalue);
		result = web.CallWebService("createorder", jsonvalue);
	    Log.v("response", ""+result);
	    return result;
			
		}
		@SuppressLint("NewApi")
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// An empty reply matches neither branch: nothing is parsed, no callback runs, and only
			// the dialog is dismissed; the callback is reached here only with null.
			if (dialog.isShowing() && result != null && !result.isEmpty()) 
			{
				try {
						JSONObject res = new JSONObject(result);
						// Any status containing "Success" after trimming opens checkout; any other
						// status is only logged and the callback is not called.
						if((res.get("status").toString()).trim().contains("Success"))
						{
							// Environment flag selects the live or the test payment page
							if (ShmartConfiguration.getenvironment()) 
							{
								// With live base L, merchant id M and returned reference R this
								// gives L/pay/iframe/pay/initiate/M/R.
								checkoutUrl =ShmartConfiguration.getliveurl() + "/pay/iframe/pay/initiate/"+ ShmartConfiguration.getmerchantid() + "/"+ (res.get("merchant_refID")).toString();
							}else
							{
								checkoutUrl= ShmartConfiguration.getsandboxurl() + "/pay/iframe/pay/initiate/"+ ShmartConfiguration.getmerchantid() + "/"+(res.get("merchant_refID")).toString(); 
							}
							// Set before startActivity because Pay_Order reads this static field
							// in onCreate.
							url=checkoutUrl;
							context.startActivity(new Intent(context, Pay_Order.class));
						}
							Log.e("status=====",(res.get("status")).toString());
							Log.e("message=====",(res.get("message")).toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
			}
			else if (result == null)
			{
				// The gateway could not be reached
				delegate.Order_Status(null);
			}
				dialog.dismiss();
				dialog = null;
			}
		}
