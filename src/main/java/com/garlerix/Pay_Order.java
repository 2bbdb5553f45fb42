package com.garlerix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public class Pay_Order extends Activity 
{
	ProgressDialog dialog;
	public Order_Placed delegate = null;;
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web = new WebView(this);
		web.getSettings().setJavaScriptEnabled(true);
		dialog = new ProgressDialog(Pay_Order.this);
		web.loadUrl(Merchant_Order.url);
		web.setWebViewClient(new WebViewClient() 
		{
				public void onPageStarted(WebView view, String url, Bitmap favicon) 
				{
			        dialog.setMessage("Loading...");
					dialog.show();
					dialog.setCancelable(false);
			        Log.d("TopUp","onPageStarted "+ url);
				}
				public void onPageFinished(WebView view, String url) 
				{
					 dialog.dismiss();
					 Log.d("TopUp","onPageFinished "+url);
					 // The checkout result comes back as '&'-separated query parameters in a fixed order
					 if(url.contains("MOBILESDK_CHECKOUT"))
					 {
							StringTokenizer tokens = new StringTokenizer(url, "&");
							String first = tokens.nextToken(); 
							String second = tokens.nextToken(); 
							String three = tokens.nextToken().replace("+", " "); 
							String four = tokens.nextToken().replace("%2F", "/").replace("+", " ").replace("%3A", ":"); 
							String five = tokens.nextToken(); 
							String six = tokens.nextToken(); 
							String seven = tokens.nextToken(); 
							String eight = tokens.nextToken().replace("%40", "@");
							String nine = tokens.nextToken(); 
							String ten = tokens.nextToken(); 
							String eleven = tokens.nextToken(); 
							String twelve = tokens.nextToken(); 
							String thirteen = tokens.nextToken(); 
							String fourteen = tokens.nextToken(); 
							String fifteen = tokens.nextToken(); 
							String sixteen = tokens.nextToken(); 
												
							Log.e("second===",second);
	
							JSONObject json=new JSONObject();
							try {
								 json.put("status",first.substring(first.indexOf("status=")+7,first.length()));
								 json.put("shmart_refID",second.substring(second.indexOf("shmart_refID=")+13,second.length()));
								 json.put("status_msg",three.substring(three.indexOf("status_msg=")+11,three.length()));
								 json.put("trans_completedTime",four.substring(four.indexOf("trans_completedTime=")+20,four.length()));
								 json.put("total_amount",five.substring(five.indexOf("total_amount=")+13,five.length()));
								 json.put("merchant_checksum",six.substring(six.indexOf("merchant_checksum=")+18,six.length()));
								 json.put("transaction_mode",seven.substring(seven.indexOf("transaction_mode=")+17,seven.length()));
								 json.put("email",eight.substring(eight.indexOf("email=")+6,eight.length()));
								 json.put("trans_amount_pg",nine.substring(nine.indexOf("trans_amount_pg=")+16,nine.length()));
								 json.put("app_used",ten.substring(ten.indexOf("app_used=")+9,ten.length()));
								 json.put("merchant_refID",eleven.substring(eleven.indexOf("merchant_refID=")+15,eleven.length()));
								 json.put("merchant_id",twelve.substring(twelve.indexOf("merchant_id=")+12,twelve.length()));
								 json.put("checksum_method",thirteen.substring(thirteen.indexOf("checksum_method=")+16,thirteen.length()));
								 json.put("mobileNo",fourteen.substring(fourteen.indexOf("mobileNo=")+9,fourteen.length()));
								 json.put("cardType",fifteen.substring(fifteen.indexOf("cardType=")+9,fifteen.length()));
								 json.put("cardProvider",sixteen.substring(sixteen.indexOf("cardProvider=")+13,sixteen.length()));
							 } 
								catch (JSONException e1) {
									e1.printStackTrace();
								}
	
							Merchant_Order.delegate.Order_Status(json);
							Pay_Order.this.finish();
							
					     }else
					     {
					    	 if (url.contains("status=1")) 
					    	 {
					    		 Toast.makeText(getApplicationContext(), "Failed", Toast.LENGTH_LONG).show();
					    	 }
					     }

					}	
				});
        setContentView(web);
	}
}
