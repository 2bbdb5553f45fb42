/*
 * Backs each page of the product tour, inflating the layout whose id newInstance stores under
 * LAYOUT_ID, styled with the MyMaterialTheme_Base theme. The landing_slide1 page fades in three
 * images one after another and lifts each one. The landing_slide4 page runs phone verification in
 * two states: firstView for entering a number and secondView for entering the received code.
 * Verification requests and their outcomes go through the host activity, cast to ProductTour, and
 * the expected code is read from a VerifyUser created in onAttach. secondView relies on views and
 * a resend timer that onCreateView sets up only for landing_slide4, and onDestroy cancels that
 * timer.
 */
package in.fenlarex.app.fragments;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;

import in.fenlarex.app.activity.ProductTour;
import in.fenlarex.app.utilities.ProgressWheel;
import in.fenlarex.app.utilities.VerifyUser;
import in.instafresh.app.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ProductTourFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ProductTourFragment extends Fragment {

    // argument key for the layout resource to show
    static final String LAYOUT_ID = "layoutid";

    /**
     * The layout resource id is the only argument. onCreateView reads it back with -1 as the
     * default.
     */
    public static ProductTourFragment newInstance(int layoutId) {
        ProductTourFragment pane = new ProductTourFragment();
        Bundle args = new Bundle();
        args.putInt(LAYOUT_ID, layoutId);
        pane.setArguments(args);
        return pane;
    }

    //views
    public LinearLayout pin;
    public TextView numbers, autotext, verification_text;
    private TextView change,resend,done;
    private EditText pin1;
    public LinearLayout buttons;
    public ProgressWheel progressBar2;
    public LinearLayout unableToConnect;

    private TextView titleText, verify, phoneEdit;
    private LinearLayout phone_number;

    //timer that re-enables resending the code
    private CountDownTimer resendTimer;

    private InputMethodManager imm;

    //verifyPhone class object
    private VerifyUser verifyUser;

    //On create view
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Wrapping the activity in this theme and cloning the inflater with it makes the page's
        // views take the theme's styles, whatever theme the host activity uses.
        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.MyMaterialTheme_Base);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        ViewGroup rootView = (ViewGroup) localInflater.inflate(
                getArguments().getInt(LAYOUT_ID, -1), container, false);

        // The page is chosen by comparing the argument to layout ids. Any other layout is inflated
        // with no further setup.
        if (getArguments().getInt(LAYOUT_ID, -1) == R.layout.landing_slide1)
        {
            //fading imges of first screen
            AlphaAnimation a1 = new AlphaAnimation(0, 1);
            // Each image gets its own 1.2 s fade from transparent to opaque. setFillAfter keeps
            // the image opaque after the animation ends.
            a1.setDuration(1200);
            a1.setFillAfter(true);

            AlphaAnimation a2 = new AlphaAnimation(0, 1);
            a2.setDuration(1200);
            a2.setFillAfter(true);

            AlphaAnimation a5 = new AlphaAnimation(0, 1);
            a5.setDuration(1200);
            a5.setFillAfter(true);

            final ImageView img001 = (ImageView)rootView.findViewById(R.id.a001);
            final ImageView img002 = (ImageView)rootView.findViewById(R.id.a002);
            final ImageView img005 = (ImageView)rootView.findViewById(R.id.a005);

            // The images start invisible, so none of them shows until its runnable runs.
            img001.setVisibility(View.INVISIBLE);
            img002.setVisibility(View.INVISIBLE);
            img005.setVisibility(View.INVISIBLE);

            // The Handler is created on the thread that builds the view, so the posted runnables
            // change the views on that same thread.
            final Handler handler = new Handler();

            // The runnables are declared in reverse order because each one posts the next, and
            // Java requires a local variable to be declared before an anonymous class can refer to
            // it.
            Runnable showImage005 = new Runnable() {
                public void run() {
                    img005.startAnimation(a5);
                    img005.setVisibility(View.VISIBLE);
                    // Moves this image up 100 px over 0.5 s while it fades in. The earlier images
                    // move 50 px and 70 px.
                    ObjectAnimator anim5 = ObjectAnimator.ofFloat(img005, "translationY", 0, -100);
                    anim5.setDuration(500);
                    anim5.start();
                }
            };

            Runnable showImage002 = new Runnable() {
                public void run() {
                    img002.startAnimation(a2);
                    img002.setVisibility(View.VISIBLE);
                    ObjectAnimator anim2 = ObjectAnimator.ofFloat(img002, "translationY", 0, -70);
                    anim2.setDuration(500);
                    anim2.start();
                    handler.postDelayed(showImage005,1000);
                }
            };

            Runnable showImage001 = new Runnable() {
                public void run() {
                    img001.startAnimation(a1);
                    img001.setVisibility(View.VISIBLE);
                    ObjectAnimator anim1 = ObjectAnimator.ofFloat(img001, "translationY", 0, -50);
                    anim1.setDuration(500);
                    anim1.start();
                    handler.postDelayed(showImage002, 1000);
                }
            };
            // Starts the chain. img001 appears after 1 s, img002 after 2 s and img005 after 3 s,
            // because each runnable posts the next one with another 1 s delay.
            handler.postDelayed(showImage001, 1000);


        }
        else if (getArguments().getInt(LAYOUT_ID, -1) == R.layout.landing_slide4)
        {
            //initializing views
            titleText = (TextView)rootView.findViewById(R.id.titleText);
            phone_number = (LinearLayout)rootView.findViewById(R.id.phone_number);
            // The pin container's id comes from the com.payu.payuui R class, not from the app's
            // own R.
            pin = (LinearLayout)rootView.findViewById(com.payu.payuui.R.id.pin);
            verification_text = (TextView)rootView.findViewById(R.id.verification_text);
            verify = (TextView)rootView.findViewById(R.id.verify);
            progressBar2 = (ProgressWheel)rootView.findViewById(R.id.progressBar2);
            autotext = (TextView)rootView.findViewById(R.id.autotext);
            numbers = (TextView)rootView.findViewById(R.id.numbers);
            buttons = (LinearLayout)rootView.findViewById(R.id.buttons);
            change = (TextView)rootView.findViewById(R.id.change);
            resend = (TextView)rootView.findViewById(R.id.resend);
            pin1= (EditText)rootView.findViewById(R.id.pin1);
            done= (TextView) rootView.findViewById(R.id.done);
            unableToConnect = (LinearLayout)rootView.findViewById(R.id.unableToCreateCustomer);
            phoneEdit = (TextView)rootView.findViewById(R.id.phoneEdit);

            //first screen with phone numbers phoneEdit field
            firstView();

            //creating count down timer with count of 30sec
            resendTimer = new CountDownTimer(30000, 1000) {

                // Shows whole seconds left by integer division; for example, 12400 ms left shows
                // "Resend Code(12)". While counting, the button is kept unclickable and faded.
                public void onTick(long millisUntilFinished) {
                    resend.setClickable(false);
                    resend.setBackgroundColor(getResources().getColor(R.color.greenFade));
                    resend.setText("Resend Code(" + String.valueOf(millisUntilFinished / 1000) + ")");

                }

                // Once the 30 s have run out, the button becomes clickable again and takes its
                // normal colour.
                public void onFinish() {
                    resend.setText("Resend Code");
                    resend.setClickable(true);
                    resend.setBackgroundColor(getResources().getColor(R.color.lightGreen));
                }

            };

        }

        return rootView;
    }

    //first screen with phone numbers phoneEdit field
    public void firstView() {
        // Shows the phone-entry controls and hides everything that belongs to the code step. GONE
        // removes a view from the layout, while INVISIBLE keeps its space.
        titleText.setVisibility(View.VISIBLE);
        phone_number.setVisibility(View.VISIBLE);
        verify.setVisibility(View.VISIBLE);
        pin.setVisibility(View.GONE);
        verification_text.setVisibility(View.INVISIBLE);
        progressBar2.setVisibility(View.GONE);
        autotext.setVisibility(View.INVISIBLE);
        numbers.setVisibility(View.INVISIBLE);
        buttons.setVisibility(View.GONE);


        //method to chek for validity and call verification
        verify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a number of exactly ten characters is passed to the activity. Any other
                // length, including empty, shows a warning dialog whose callbacks are all empty.
                if(phoneEdit.getText().length() ==10) {
                    ((ProductTour) getActivity()).callVerification(phoneEdit.getText().toString());
                }
                else {
                    new MaterialDialog.Builder(getActivity())
                            .title("Warning")
                            .content("Please enter a valid phone number")
                            .theme(Theme.LIGHT)
                            .positiveText("Ok")
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                }

                                @Override
                                public void onNeutral(MaterialDialog dialog) {

                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {

                                }
                            })
                            .show();

                }

            }
        });


    }

    //second screen with EditText for verification code
    public void secondView() {
        // Switches to the code step. It needs the views and resendTimer that onCreateView creates
        // for landing_slide4. setOnClickListener replaces any earlier listener, so calling this
        // more than once does not stack handlers.
        titleText.setVisibility(View.INVISIBLE);
        phone_number.setVisibility(View.GONE);
        verify.setVisibility(View.GONE);
        pin.setVisibility(View.VISIBLE);
        verification_text.setVisibility(View.VISIBLE);
        progressBar2.setVisibility(View.VISIBLE);
        autotext.setVisibility(View.VISIBLE);
        numbers.setVisibility(View.VISIBLE);
        buttons.setVisibility(View.VISIBLE);

        //on <change> clicked - back to first screen
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyUser.setVerificationCode();
                // firstView restores the number-entry layout and attaches the verify listener
                // again. The resend countdown is not cancelled here and keeps running.
                firstView();
            }
        });

        //start timer for Resend Code on second screen
        resendTimer.start();

        //resend the code on click
        resend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling before starting restarts the countdown from 30 s, so the button is
                // locked again after every resend. The number currently in phoneEdit is sent
                // again.
                resendTimer.cancel();
                verifyUser.setVerificationCode();
                ((ProductTour) getActivity()).callVerification(phoneEdit.getText().toString());
                resendTimer.start();
            }
        });
        //On done Click
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the soft keyboard, using the window of the code field, before the entered
                // code is checked.
                imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pin1.getWindowToken(), 0);
                // The entered text must match the VerifyUser code exactly, with no trimming. The
                // activity handles both the match and the mismatch.
                if (pin1.getText().toString().equals(verifyUser.getVerificationCode()))
                {
                    ((ProductTour) getActivity()).verificationSuccessful();
                }
                else {
                    ((ProductTour) getActivity()).invalidCode();
                }
            }
        });

        //showing numbers
        numbers.setText(phoneEdit.getText().toString());

    }

    @Override
    public void onResume() {
        super.onResume();
        initialize(getActivity());
    }

    //init VerifyUser class
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        initialize(activity);
        // onAttach runs before onCreateView, so verifyUser exists before any listener set in
        // firstView or secondView can use it.
        verifyUser = new VerifyUser(activity);
    }

    private void initialize(Activity activity) {
    }

    @Override
    public void onDestroy() {
        //cancel countdown timer
        if(resendTimer!=null)
            resendTimer.cancel();
        super.onDestroy();
    }
}
