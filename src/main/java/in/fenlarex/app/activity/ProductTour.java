/*
 * Runs a four-page introduction pager whose last page hosts phone number verification. A crossfade
 * transformer slides and fades headings and images while pages move. Page-change callbacks toggle
 * the skip button, the indicator and the pager background, and replay bounce animations on the
 * second page. callVerification stores the number and starts VerificationIntentService, whose
 * result returns through VerificationResultReceiver and either shows an error or advances the
 * verification fragment. While the activity is resumed, an SMS receiver compares the first digit
 * run of a matching message with the stored code and calls verificationSuccessful, which creates
 * the customer and opens the chat screen.
 */
package in.fenlarex.app.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsMessage;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.VolleyError;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.nineoldandroids.view.ViewHelper;
import com.viewpagerindicator.CirclePageIndicator;

import in.fenlarex.app.R;
import in.fenlarex.app.fragments.ProductTourFragment;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.services.CustomerApiHandler;
import in.fenlarex.app.utilities.VerificationIntentService;
import in.fenlarex.app.utilities.VerifyUser;
import in.fenlarex.app.utilities.VolleyCallBackInterface;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProductTour extends AppCompatActivity{

	/**
	 * The number of pages (wizard steps) to show.
	 */
	static final int NUM_PAGES = 4;
	/**
	 * Tracks the background actually set, so the colour is changed only when the state flips
	 * rather than on every scroll frame.
	 */
	boolean isOpaque = true;//Pager background starts opaque
	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next wizard steps.
	 */
	ViewPager pager;
	/**
	 * Page index recorded when scrolling settles; the transformer reads it to decide whether to
	 * animate the shared images.
	 */
	int currentPage=0;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	PagerAdapter pagerAdapter;
	CirclePageIndicator circles;
	Button skip;
	int mCurrentPagerState;
	float positionOffset=0;
	/**
	 * Fragment for page index 3, set by the adapter; verificationSuccessful and the retry button
	 * use its views, so that page must have been created first.
	 */
	private ProductTourFragment verifyFragment;
	private VerificationResultReceiver verificationResultReceiver;
	private Handler mHandler;
	private MaterialDialog progressD;
	private BroadcastReceiver broadcastReceiver;
	IntentFilter intentFilter;
	private String retryVerifiedNumber;
	private Button retryButton;
	private Button callButton;
	/**
	 * Holds the entered user name, the expected verification code and the verified, pending and
	 * login numbers.
	 */
	private VerifyUser verifyUser;

	/**
	 * Handles of the bounce animations started on page 1; the transformer stops them when a swipe
	 * begins.
	 */
	private YoYo.YoYoString yoyo1;
	private YoYo.YoYoString yoyo2;
	private YoYo.YoYoString yoyo3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		final Window window = getWindow();
		// Set before setContentView so the layout is drawn under a translucent status bar.
		window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

		setContentView(R.layout.activity_product_tour);
		// Must come after setContentView, because it looks up the retry and call buttons in the
		// inflated layout.
		registerRetryCall();
		skip = (Button) findViewById(R.id.skip);
		circles = (CirclePageIndicator) findViewById(R.id.circles);
		skip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Jumps straight to the last page, index 3, with a smooth scroll.
				pager.setCurrentItem(3,true);
			}
		});
		verifyUser=new VerifyUser(this);
		// Instantiate a ViewPager and a PagerAdapter.
		pager = (ViewPager) findViewById(R.id.pager);
		pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
		pager.setAdapter(pagerAdapter);
		// A limit of 6 with only 4 pages keeps every page attached, so activity-level findViewById
		// calls can reach images that sit on page 1 from any page.
		pager.setOffscreenPageLimit(6);
		// Reverse drawing order is needed so pages that a transform moves overlap in the right
		// order.
		pager.setPageTransformer(true, new CrossfadePageTransformer());
		// Clipping is turned off so translated and scaled views can draw outside their page
		// bounds.
		pager.setClipChildren(false);
		pager.setClipToPadding(false);
		circles.setViewPager(pager);
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Leaving page 2 toward page 3 makes the background transparent.
				// Any other scroll position restores the light colour.
				if(position==2 && positionOffset>0){
					if(isOpaque){
						pager.setBackgroundColor(Color.TRANSPARENT);
						isOpaque = false;
					}
				}else{
					if(!isOpaque){
						pager.setBackgroundColor(getResources().getColor(R.color.primary_material_light));
						isOpaque = true;
					}
				}
			}

			@Override
			public void onPageSelected(int position) {
				// The last page is the verification form, so skipping and page dots are hidden
				// there.
				if(position<3){
					skip.setVisibility(View.VISIBLE);
					circles.setVisibility(View.VISIBLE);
				}else if (position==3){
					skip.setVisibility(View.GONE);
					circles.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Only a settled pager updates currentPage and the images, so partial swipes do
				// not restart the animation.
				if(state==ViewPager.SCROLL_STATE_IDLE){
					currentPage = pager.getCurrentItem();

					ImageView a004=(ImageView)findViewById(R.id.a004);
					ImageView a006=(ImageView)findViewById(R.id.a006);
					ImageView a008=(ImageView)findViewById(R.id.a008);

					// On page 1 the images get full alpha back, since the transformer may have
					// faded them to 0, and then bounce for 2000 ms each.
					if(currentPage==1){
						ViewHelper.setAlpha(a004,1);
						ViewHelper.setAlpha(a006, 1);
						ViewHelper.setAlpha(a008,1);

						a004.setVisibility(View.VISIBLE);
						a006.setVisibility(View.VISIBLE);
						a008.setVisibility(View.VISIBLE);

						yoyo1 = YoYo.with(Techniques.Bounce)
								.duration(2000)
								.playOn(a004);
						yoyo2 = YoYo.with(Techniques.Bounce)
								.duration(2000)
								.playOn(a006);
						yoyo3 = YoYo.with(Techniques.Bounce)
								.duration(2000)
								.playOn(a008);
					}
					else{
						// On every other page the three images are hidden.
						a004.setVisibility(View.INVISIBLE);
						a006.setVisibility(View.INVISIBLE);
						a008.setVisibility(View.INVISIBLE);

					}
				}
			}
		});

	}



	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(pager!=null){
			// Drops the page-change listener, which refers to this activity's views.
			pager.clearOnPageChangeListeners();
		}
	}


	private void endTutorial(){
		// finish welcome activity
		finish();
		// Animation for activity transition.
		overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
	}
	@Override
	public void onBackPressed() {
		if(pager.getCurrentItem() == 0){
			// If the user is currently looking at the first step, allows the system to handle the
			// Back button. This calls finish() on this activity and pops the back stack.
			super.onBackPressed();
		} else {
			// Otherwise, select the previous step.
			pager.setCurrentItem(pager.getCurrentItem() - 1);
		}
	}
	/**
	 * A new SMS receiver is built and registered on every resume and is unregistered in onPause,
	 * so the two calls stay paired.
	 */
	@Override
	protected void onResume(){
		super.onResume();
		initialize();
		setReceiver();
		intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
		// Passing BROADCAST_SMS as the broadcast permission means only senders holding that
		// permission reach the receiver.
		registerReceiver(broadcastReceiver,intentFilter, android.Manifest.permission.BROADCAST_SMS, null);
	}
	@Override
	protected void onPause(){
		unregisterReceiver(broadcastReceiver);
		super.onPause();
	}
	/**
	 * Marks the number verified, hides the verification form and creates the customer on the server. Both success and
	 * otherCallback open the chat screen and record the user name as the pending and login mobile.
	 * Failure shows the retry and call buttons instead.
	 */
	public void verificationSuccessful(){
		// The number is marked verified before the server call, so a failure still leaves it
		// recorded as verified.
		verifyUser.setVerifiedNumber(verifyUser.getCustomerUserName());
		// A non-cancelable progress dialog, dismissed in each of the three callbacks below.
		progressD = new MaterialDialog.Builder(ProductTour.this)
				.title("Completing verification")
				.content("Please wait...")
				.theme(Theme.LIGHT)
				.progress(true, 0)
				.widgetColorRes(R.color.lightGreen)
				.cancelable(false)
				.show();
		// Needs verifyFragment and its views to exist; hides the whole code-entry form while the
		// customer is created.
		verifyFragment.progressBar2.setVisibility(View.GONE);
		verifyFragment.autotext.setVisibility(View.GONE);
		verifyFragment.verification_text.setVisibility(View.GONE);
		verifyFragment.pin.setVisibility(View.GONE);
		verifyFragment.numbers.setVisibility(View.GONE);
		verifyFragment.buttons.setVisibility(View.GONE);
		CustomerApiHandler.createCustomer(this, new VolleyCallBackInterface()
		{
			@Override
			public void successCallback(Object response) {
				progressD.dismiss();
				Intent i=new Intent(ProductTour.this, FireBaseChatActivity.class);
				i.putExtra("MODE","Splash");
				i.putExtra("WELCOME",true);
				i.putExtra("PRODUCTTOUR", true);
				startActivity(i);
				// Both numbers are stored after the chat screen is started and before this
				// activity finishes.
				verifyUser.setPendingMobile(verifyUser.getCustomerUserName());
				verifyUser.setLoginMobile(verifyUser.getCustomerUserName());
				finish();

			}
			@Override
			public void failureCallback(VolleyError error){
				progressD.dismiss();
				// Showing these buttons is the only way back in; retry calls
				// verificationSuccessful again.
				retryButton.setVisibility(View.VISIBLE);
				callButton.setVisibility(View.VISIBLE);
				verifyFragment.unableToConnect.setVisibility(View.VISIBLE);
			}

			@Override
			public void otherCallback() {
				progressD.dismiss();
				Intent i=new Intent(ProductTour.this, FireBaseChatActivity.class);
				i.putExtra("MODE","Splash");
				i.putExtra("WELCOME",true);
				i.putExtra("PRODUCTTOUR", true);
				startActivity(i);
				verifyUser.setPendingMobile(verifyUser.getCustomerUserName());
				verifyUser.setLoginMobile(verifyUser.getCustomerUserName());
				finish();
			}
		});

	}
	public void callVerification(String mobileNumber){
		// The number is stored first, because analytics and the service both use it.
		verifyUser.setCustomerUserName(mobileNumber);
		MixPanelAnalytics.initializeMixedPanelAnalytics(getApplicationContext(), verifyUser.getCustomerUserName());
		progressD = new MaterialDialog.Builder(ProductTour.this)
				.title("Requesting verification code")
				.content("Please wait...")
				.theme(Theme.LIGHT)
				.progress(true, 0)
				.widgetColorRes(R.color.lightGreen)
				.cancelable(false)
				.show();
		// A Handler created here binds to the calling thread's looper, so results are posted back
		// to that thread.
		mHandler = new Handler();
		verificationResultReceiver = new VerificationResultReceiver(mHandler);
		Intent i=new Intent(this, VerificationIntentService.class);
		// The ResultReceiver is passed to the service inside the intent so the service can report
		// its result code.
		i.putExtra(VerificationIntentService.RECEIVER,verificationResultReceiver);
		i.putExtra(VerificationIntentService.MOBILE_NUMBER,mobileNumber);
		// The screen stays on until the receiver clears the flag.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		startService(i);

	}

	/**
	 * Receives the verification service's result code on mHandler's thread.
	 */
	class VerificationResultReceiver extends ResultReceiver {
		public VerificationResultReceiver(Handler handler) {
			super(handler);
		}
		@Override
		protected void onReceiveResult(int resultCode, final Bundle resultData) {
			final int result=resultCode;
			// A further 500 ms delay before the UI reacts; it uses the mHandler field, which is
			// the handler from the latest callVerification.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The request has answered, so the screen no longer needs to stay on.
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if(result==VerificationIntentService.FAILURE_RESULT){
						progressD.dismiss();
						Snackbar snackbar=Snackbar.make(findViewById(android.R.id.content),"Unable to request verification " +
								". Please check internet connection", Snackbar.LENGTH_SHORT);
						View snackbarView = snackbar.getView();
						snackbarView.setBackgroundColor(Color.RED);
						TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
						textView.setTextColor(Color.WHITE);
						snackbar.show();
					}
					else{
						progressD.dismiss();
						// On success the fragment switches to its code-entry view, if the page
						// exists.
						if(verifyFragment != null)
							verifyFragment.secondView();

					}
				}
			},500);


		}
	}

	/**
	 * Red snackbar with white text, the same style as the request-failure message.
	 */
	public void invalidCode(){
		Snackbar snackbar= Snackbar.make(findViewById(android.R.id.content), "Invalid Code", Snackbar.LENGTH_SHORT);
		View snackbarView = snackbar.getView();
		snackbarView.setBackgroundColor(Color.RED);
		TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
		textView.setTextColor(Color.WHITE);
		snackbar.show();
	}
	private void setReceiver(){
		broadcastReceiver=new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle bundle=intent.getExtras();
				String messageText="";
				if(bundle!=null){
					// Each PDU is decoded and the bodies are joined, so a message split into
					// several parts is read as one text.
					Object[] pdus=(Object[]) bundle.get("pdus");
					SmsMessage[] msgs=new SmsMessage[pdus.length];
					for(int i=0; i<msgs.length; i++){
						msgs[i]=SmsMessage.createFromPdu((byte[]) pdus[i]);
						messageText+= msgs[i].getMessageBody().toString();
					}
					// Auto-verify when the incoming SMS carries the expected code
					if(messageText.indexOf("instafrsh")!=-1){
						String inputCode;
						// Takes the first run of digits: for "Your code 4821 ref 77" the code read
						// is 4821.
						Pattern p = Pattern.compile("[0-9]+");
						Matcher m = p.matcher(messageText);
						if (m.find()) {
							inputCode = m.group();
							// A code that does not match is ignored without any message.
							if(inputCode.equals(verifyUser.getVerificationCode()))
								verificationSuccessful();
						}
					}
				}
			}
		};
	}
	private void registerRetryCall(){
		retryButton=(Button)findViewById(R.id.retryButton);
		callButton=(Button)findViewById(R.id.callButton);

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Hides the failure controls and reruns verificationSuccessful, which marks the
				// number again and repeats createCustomer.
				retryButton.setVisibility(View.GONE);
				callButton.setVisibility(View.GONE);
				verifyFragment.unableToConnect.setVisibility(View.GONE);
				verificationSuccessful();


			}
		});
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Builds a tel: URI from the trimmed resource number; ACTION_DIAL opens the dialer
				// without placing the call.
				String supportNo= getResources().getString(R.string.fenlarex_phone_no);
				supportNo="tel:"+supportNo.trim();
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(supportNo));
				startActivity(intent);
			}
		});
	}

	/**
	 * A simple pager adapter that represents 4 ProductTourFragment objects, in
	 * sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Stays null only for positions outside 0 to 3, which getCount never asks for.
			ProductTourFragment tp=null;
			switch(position){
				case 0:
					tp = ProductTourFragment.newInstance(R.layout.landing_slide1);
					break;
				case 1:
					tp = ProductTourFragment.newInstance(R.layout.landing_slide2);
					break;
				case 2:
					tp = ProductTourFragment.newInstance(R.layout.landing_slide3);
					break;
				case 3:
					tp = ProductTourFragment.newInstance(R.layout.landing_slide4);
					// Keeps the verification page so the activity can reach its views.
					verifyFragment = tp;
					break;
			}

			return tp;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			// A recreated activity gets its pages back from the saved state without getItem, so
			// the fourth page is also kept here.
			if (position == 3) {
				verifyFragment = (ProductTourFragment) item;
			}
			return item;
		}

		@Override
		public int getCount() {
			// Fixes the pager at four pages, matching the four cases in getItem.
			return NUM_PAGES;
		}
	}

	private void initialize(){
	}
	/**
	 * position is the page's offset from the centre: 0 centred, -1 fully off to the left, 1 fully
	 * off to the right.
	 */
	public class CrossfadePageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View page, float position) {
			int pageWidth = page.getWidth();
			int pageHeight = page.getHeight();

			page.findViewById(R.id.welcome_fragment);
			View text_head = page.findViewById(R.id.heading);
			View text_content = page.findViewById(R.id.content);

			View view000 = page.findViewById(R.id.a000);
			View view001 = page.findViewById(R.id.a001);
			// These three are looked up in the whole activity, not the page, so every page's
			// transform acts on the same shared images.
			View view004 = findViewById(R.id.a004);
			View view002 = page.findViewById(R.id.a002);
			View view005 = page.findViewById(R.id.a005);
			View view006 = findViewById(R.id.a006);
            View view008 = findViewById(R.id.a008);
            View view011 = page.findViewById(R.id.a011);
            View view007 = page.findViewById(R.id.a007);

			// Pages that are fully off screen or exactly centred are left unchanged.
			if (position <= -1.0f || position >= 1.0f) {

			} else if( position == 0.0f ) {

			} else {

				if (text_head != null) {
					// Heading and content move with the page and fade: at position -0.25 on a
					// 1080-pixel page they shift -270 pixels and have alpha 0.75.
					ViewHelper.setTranslationX(text_head, pageWidth * position);
					ViewHelper.setAlpha(text_head, 1.0f - Math.abs(position));
				}

				if (text_content != null) {
					ViewHelper.setTranslationX(text_content, pageWidth * position);
					ViewHelper.setAlpha(text_content, 1.0f - Math.abs(position));
				}
				if(view000!=null)
					ViewHelper.setTranslationX(view000,pageWidth * position);

				if(view001!=null)
					ViewHelper.setTranslationX(view001,pageWidth*position);

				// Pages containing a007 skip the shared image animation.
				if(view004!=null && view007==null) {

					if(view006!=null) {
						// The images animate only while the pager's current item is 1 or 2;
						// otherwise they are hidden.
						if (pager.getCurrentItem() == 1 || pager.getCurrentItem() == 2) {
							// The catch covers animation handles that are still null before page 1
							// has first settled.
							try {
								yoyo1.stop(false);
								yoyo2.stop(false);
								yoyo3.stop(false);
							}catch (Exception e){}

							// Between -0.7 and 0 the images grow and move: at -0.5 view004 scales
							// to 2 and shifts 180 pixels right on a 1080-pixel page.
							if (position < 0 && position > -0.7 && (currentPage == 1 || currentPage == 2)) {
								view004.setScaleX(1 - 2 * position);
								view004.setScaleY(1 - 2 * position);
								ViewHelper.setTranslationX(view004, -(pageWidth * position) / 3);
								ViewHelper.setTranslationY(view004, (pageHeight * position) / 5);

								view006.setScaleX(1 - 1.5f * position);
								view006.setScaleY(1 - 1.5f * position);
								ViewHelper.setTranslationX(view006, -(pageWidth * position) / 3);
								ViewHelper.setTranslationY(view006, pageHeight * position / 7);

								view008.setScaleX(1 - 2 * position);
								view008.setScaleY(1 - 2 * position);
								ViewHelper.setTranslationX(view008, -(pageWidth * position) / 2);
								ViewHelper.setTranslationY(view008, pageHeight * position / 7);

							} else if (position < 0 && position > -1.0f && (currentPage == 1 || currentPage == 2)) {
								// From -0.7 to -1 alpha falls from 1 to 0: at -0.8 it is (10 - 8)
								// / 3, about 0.67.
								ViewHelper.setAlpha(view004, (10 + 10 * position) / 3);
								ViewHelper.setAlpha(view006, (10 + 10 * position) / 3);
								ViewHelper.setAlpha(view008, (10 + 10 * position) / 3);
							} else if (pager.getCurrentItem() == 1 && currentPage == 1) {
								ViewHelper.setAlpha(view004, 0);
								ViewHelper.setAlpha(view006, 0);
								ViewHelper.setAlpha(view008, 0);
							} else if (pager.getCurrentItem() == 2) {
								ViewHelper.setAlpha(view004, 0);
								ViewHelper.setAlpha(view006, 0);
								ViewHelper.setAlpha(view008, 0);
							}
						} else {
							ViewHelper.setAlpha(view004, 0);
							ViewHelper.setAlpha(view006, 0);
							ViewHelper.setAlpha(view008, 0);
						}
					}
				}

				// Moves at half the page's speed; pageWidth/2 uses integer division.
				if(view005!=null)
					ViewHelper.setTranslationX(view005,pageWidth/2*position);

                if(view011!=null)
                    ViewHelper.setTranslationX(view011,pageWidth/2*position);

                if(view007!=null)
                    ViewHelper.setTranslationX(view007,(float)(pageWidth/0.4*position));
				if (view002 != null) {
					// Slides vertically by a quarter of the page height per unit of position; the
					// quarter uses integer division.
					ViewHelper.setTranslationY(view002, pageHeight/4 * position);
				}
			}
		}
	}
}
