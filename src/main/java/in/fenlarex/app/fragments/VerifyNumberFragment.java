/*
 * Verifies a mobile number by matching a four-character code, which the user types or which
 * arrives by SMS. A ten-character number, or an unverified pending one, is sent to
 * VerificationIntentService along with a result receiver. Once the service reports back, a failure
 * shows a retry panel; any other result re-reads the stored code, keeps the screen on and moves
 * the flipper on. Any of the two code fields or the SMS receiver then compares the code with
 * storedCode and, on a match, records newMobileNumber as verified and replaces this fragment with
 * HomeFragment. The SMS receiver is registered only between onResume and onPause.
 */
package in.fenlarex.app.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Telephony;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.utilities.VerificationIntentService;
import in.fenlarex.app.utilities.VerifyUser;
import in.instafresh.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyNumberFragment extends Fragment{

	private InputMethodManager imm; 
    private Button verifyButton;
    /**
     * Both fields take the four-character code, each with its own button, and both are checked
     * against storedCode.
     */
    private EditText inputCodeEditText, codeManualInput; 
    /**
     * storedCode is what every code entry is compared against. newMobileNumber is the number that
     * gets marked verified, and it is also sent to the service.
     */
    private String storedCode, newMobileNumber;
    
    IntentFilter intentFilter;
    
    private Handler mHandler;
    private VerifyUser verifyUser;
    private EditText verifyNumberEditText;
    private Button verifyNewNumberButton;
    
    /**
     * Handed to the service in each request intent so that the service's result comes back into
     * this fragment.
     */
    private VerificationResultReceiver verificationResultReceiver;
    private BroadcastReceiver broadcastReceiver;
    
    private RelativeLayout navPageVerifyFragment, requestingVerificationFragment;
    private LinearLayout requestVerificationCode, failedRequestVerificationCode;
    private Button retryVerificationButton, verifyManualButton;
    private ViewFlipper viewFlipper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        verifyUser = new VerifyUser(getActivity());
        
        // Read once here and read again in onReceiveResult after a non-failure result, so a code
        // stored during the request is picked up.
        storedCode = verifyUser.getVerificationCode();
        
        mHandler = new Handler();
		// The no-argument Handler binds to the thread running onCreate, so service results and the
		// delayed Runnable both run there.
		verificationResultReceiver = new VerificationResultReceiver(mHandler);
		
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Builds broadcastReceiver; onResume builds a new one before registering it.
		setReceiver();
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_verify_number, container, false);
		
	    inputCodeEditText = (EditText) rootView.findViewById(R.id.codeInputEditText);
	    codeManualInput = (EditText) rootView.findViewById(R.id.codeManualInput);
	    verifyButton = (Button) rootView.findViewById(R.id.verifyButton);
	    verifyManualButton = (Button) rootView.findViewById(R.id.verifyManualButton);
	    intentFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
	    
	    /* Number Verification - Settings */
	    
	    verifyNumberEditText = (EditText) rootView.findViewById(R.id.phoneEdit);
	    verifyNewNumberButton = (Button) rootView.findViewById(R.id.verifyNewNumberbutton);
	    String pendingNumber = verifyUser.getPendingMobile();
	    
	    // Prefills an unverified pending number and shows its button, setting newMobileNumber so
	    // the request can go out without retyping.
	    if (!verifyUser.isMobileVerified(pendingNumber)) {
	    	verifyNumberEditText.setText(pendingNumber);
	    	verifyNewNumberButton.setVisibility(View.VISIBLE);
	    	newMobileNumber = pendingNumber;
	    }
	    
	    navPageVerifyFragment = (RelativeLayout) rootView.findViewById(R.id.navPageVerifyFragment);
	    requestingVerificationFragment = (RelativeLayout) rootView.findViewById(R.id.requestingVerification);
	    
	    viewFlipper = (ViewFlipper) rootView.findViewById(R.id.viewFlipper);
	    
	    requestVerificationCode = (LinearLayout) rootView.findViewById(R.id.requestionVerificationCode);
	    failedRequestVerificationCode = (LinearLayout) rootView.findViewById(R.id.failedverificationRequest);
		
	    /* Auto Code Verification */
	    
		inputCodeEditText.addTextChangedListener(new TextWatcher() {
		
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			}
			
			public void afterTextChanged(Editable s) {
				// Only exactly four characters show the button: "123" hides it, "1234" shows it,
				// "12345" hides it again.
				if (s.length() == 4) { 
					verifyButton.setVisibility(View.VISIBLE);
				} else {
					verifyButton.setVisibility(View.GONE);
				}
			}
		});
		
		verifyButton.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				
				String inputCode = inputCodeEditText.getText().toString();
				imm.hideSoftInputFromWindow(inputCodeEditText.getWindowToken(), 0);
				
				// The whole text must equal storedCode. If storedCode is null, equals returns
				// false and "Incorrect Code" is shown.
				if (inputCode.equals(storedCode)) {
					String mobileNumber = newMobileNumber;
					verifyUser.setVerifiedNumber(mobileNumber);
					inputCodeEditText.setText("");
					Toast.makeText(getActivity(), mobileNumber + " is now Verified", Toast.LENGTH_LONG).show();
					displayHome();
				} else {
					Toast.makeText(getActivity(), "Incorrect Code", Toast.LENGTH_LONG).show();
				}
			}
							    				    	
		});
		
		/* Number Verification - Settings */
		
		verifyNumberEditText.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		
			}
			
			public void afterTextChanged(Editable s) {
				// newMobileNumber changes only at exactly ten characters, so an eleventh character
				// hides the button but keeps the last ten-character value.
				if (s.length() == 10) { 
					verifyNewNumberButton.setVisibility(View.VISIBLE);
					newMobileNumber = s.toString();
				} else {
					verifyNewNumberButton.setVisibility(View.GONE);
				}
			}
		});
		
		verifyNewNumberButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				imm.hideSoftInputFromWindow(verifyNumberEditText.getWindowToken(), 0);
				
				// Swaps the number panel for the requesting panel until onReceiveResult swaps them
				// back.
				navPageVerifyFragment.setVisibility(View.GONE);
				requestingVerificationFragment.setVisibility(View.VISIBLE);
				// Clearing fires afterTextChanged with length 0, which hides this button.
				// newMobileNumber survives because it only changes at length 10.
				verifyNumberEditText.setText("");
				
				// Started here and ended only by the manual-code and SMS success paths.
				MixPanelAnalytics.startEvent(getActivity(), "SMS Verification");
				
				Intent i = new Intent(getActivity(), VerificationIntentService.class);
				i.putExtra(VerificationIntentService.RECEIVER, verificationResultReceiver);
				i.putExtra(VerificationIntentService.MOBILE_NUMBER, newMobileNumber);
				
				getActivity().startService(i);
			}
		});
		
		/* Retry Verification */
		
		retryVerificationButton = (Button) rootView.findViewById(R.id.retryVerificationButton);
		
		// Sends the same number and receiver again, replacing the failed panel with the requesting
		// one.
		retryVerificationButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				failedRequestVerificationCode.setVisibility(View.GONE);
				requestVerificationCode.setVisibility(View.VISIBLE);
				
				Intent i = new Intent(getActivity(), VerificationIntentService.class);
				i.putExtra(VerificationIntentService.RECEIVER, verificationResultReceiver);
				i.putExtra(VerificationIntentService.MOBILE_NUMBER, newMobileNumber);
				
				getActivity().startService(i);
			}
		});
		
		/* Manual Code Verification */
		
		codeManualInput.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			}
				
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			}
				
			public void afterTextChanged(Editable s) {
				if (s.length() == 4) { 
					verifyManualButton.setVisibility(View.VISIBLE);
				} else {
					verifyManualButton.setVisibility(View.GONE);
				}
			}
		});
			
		verifyManualButton.setOnClickListener(new View.OnClickListener() {
		
			public void onClick(View v) {
				
				String inputCode = codeManualInput.getText().toString();
				
				// Same whole-string comparison as the first code field; a null storedCode always
				// lands in the else branch.
				if (inputCode.equals(storedCode)) {
					verifyUser.setVerifiedNumber(newMobileNumber);
					Toast.makeText(getActivity(), newMobileNumber + " is now Verified", Toast.LENGTH_LONG).show();
					imm.hideSoftInputFromWindow(codeManualInput.getWindowToken(), 0);
					displayHome();
					MixPanelAnalytics.endEvent(getActivity(), "SMS Verification");
				} else {
					Toast.makeText(getActivity(), "Incorrect Code", Toast.LENGTH_LONG).show();
				}
			}
				
		});
		    
		return rootView;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		initialize(activity);
	}
	
	private void initialize(Activity activity) {
		
	}
	
	@Override
	public void onDetach() {
		// The screen was kept on while the code was awaited; the screen that follows need not be.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDetach();
	}
	
	private void setReceiver() {
		broadcastReceiver = new BroadcastReceiver() {
			
			@Override
		 	public void onReceive(Context context, Intent intent) {
				
				Bundle bundle = intent.getExtras();
             
				String msg = "";
                
				if (bundle != null) {
                	
                	// The "pdus" extra holds one raw byte array per message part. Bodies are
                	// joined in order, so a multi-part SMS is read as one string.
                	Object[] pdus = (Object[]) bundle.get("pdus");           
	                SmsMessage[] msgs = new SmsMessage[pdus.length];
	                				
	                for (int i = 0; i < msgs.length; i++) {
	                	msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
	                	msg += msgs[i].getMessageBody().toString();	                	
	                }
	              
	                // Messages without this marker text are ignored entirely, with no toast.
	                if (msg.indexOf("instafrsh") != -1) {
						// Takes the first run of digits: for "code 4821 sent", m.group() is
						// "4821". Text with no digits does nothing.
						Pattern p = Pattern.compile("[0-9]+");
						Matcher m = p.matcher(msg);
						if (m.find()) {
							
							String inputCode = m.group();
							
							// Same success path as the manual button, including ending the
							// analytics event and going home.
							if (inputCode.equals(storedCode)) {
								verifyUser.setVerifiedNumber(newMobileNumber);
								Toast.makeText(getActivity(), newMobileNumber + " is now Verified", Toast.LENGTH_LONG).show();
								displayHome();
								MixPanelAnalytics.endEvent(getActivity(), "SMS Verification");
							} else {
								Toast.makeText(getActivity(), "Incorrect Code", Toast.LENGTH_LONG).show();
							}		
						}
					} 
	            }
							
			}
		};
	}
	
	@Override
	public void onPause() {
		// Pairs with the registration in onResume, so SMS broadcasts are handled only while the
		// fragment is resumed.
		getActivity().unregisterReceiver(broadcastReceiver);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		initialize(getActivity());
		
		// A new receiver and filter are made on each resume and then registered.
		setReceiver();
		
		intentFilter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		getActivity().registerReceiver(broadcastReceiver, intentFilter);
	}
	
	/**
	 * Replaces whatever sits in container_body with a new HomeFragment tagged "HOME". This
	 * fragment then detaches, and onDetach clears the keep-screen-on flag.
	 */
	private void displayHome() {
		Fragment fragment = new HomeFragment();
        if (fragment != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.container_body, fragment, "HOME");
            fragmentTransaction.commit();
        }
	}
	
	/**
	 * Created with mHandler, so onReceiveResult is delivered on that handler's thread.
	 */
	class VerificationResultReceiver extends ResultReceiver {
		
		public VerificationResultReceiver(Handler handler) {
			super(handler);
		}
	
		protected void onReceiveResult(final int resultCode, final Bundle resultData) {
	
			// Acts on the result 500 ms later on the same handler; resultCode and resultData are
			// final so the Runnable can capture them.
			mHandler.postDelayed(new Runnable() {
			
				public void run() {
					// A fragment that has left its activity has no screen to show the result on.
					if (!isAdded()) {
						return;
					}
					// Only FAILURE_RESULT is treated as failure; every other code counts as
					// success.
					if (resultCode == VerificationIntentService.FAILURE_RESULT) {
						// Shows the failed panel, whose retry button sends the request again.
						requestVerificationCode.setVisibility(View.GONE);
						failedRequestVerificationCode.setVisibility(View.VISIBLE);
					} else {
						storedCode = verifyUser.getVerificationCode();
						// The screen stays on while the code is awaited, and onDetach clears the
						// flag.
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						// Advances the flipper to its next child.
						viewFlipper.showNext();
						// Undoes the swap made when the request was sent, bringing back the main
						// panel.
						navPageVerifyFragment.setVisibility(View.VISIBLE);
						requestingVerificationFragment.setVisibility(View.GONE);
					}
				}
			}, 500);
	       	
		}
	}
}
