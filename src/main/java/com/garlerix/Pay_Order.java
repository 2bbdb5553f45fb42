/*
 * Shows the gateway checkout page from Merchant_Order.url in a WebView with JavaScript enabled. A
 * WebViewClient shows a progress dialog while each page loads. When a finished page's URL contains
 * MOBILESDK_CHECKOUT, it splits the URL on '&', strips each "key=" prefix into a JSONObject, hands
 * that to Merchant_Order.delegate and closes the activity. Other URLs that contain "status=1" only
 * show a "Failed" toast.
 */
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
		// One dialog serves every page load: onPageStarted shows it again and onPageFinished
		// dismisses it.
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
							// The parts are read by position, so the URL needs at least sixteen
							// '&'-separated parts in exactly this order; with fewer, nextToken
							// throws NoSuchElementException, which is not caught here.
							StringTokenizer tokens = new StringTokenizer(url, "&");
							String statusParam = tokens.nextToken(); 
							String shmartRefIdParam = tokens.nextToken(); 
							// Only '+', %2F, %3A and %40 are decoded, each in its own field; other
							// percent escapes stay as they are.
							String statusMsgParam = tokens.nextToken().replace("+", " "); 
							// For example a%2Fb+c%3Ad becomes a/b c:d.
							String completedTimeParam = tokens.nextToken().replace("%2F", "/").replace("+", " ").replace("%3A", ":"); 
							String totalAmountParam = tokens.nextToken(); 
							String merchantChecksumParam = tokens.nextToken(); 
							String transactionModeParam = tokens.nextToken(); 
							String emailParam = tokens.nextToken().replace("%40", "@");
							String amountPgParam = tokens.nextToken(); 
							String appUsedParam = tokens.nextToken(); 
							String merchantRefIdParam = tokens.nextToken(); 
							String merchantIdParam = tokens.nextToken(); 
							String checksumMethodParam = tokens.nextToken(); 
							String mobileNoParam = tokens.nextToken(); 
							String cardTypeParam = tokens.nextToken(); 
							String cardProviderParam = tokens.nextToken(); 
												
							Log.e("second===",shmartRefIdParam);
	
							JSONObject json=new JSONObject();
							try {
								 // Each offset is the length of its "key=" prefix, for example 7
								 // for "status=" and 20 for "trans_completedTime=", so renaming a
								 // key means changing its number. The first part also holds the
								 // URL before the first '&', which is why indexOf is used instead
								 // of a fixed start. In "abc?status=0", "status=" starts at 4, and
								 // 4+7=11 gives "0". If a key is missing, indexOf returns -1, so
								 // the prefix length minus one characters are dropped instead.
								 json.put("status",statusParam.substring(statusParam.indexOf("status=")+7,statusParam.length()));
								 json.put("shmart_refID",shmartRefIdParam.substring(shmartRefIdParam.indexOf("shmart_refID=")+13,shmartRefIdParam.length()));
								 json.put("status_msg",statusMsgParam.substring(statusMsgParam.indexOf("status_msg=")+11,statusMsgParam.length()));
								 json.put("trans_completedTime",completedTimeParam.substring(completedTimeParam.indexOf("trans_completedTime=")+20,completedTimeParam.length()));
								 json.put("total_amount",totalAmountParam.substring(totalAmountParam.indexOf("total_amount=")+13,totalAmountParam.length()));
								 json.put("merchant_checksum",merchantChecksumParam.substring(merchantChecksumParam.indexOf("merchant_checksum=")+18,merchantChecksumParam.length()));
								 json.put("transaction_mode",transactionModeParam.substring(transactionModeParam.indexOf("transaction_mode=")+17,transactionModeParam.length()));
								 json.put("email",emailParam.substring(emailParam.indexOf("email=")+6,emailParam.length()));
								 json.put("trans_amount_pg",amountPgParam.substring(amountPgParam.indexOf("trans_amount_pg=")+16,amountPgParam.length()));
								 json.put("app_used",appUsedParam.substring(appUsedParam.indexOf("app_used=")+9,appUsedParam.length()));
								 json.put("merchant_refID",merchantRefIdParam.substring(merchantRefIdParam.indexOf("merchant_refID=")+15,merchantRefIdParam.length()));
								 json.put("merchant_id",merchantIdParam.substring(merchantIdParam.indexOf("merchant_id=")+12,merchantIdParam.length()));
								 json.put("checksum_method",checksumMethodParam.substring(checksumMethodParam.indexOf("checksum_method=")+16,checksumMethodParam.length()));
								 json.put("mobileNo",mobileNoParam.substring(mobileNoParam.indexOf("mobileNo=")+9,mobileNoParam.length()));
								 json.put("cardType",cardTypeParam.substring(cardTypeParam.indexOf("cardType=")+9,cardTypeParam.length()));
								 json.put("cardProvider",cardProviderParam.substring(cardProviderParam.indexOf("cardProvider=")+13,cardProviderParam.length()));
							 } 
								catch (JSONException e) {
									e.printStackTrace();
								}
	
							// The JSON is passed on even if a put failed, and it may then lack
							// some fields.
							Merchant_Order.delegate.Order_Status(json);
							Pay_Order.this.finish();
							
					     }else
					     {
					    	 // This check runs only on pages that are not the checkout return URL.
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
