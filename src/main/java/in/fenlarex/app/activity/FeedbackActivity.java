/*
 * Shows a rating screen for up to two orders that still await feedback. It needs a star rating
 * and, for ratings below 4, a chosen reason, then submits the feedback and opens the chat screen.
 * onCreate binds the views and listeners, then calls setUpOrderView. That method either fills the
 * order rows from the feedback helper or, when nothing is pending, marks feedback complete, sends
 * an empty feedback object and leaves at once. The first rating change runs initialAnimation,
 * which swaps the large order-number block for the small one and slides the rating block up; later
 * changes only show or hide the reason list. Analytics events are logged on open, on submit and on
 * back press, and any error they throw is swallowed.
 */
package in.fenlarex.app.activity;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import in.fenlarex.app.R;
import in.fenlarex.app.constants.MixPanelConstants;
import in.fenlarex.app.helper.FeedbackHelper;
import in.fenlarex.app.helper.MixPanelAnalytics;
import in.fenlarex.app.model.OrderHeader;
import in.fenlarex.app.services.FeedbackApiHandler;

import java.util.ArrayList;

import org.json.JSONObject;

public class FeedbackActivity extends AppCompatActivity {
    /**
     * Singleton helper fetched in initialize, once before the layout is built and again on every
     * resume; setUpOrderView and submit both depend on it being set.
     */
    private FeedbackHelper feedbackHelper;
    /**
     * Number of orders shown, capped at 2. It is set only by setUpOrderView when feedback is
     * pending, and getFeedbackJson reads it to decide whether to add order2.
     */
    int orderCount ;
    /**
     * Pending order headers, assigned only when feedback is pending; index 0 and, for two orders,
     * index 1 feed both the views and the submitted JSON.
     */
    ArrayList<OrderHeader> headerList;
    /**
     * Mode values passed to initialAnimation; only NEGATIVE_MODE can reveal the reason list when
     * the slide ends.
     */
    public static final int POSITIVE_MODE=2;
    public static final int NEGATIVE_MODE=1;
    private RelativeLayout orderList1;
    private RelativeLayout orderList2;
    private RelativeLayout feedbackLayout;
    private RelativeLayout largeOrderNumberLayout;
    private RelativeLayout smallOrderNumberLayout;
    private RelativeLayout negativeFeedbackLayout;
    private RatingBar ratingBar;
    private TextView orderDate1;
    private TextView orderDate2;
    private TextView orderPayable1;
    private TextView orderPayable2;
    private TextView orderNumber1;
    private TextView orderNumber2;
    private TextView smallOrder1;
    private TextView smallOrder2;
    private TextView submitButton;
    private EditText negativeFeedbackComment;
    private TextView pleaseRateView;
    private RadioGroup negativeRadioGroup;
    /**
     * Delays the small order-number fade-in so it starts as the large block's fade-out ends.
     */
    private Handler delayAnimationHandler;
    private TextView smallLineAboveRate;
    private TextView smallLineBelowRate;
    private TextView largeLineAboveRate;
    private TextView largeLineBelowRate;
    /**
     * True until the first rating change. That change plays the one-time transition, and later
     * changes only toggle the reason list.
     */
    private boolean firstTimeClick=true;
    /**
     * Read from the launching intent, defaulting to 1, and passed unchanged to the chat activity
     * on every exit path.
     */
    private int fetchMode;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setUpOrderView, which calls feedbackHelper and would fail if the helper were
        // still null.
        initialize();
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.feedback_actionbar);
        setContentView(R.layout.activity_feedback);
        delayAnimationHandler=new Handler();
        // Falls back to 1 when the caller did not supply the extra.
        fetchMode= getIntent().getIntExtra("in.fenlarex.app.LOCATION_FETCH_MODE", 1);

        orderList1=(RelativeLayout)findViewById(R.id.orderList1);
        orderList2=(RelativeLayout)findViewById(R.id.orderList2);
        smallOrderNumberLayout=(RelativeLayout)findViewById(R.id.smallNUmberLayout);
        negativeFeedbackLayout=(RelativeLayout)findViewById(R.id.negativeFeedbackLayout);
        largeOrderNumberLayout=(RelativeLayout)findViewById(R.id.largeOrderLayout);
        feedbackLayout=(RelativeLayout)findViewById(R.id.feedbackLayout);
        ratingBar=(RatingBar)findViewById(R.id.ratingBar);
        submitButton=(TextView)findViewById(R.id.submitButton);
        negativeFeedbackComment=(EditText)findViewById(R.id.negativeFeedbackComment);
        orderDate1=(TextView)findViewById(R.id.orderDate1);
        orderDate2=(TextView) findViewById(R.id.orderDate2);
        orderPayable1=(TextView) findViewById(R.id.orderPayable1);
        orderPayable2=(TextView)findViewById(R.id.orderPayable2);
        orderNumber1=(TextView)findViewById(R.id.orderNumber1);
        orderNumber2=(TextView)findViewById(R.id.orderNumber2);
        smallOrder1=(TextView)findViewById(R.id.smallOrderNumber1);
        smallOrder2=(TextView)findViewById(R.id.smallOrderNumber2);
        pleaseRateView=(TextView)findViewById(R.id.rateExperienceTextView);
        negativeRadioGroup=(RadioGroup)findViewById(R.id.negativeRadioGroup);
        smallLineAboveRate=(TextView)findViewById(R.id.lineSmallAboveRate);
        smallLineBelowRate=(TextView)findViewById(R.id.lineSmallBelowRate);
        largeLineAboveRate=(TextView)findViewById(R.id.lineLargeAboveRating);
        largeLineBelowRate=(TextView)findViewById(R.id.lineLargeBelowRating);
        // Whole-star steps keep the rating an integer value, so comparisons with 4 are exact and
        // the int cast in getFeedbackJson loses nothing.
        ratingBar.setStepSize(1);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Ratings below 4 count as negative: 3 stars needs a reason, while 4 or 5 stars
                // does not.
                if(rating<4) {
                    if(firstTimeClick) {
                        initialAnimation(NEGATIVE_MODE);
                    }else{
                        // After the first change no animation runs; this only re-shows the reason
                        // list and the comment box.
                        negativeFeedbackLayout.setVisibility(View.VISIBLE);
                        negativeFeedbackComment.setVisibility(View.VISIBLE);
                    }
                }
                if(rating>=4){
                    if(firstTimeClick) {
                        initialAnimation(POSITIVE_MODE);
                    }else{
                        // A rating raised to 4 or more hides the reason list but leaves the
                        // comment box visible, matching the end state of initialAnimation.
                        negativeFeedbackLayout.setVisibility(View.GONE);
                        negativeFeedbackComment.setVisibility(View.VISIBLE);
                    }
                }
                // Cleared after the first call, so a second change never restarts the transition.
                firstTimeClick=false;
            }
        });
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: a missing rating is reported first, then a missing reason.
                // For example, 2 stars with no radio button checked shows "Please select a
                // reason", while 5 stars with none checked submits.
                if(ratingBar.getRating()==0){
                    Toast.makeText(FeedbackActivity.this,"Please provide a rating",Toast.LENGTH_SHORT).show();
                }
                else if(ratingBar.getRating()<4 && negativeRadioGroup.getCheckedRadioButtonId()==-1){
                    Toast.makeText(FeedbackActivity.this,"Please select a reason",Toast.LENGTH_SHORT).show();
                }
                else{
                    // Feedback is marked complete locally before the request is sent and before
                    // the screen moves on.
                    feedbackHelper.markFeedbackComplete();
                    FeedbackApiHandler.addfeedBack(getApplicationContext(),getFeedbackJson(),null);
                    // The same three extras are used on the no-pending-feedback exit in
                    // setUpOrderView.
                    Intent intent = new Intent(FeedbackActivity.this, FireBaseChatActivity.class);
                    intent.putExtra("MODE","Splash");
                    intent.putExtra("WELCOME",true);
                    intent.putExtra("in.fenlarex.app.LOCATION_FETCH_MODE",fetchMode);
                    startActivity(intent);
                    //Mixpanel
                    try {
                        JSONObject eventParams = new JSONObject();
                        MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.feedback_submit, eventParams);
                    } catch (Exception e) {
                    }
                    // Finishing removes this screen from the back stack, so pressing back in the
                    // chat screen does not return here.
                    finish();
                }
            }
        });
        // Must run after the views are bound, because it writes their text and visibility; it may
        // also finish the activity straight away.
        setUpOrderView();
        //Mixpanel
        try {
            JSONObject eventParams = new JSONObject();
            MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.feedback_open, eventParams);
        } catch (Exception e) {
        }

    }

    /**
     * Builds the submitted object with order1, order2 when two orders are shown, the comment text
     * (possibly empty), the integer rating and, below 4 stars, the checked reason's label. For
     * example, 3 stars with two orders gives order1, order2, comment, rating 3 and reason. Keys
     * are added in order, so any exception leaves the keys added so far, and that partly filled
     * object is returned.
     */
    private JSONObject getFeedbackJson() {

        JSONObject feedbackObject=new JSONObject();
        try {
            // If headerList is null or empty, the exception is caught here and the object comes
            // back with no keys.
            feedbackObject.put("order1",headerList.get(0).getOrder_no());
            if(orderCount==2){
                feedbackObject.put("order2",headerList.get(1).getOrder_no());
            }
            feedbackObject.put("comment",negativeFeedbackComment.getText().toString());
            feedbackObject.put("rating",(int)ratingBar.getRating());
            if(ratingBar.getRating()<4){
                // The submit listener only reaches this point for ratings below 4 after a radio
                // button has been checked, so the id is a real button.
                int selectedId = negativeRadioGroup.getCheckedRadioButtonId();
                RadioButton radioButton = (RadioButton) findViewById(selectedId);
                feedbackObject.put("reason",radioButton.getText().toString());
            }

        }
        catch (Exception e){

        }

        return feedbackObject;
    }

    /**
     * Plays the first-rating transition. The large order-number block fades up and out over 300
     * ms. As that fade starts, the rating block slides up. After a 300 ms delay, the small
     * order-number block fades in. mode is NEGATIVE_MODE or POSITIVE_MODE and, with the rating when
     * the slide ends, decides whether the reason list appears.
     */
    private void initialAnimation(final int mode) {
        // The prompt is hidden at once instead of being animated.
        pleaseRateView.setVisibility(View.GONE);
        YoYo.with(Techniques.FadeOutUp)
                .duration(300)
                .interpolate(new AccelerateDecelerateInterpolator())
                .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                        // Density converts dp to pixels: at density 2, 50dp becomes 100 px.
                        final float scale = getResources().getDisplayMetrics().density;
                        int dpAsPixels = (int) (50*scale);
                        // slide the rating block up so that its top ends 50dp below the screen top
                        int slideDistance=dpAsPixels-feedbackLayout.getTop();
                        // The value is negative, which moves the block up. For example, with a top
                        // of 400 px at density 2, slideDistance is 100 - 400 = -300 px.
                        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(feedbackLayout, "translationY", 0,(slideDistance));
                        // At 500 ms the slide outlasts the 300 ms fade, so the large block is gone
                        // before the rating block settles.
                        objectAnimator.setDuration(500);
                        objectAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // The small separator lines are hidden while the block moves, and
                                // the large ones appear only once it stops.
                                smallLineAboveRate.setVisibility(View.INVISIBLE);
                                smallLineBelowRate.setVisibility(View.INVISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                largeLineBelowRate.setVisibility(View.VISIBLE);
                                largeLineAboveRate.setVisibility(View.VISIBLE);
                                // A rating raised to 4 or more during the slide shows no reason list.
                                if(mode==NEGATIVE_MODE && ratingBar.getRating()<4) {
                                    negativeFeedbackLayout.setVisibility(View.VISIBLE);
                                }
                                // The comment box appears in both modes. Only the reason list
                                // depends on mode and rating.
                                negativeFeedbackComment.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        objectAnimator.start();
                    }

                    @Override
                    public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                        // INVISIBLE rather than GONE keeps the block's space in the layout after
                        // the fade.
                        largeOrderNumberLayout.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                    }
                })
                .playOn(largeOrderNumberLayout);

        // The 300 ms delay equals the fade-out duration, so the small numbers appear just as the
        // large ones vanish.
        delayAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                YoYo.with(Techniques.FadeIn)
                        .duration(200)
                        .interpolate(new AccelerateDecelerateInterpolator())
                        .withListener(new com.nineoldandroids.animation.Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(com.nineoldandroids.animation.Animator animation) {
                                // Made visible as the fade starts, so the fade-in has something to
                                // draw.
                                smallOrderNumberLayout.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(com.nineoldandroids.animation.Animator animation) {
                            }

                            @Override
                            public void onAnimationCancel(com.nineoldandroids.animation.Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(com.nineoldandroids.animation.Animator animation) {

                            }
                        })
                        .playOn(smallOrderNumberLayout);
            }
        },300);
    }

    /**
     * Fills the order rows from the pending headers, or skips the screen entirely when no feedback
     * is pending.
     */
    private void setUpOrderView() {
        if(feedbackHelper.isFeedbackPending()){
            headerList=feedbackHelper.getPendingFeedbackHeaders();
            // Shows at most two orders: five pending headers show two, and one shows one. A
            // pending state with no headers leaves orderCount at 0, and neither branch below runs.
            if(headerList.size()>=2){
                orderCount=2;
            }
            else{
                orderCount=headerList.size();
            }
            if (orderCount==2){
                orderList1.setVisibility(View.VISIBLE);
                orderList2.setVisibility(View.VISIBLE);
                smallOrder1.setVisibility(View.VISIBLE);
                smallOrder2.setVisibility(View.VISIBLE);
                orderDate1.setText(headerList.get(0).getOrder_date());
                orderDate2.setText(headerList.get(1).getOrder_date());
                orderPayable1.setText("Rs."+ headerList.get(0).getPayable_amt());
                orderPayable2.setText("Rs."+ headerList.get(1).getPayable_amt());
                orderNumber1.setText("ORDER No. "+ headerList.get(0).getOrder_no());
                smallOrder1.setText("ORDER No. "+ headerList.get(0).getOrder_no());
                orderNumber2.setText("ORDER No. "+ headerList.get(1).getOrder_no());
                smallOrder2.setText("ORDER No. "+ headerList.get(1).getOrder_no());
            }
            if(orderCount==1){
                orderList1.setVisibility(View.VISIBLE);
                orderList2.setVisibility(View.GONE);
                smallOrder1.setVisibility(View.VISIBLE);
                smallOrder2.setVisibility(View.GONE);
                // With a single order, the lone small label is centred and given a top pad. The
                // +0.5f rounds to the nearest pixel: at density 1.3, 16dp is 20.8, plus 0.5 gives
                // 21.3, which truncates to 21 px.
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) smallOrder1.getLayoutParams();
                lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                smallOrder1.setLayoutParams(lp);
                final float scale = getResources().getDisplayMetrics().density;
                int dpAsPixels = (int) (16*scale + 0.5f);
                smallOrder1.setPadding(0,dpAsPixels,0,0);
                orderDate1.setText(headerList.get(0).getOrder_date());
                orderPayable1.setText("Rs."+ headerList.get(0).getPayable_amt());
                orderNumber1.setText("ORDER No. "+ headerList.get(0).getOrder_no());
                smallOrder1.setText("ORDER No. "+ headerList.get(0).getOrder_no());
            }
        }
        else{
            // Leaves the same way as a submit, but sends an empty JSON object and logs no
            // analytics event.
            feedbackHelper.markFeedbackComplete();
            FeedbackApiHandler.addfeedBack(getApplicationContext(),new JSONObject(),null);
            Intent intent = new Intent(FeedbackActivity.this, FireBaseChatActivity.class);
            intent.putExtra("MODE","Splash");
            intent.putExtra("WELCOME",true);
            intent.putExtra("in.fenlarex.app.LOCATION_FETCH_MODE",fetchMode);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the helper again on every resume.
        initialize();
    }

    private void initialize(){
        feedbackHelper = FeedbackHelper.getInstance(getApplicationContext());
    }

    @Override
    public void onBackPressed() {
        //Mixpanel
        try {
            // Logs the cancel event before the default back behaviour closes the screen; no
            // feedback is sent or marked complete.
            JSONObject eventParams = new JSONObject();
            MixPanelAnalytics.trackEvent(getApplicationContext(), MixPanelConstants.MixPanelEvent.feedback_cancelled, eventParams);
        } catch (Exception e) {
        }
        super.onBackPressed();
    }
}
