/*
 * Backs a chat list: it keeps a de-duplicated, sorted list of FBChatMessage objects and maps each
 * one to one of five row layouts. The user's own messages show delivery ticks, the user's own
 * images show upload progress or a retry link, and operator payment cards show pay buttons or a
 * result. Upload state comes from the uploads and pending maps loaded from OrderHelper, plus the
 * in-memory tempOrders and failedOrders maps, which are keyed by a time stamp string. Tapping
 * retry restarts the S3 upload service, records the file in tempOrders and schedules a redraw 31
 * seconds later, one second past the 30-second window in which dateDiff treats a stamp as fresh.
 */
package in.fenlarex.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import in.fenlarex.app.activity.FireBaseChatActivity;
import in.fenlarex.app.helper.OrderHelper;
import in.fenlarex.app.helper.PaymentHelper;
import in.fenlarex.app.model.FBChatMessage;
import in.fenlarex.app.services.S3UploadService;
import in.fenlarex.app.utilities.ProgressWheel;
import in.fenlarex.app.utilities.VerifyUser;
import in.instafresh.app.R;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FireBaseChatAdapter extends BaseAdapter {

    /**
     * Kept sorted by FBChatMessage's natural order after every addItem; getView relies on that
     * order when it compares a row's day with the row above.
     */
    private ArrayList<FBChatMessage> messages = new ArrayList<>();
    private LayoutInflater mInflator;
    private Context mContext;
    String patternTime;
    String patternDate;
    /**
     * 12-hour clock with an AM/PM marker, so a message at 15:05 shows as 03:05 PM; patternDate
     * gives day dividers such as 07 Mar in an English locale.
     */
    SimpleDateFormat simpleDateFormatTime; // the timeformat you want
    SimpleDateFormat simpleDateFormatDay;
    private OrderHelper fileNameDBHelper;
    /**
     * Loaded from OrderHelper's uploads at construction and on resetOrders; an image whose path
     * appears among its values, and in no progress map, gets its spinner hidden.
     */
    Map<String, String> orders;
    /**
     * Pending uploads, keyed by a time stamp string that dateDiff parses and valued by local file
     * path.
     */
    Map<String, String> pending;
    /**
     * Point at the spinner and retry views of the image row bound most recently; each image row's
     * getView overwrites them.
     */
    ProgressWheel imageUpload;
    TextView retry;
    private VerifyUser verifyUser;
    private String phone;
    /**
     * Retries started from this adapter, keyed by the yyyy/MM/dd HH:mm:ss time they were started
     * and valued by file path; failedOrders has the same shape for failures recorded through
     * addFailed.
     */
    private Map<String, String> tempOrders =new HashMap<String, String>();
    private Map<String, String> failedOrders =new HashMap<String, String>();
    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs the
     * adapter, and redrawRows runs there.
     */
    private Handler handler = new Handler();

    /**
     * The upload maps are fetched once here and refreshed only by resetOrders, so rows drawn
     * before that call show the upload state as it was at construction.
     */
    public FireBaseChatAdapter(Context context) {

        this.mContext = context;
        this.mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        patternTime = "hh:mm a";
        patternDate = "dd MMM";
        simpleDateFormatTime = new SimpleDateFormat(patternTime);
        simpleDateFormatDay = new SimpleDateFormat(patternDate);
        fileNameDBHelper = OrderHelper.getInstance(context);
        orders = fileNameDBHelper.getUploads();
        pending = fileNameDBHelper.getPending();



    }

    /**
     * Re-reads both upload maps so the next redraw reflects the database; it does not itself call
     * notifyDataSetChanged.
     */
    public void resetOrders(Context context)
    {
        fileNameDBHelper = OrderHelper.getInstance(context);
        orders = fileNameDBHelper.getUploads();
        pending = fileNameDBHelper.getPending();
    }
    /**
     * A message whose msgID is already listed is ignored, so a repeated delivery leaves the list
     * unchanged; otherwise the message is appended, the whole list is re-sorted and the rows are
     * redrawn.
     */
    public void addItem(FBChatMessage chatMessage) {

        for (FBChatMessage msg : messages) {
            if (msg.msgID.equals(chatMessage.msgID)) {
                return;
            }
        }

        messages.add(chatMessage);
        Collections.sort(messages);
        notifyDataSetChanged();
    }


    /**
     * Copies only the read and sent flags from the incoming copy onto the first listed message
     * with the same msgID, then redraws; an unknown msgID changes nothing.
     */
    public void updateItem(FBChatMessage chatMessage) {
        for (int i = 0; i < messages.size(); i++) {
            FBChatMessage msg = messages.get(i);
            if (msg.msgID.equals(chatMessage.msgID)) {
                msg.setRead(chatMessage.read);
                msg.setSent(chatMessage.sent);
                messages.set(i, msg);
                notifyDataSetChanged();
                break;
            }
        }
    }


    /**
     * Has the same effect as updateItem: read and sent are copied onto the first match and the
     * list is redrawn once.
     */
    public void updateItemStatus(FBChatMessage chatMessage) {
        for (int i = 0; i < messages.size(); i++) {
            FBChatMessage msg = messages.get(i);
            if (msg.msgID.equals(chatMessage.msgID)) {
                msg.setRead(chatMessage.read);
                msg.setSent(chatMessage.sent);

                messages.set(i, msg);
                notifyDataSetChanged();
                break;
            }
        }
    }


    public int getCount() {
        return messages.size();
    }


    public Object getItem(int i) {
        return messages.get(i);
    }


    /**
     * The position serves as the id, so ids shift whenever the sort inserts a message ahead of
     * others.
     */
    public long getItemId(int i) {
        return i;
    }


    /**
     * Chooses the layout: 0 for the user's own text, 3 for the user's own image, 1 for operator
     * text and any unknown sender, 4 for an operator payment card and 2 for S messages. matches
     * needs the whole string to fit the regex, so only the exact types img and pay pick the
     * special layouts.
     */
    public int getItemViewType(int position) {
        String senderType = messages.get(position).senderType;
        String type=messages.get(position).type;
        int type_of_message=0;
        switch (senderType) {
            case "M":
                if(type.matches("img"))
                {
                    type_of_message=3;
                }
                break;
            case "O":
                if(type.matches("pay"))
                {
                    type_of_message=4;
                }
                else
                {
                    type_of_message=1;
                }

                break;
            case "S":
                type_of_message=2;
                break;
            default:
                type_of_message=1;

        }
        return type_of_message;
    }

    /**
     * Must cover every value getItemViewType returns (0 to 4), so the list only hands back a
     * recycled row of the same type.
     */
    public int getViewTypeCount() {
        return 5;
    }


    /**
     * A recycled row is reused as is and a layout is inflated only when none is given, so every
     * layout must contain message_text, message_time and date_line, which are looked up
     * unconditionally below.
     */
    public View getView(final int position, View view, ViewGroup viewGroup) {
        int type = getItemViewType(position);

        if (view == null) {
            switch (type) {
                case 0:
                    view = mInflator.inflate(R.layout.chat_activity_outgoing_message2, null);
                    break;
                case 1:
                    view = mInflator.inflate(R.layout.chat_activity_incoming_message2, null);
                    break;
                case 2:
                    view = mInflator.inflate(R.layout.chat_activity_incoming_message2, null);
                    break;
                case 3:
                    view = mInflator.inflate(R.layout.chat_activity_outgoing_image, null);
                    break;
                case 4:
                    view = mInflator.inflate(R.layout.chat_payment, null);
                    break;
                default:
                    break;
            }
        }
        TextView content = (TextView) view.findViewById(R.id.message_text);
        TextView timestamp = (TextView) view.findViewById(R.id.message_time);
        TextView dateLine = (TextView) view.findViewById(R.id.date_line);

        final FBChatMessage msg = messages.get(position);
        content.setText(msg.content);
        // Turns web addresses, e-mail addresses, phone numbers and map addresses in the text into
        // tappable links.
        Linkify.addLinks(content, Linkify.ALL);
        String dispTime = simpleDateFormatTime.format(msg.sortTS);
        timestamp.setText(dispTime);
        if (msg.senderType.equals("M")) {

            ImageView userReply = (ImageView) view.findViewById(R.id.user_reply_status);
            // Sent and read give two ticks, sent alone gives one tick, read alone also gives two
            // ticks, and neither hides the marker; any non-zero value counts as set.
            if (msg.sent != 0 && msg.read != 0) {
                userReply.setVisibility(View.VISIBLE);
                userReply.setImageResource(R.drawable.ic_double_tick);

            } else if (msg.sent != 0 && msg.read == 0) {
                userReply.setVisibility(View.VISIBLE);
                userReply.setImageResource(R.drawable.ic_single_tick);

            } else if (msg.sent == 0 && msg.read != 0) {
                userReply.setVisibility(View.VISIBLE);
                userReply.setImageResource(R.drawable.ic_double_tick);
            } else {
                userReply.setVisibility(View.INVISIBLE);
            }
            if((msg.getType().matches("img")))
            {
                 // For image rows the message content is the local file path of the image.
                 imageUpload = (ProgressWheel) view.findViewById(R.id.imageUpload);
                 retry = (TextView) view.findViewById(com.payu.payuui.R.id.retry);

                 // Re-uploads this row's file under a new remote name of the form
                 // phone/yyyyMMdd_HHmmss, built from the pending mobile number and the current
                 // time.
                 retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        verifyUser = new VerifyUser(mContext);
                        phone = verifyUser.getPendingMobile();
                        String timeStamp =
                                new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

                        String fileNameParm = phone + "/" + timeStamp;

                        // PARAM1 carries the local file, PARAM2 the remote name, and MODE asks the
                        // service to upload.
                        Intent i = new Intent(mContext, S3UploadService.class);
                        String fileName = msg.getContent();

                        i.putExtra("in.fenlarex.app.activity.PARAM1", fileName);
                        i.putExtra("in.fenlarex.app.activity.PARAM2", fileNameParm);
                        i.putExtra("in.fenlarex.app.activity.MODE", "in.fenlarex.app.activity.UPLOAD");

                        mContext.startService(i);
                        // Marks the file as in progress and clears any failure so the next draw
                        // shows the spinner. The earlier redraw is cancelled before a new one is
                        // posted 31 s ahead, so repeated taps leave a single pending redraw.
                        addTemp(fileName);
                        removeFailed(fileName);
                        clearCallbacks();
                        handler.postDelayed(redrawRows,31000);
                        ((FireBaseChatActivity)mContext).resetAdapters();
                    }
                });
                // A file found in any of the three progress maps is decided by the loops below,
                // which run in order, so a later match overrides an earlier one. If no loop
                // matches, the views keep whatever visibility the recycled row had.
                if(pending.containsValue(msg.getContent()) || tempOrders.containsValue(msg.getContent()) || failedOrders.containsValue(msg.getContent()))
                {
                    // A pending stamp 10 s old gives dateDiff false and the spinner; one 45 s old,
                    // or unreadable, gives true and retry.
                    for(String date: pending.keySet() ){
                        if(pending.get(date).equals(msg.getContent())) {
                            if(dateDiff(date))
                            {
                                retry.setVisibility(View.VISIBLE);
                                imageUpload.setVisibility(View.INVISIBLE);
                            }
                            else {
                                retry.setVisibility(View.INVISIBLE);
                                imageUpload.setVisibility(View.VISIBLE);
                            }}
                    }
                    // Only retries stamped under 30 s ago force the spinner; older ones leave the
                    // views as they are.
                    if(tempOrders.containsValue(msg.getContent()))
                    {
                        for(String date: tempOrders.keySet() ){
                            if(!dateDiff(date)){
                            if(tempOrders.get(date).equals(msg.getContent())) {
                                retry.setVisibility(View.INVISIBLE);
                                imageUpload.setVisibility(View.VISIBLE);
                            }}
                        }
                    }
                    // Failures stamped under 30 s ago show retry, overriding the two loops above.
                    if(failedOrders.containsValue(msg.getContent()))
                    {
                        for(String date: failedOrders.keySet() ){
                            if(!dateDiff(date)){
                                if(failedOrders.get(date).equals(msg.getContent())) {
                                    imageUpload.setVisibility(View.INVISIBLE);
                                    retry.setVisibility(View.VISIBLE);
                                }}
                        }
                    }
                }
                else {
                    // A file in none of those maps never shows retry; its spinner is hidden only
                    // when the uploads map lists it.
                    retry.setVisibility(View.INVISIBLE);
                    if(orders.containsValue(msg.getContent())){
                    imageUpload.setVisibility(View.INVISIBLE);}
                }
                ImageView mainImage = (ImageView) view.findViewById(R.id.mainImage);
                try {
                    // Loads the local file scaled to 300 by 300 pixels and center-cropped, showing
                    // the broken_file drawable if it cannot be read; exceptions thrown while
                    // setting up the request are swallowed.
                    Picasso.with(mContext)
                            .load(new File(msg.getContent()))
                            .resize(300, 300)
                            .error(mContext.getResources().getDrawable(R.drawable.broken_file))
                            .centerCrop()
                            .into(mainImage);
                }
                catch(Exception e) {
                }
                mainImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.setAction(android.content.Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse("file://"+msg.getContent()), "image/*");
                        mContext.startActivity(intent);
                    }
                });

            }
        } else if (msg.senderType.equals("O")) {
            if(msg.getType().matches("pay")) {
                TextView success = (TextView) view.findViewById(R.id.success);
                TextView failure = (TextView) view.findViewById(R.id.failure);
                String paymentSource="";
                // Source codes 2 or paytm select Paytm, and 1 or payu select PayU; any other value
                // leaves the source empty, so only the success and failure branches can match.
                if (msg.getPayment_source().matches("2") || msg.getPayment_source().matches("paytm")) {
                    paymentSource = "paytm";
                } else if (msg.getPayment_source().matches("1") || msg.getPayment_source().matches("payu")) {
                    paymentSource = "payu";

                }
                final LinearLayout paytm = (LinearLayout) view.findViewById(R.id.paynow);
                LinearLayout payU = (LinearLayout) view.findViewById(R.id.payunow);
                TextView paytmText = (TextView) view.findViewById(R.id.paytmtext);
                TextView payuText = (TextView) view.findViewById(R.id.payutext);
                final String amount = String.valueOf(msg.getAmount());
                SharedPreferences prefsPayment = mContext.getSharedPreferences("PAYMENTS",
                        Context.MODE_PRIVATE);
                // A locally stored status for this transaction id takes precedence; with none
                // stored the card's own status holds, and with neither it is treated as pending.
                String paymentStatus = prefsPayment.getString(msg.getTransaction_id(), msg.status != null ? msg.status : "pending");
                // Only a pending card shows a pay button, and only the one for its source; the
                // other button is hidden.
                if (paymentSource.matches("paytm") && paymentStatus.matches("pending")) {
                    success.setVisibility(View.GONE);
                    failure.setVisibility(View.GONE);

                    paytmText.setText("Rs. " + amount);
                    // Once isDisabled is true, a tap only shows a timeout toast instead of
                    // starting payment.
                    if(isDisabled(msg.timeStamp)){
                        paytm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(mContext, "Payment link has timed out", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else{
                        paytm.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The card's transaction id serves as the order id for the payment
                                // flow.
                                String orderId = msg.getTransaction_id();
                                String paymentOption = mContext.getResources().getString(R.string.paytm_wallet_string);
                                PaymentHelper.getInstance(mContext).makeCompleteChatPayment(mContext, paymentOption, orderId, amount);
                            }
                        });}
                    paytm.setVisibility(View.VISIBLE);
                    payU.setVisibility(View.GONE);
                } else if (paymentSource.matches("payu") && paymentStatus.matches("pending")) {
                    success.setVisibility(View.GONE);
                    failure.setVisibility(View.GONE);

                    payuText.setText("Rs. " + amount);
                    if(isDisabled(msg.timeStamp)){
                        payU.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(mContext, "Payment link has timed out", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    else{
                        payU.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String orderId = msg.getTransaction_id();
                                String paymentOption = mContext.getResources().getString(R.string.payu_payment);
                                PaymentHelper.getInstance(mContext).makeCompleteChatPayment(mContext, paymentOption, orderId, amount);
                            }
                        });}
                    paytm.setVisibility(View.GONE);
                    payU.setVisibility(View.VISIBLE);
                } else if ("success".equals(msg.status) || paymentStatus.matches("success")) {
                    success.setVisibility(View.VISIBLE);
                    failure.setVisibility(View.GONE);
                    paytm.setVisibility(View.GONE);
                    payU.setVisibility(View.GONE);
                } else if ("failure".equals(msg.status) || paymentStatus.matches("failure")) {
                    success.setVisibility(View.GONE);
                    failure.setVisibility(View.VISIBLE);
                    paytm.setVisibility(View.GONE);
                    payU.setVisibility(View.GONE);
                }
            }
        }

        // A day divider appears on the first row and wherever this row's calendar day differs from
        // the row above; rows at 23:59 and at 00:01 the next day put a divider on the second.
        boolean dateview = false;
        if (position == 0) {
            dateview = true;
        } else {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            if (!fmt.format(msg.sortTS).equals(fmt.format(messages.get(position - 1).sortTS))) {
                dateview = true;
            }
        }
        if (dateview) {
            dateLine.setVisibility(View.VISIBLE);
            String dateDivider = simpleDateFormatDay.format(msg.sortTS);
            dateLine.setText(dateDivider);
        } else {
            dateLine.setVisibility(View.GONE);
        }

        return view;
    }

    private void initialize() {

    }
    /**
     * Stamps a file as retried now, removing any existing entry for the same path first, so the
     * path keeps one entry with the newest stamp. Keys have one-second resolution, so two
     * different paths added in the same second share a key and the later replaces the earlier.
     */
    public synchronized void addTemp(String temp)
    {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        if(!tempOrders.containsValue(temp))
        tempOrders.put(dateFormat.format(date), temp);
        else
        {
            removeTemp(temp);
            tempOrders.put(dateFormat.format(date), temp);
        }
    }

    /**
     * Uses the same scheme as addTemp for failures; a fresh failure stamp makes the row show retry
     * while dateDiff still counts the stamp as fresh.
     */
    public synchronized void addFailed(String failedName) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = new Date();
        if(!failedOrders.containsValue(failedName))
        failedOrders.put(dateFormat.format(date), failedName);
        else
        {
            removeFailed(failedName);
            failedOrders.put(dateFormat.format(date), failedName);
        }
        }

    /**
     * Deletes every entry whose value is the path; removing through the key-set iterator keeps the
     * walk valid while entries are dropped.
     */
    public synchronized void removeTemp(String temp) {
        Iterator<String> iter = tempOrders.keySet().iterator();

        while (iter.hasNext()) {
            String date = iter.next();
            if (tempOrders.get(date).equals(temp)) {
                iter.remove();
            }
        }
    }
    /**
     * The same walk as removeTemp, applied to failedOrders.
     */
    public void removeFailed(String temp) {
        Iterator<String> iter = failedOrders.keySet().iterator();

        while (iter.hasNext()) {
            String date = iter.next();
            if (failedOrders.get(date).equals(temp)) {
                iter.remove();
            }
        }
    }
    /**
     * Drops a pending redrawRows post; only posts of this same Runnable instance are removed.
     */
    public void clearCallbacks()
    {
        handler.removeCallbacks(redrawRows);
    }
    /**
     * Reports whether a stored stamp is no longer fresh. It returns false only when the stamp lies
     * 0 to 29 seconds in the past, and true when it is 30 s or older, in the future, or fails to
     * parse. A stamp 10 s ago gives diffSeconds 10 and false, and one 45 s ago gives true. Parsing
     * uses the default time zone, the same one addTemp formats with.
     */
    private boolean dateDiff(String time)  {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        try {

        Date d1 = Calendar.getInstance().getTime();
        Date d2 = format.parse(time);

        //in milliseconds
        long diff = d1.getTime() - d2.getTime();

        long diffSeconds = diff / 1000;
        long diffMinutes = diff / (60 * 1000) ;
        long diffHours = diff / (60 * 60 * 1000) % 24;
        long diffDays = diff / (24 * 60 * 60 * 1000);


        if(diffSeconds<0)
        {
            return true;
        }
         if(diffSeconds>=0 && diffSeconds<30){

            return false;
        }
        }catch (Exception e)
        {e.printStackTrace();
            return true;
        }
        return true;
    }
    /**
     * Redraws all rows so the upload indicators are evaluated again once their 30-second window
     * has passed.
     */
    private Runnable redrawRows = new Runnable() {
        @Override
        public void run() {
            notifyDataSetChanged();
        }
    };
        /**
         * Returns true once more than 600 seconds have passed since startTs: 700 s gives true, and
         * exactly 600 s still gives false. startTs must be in milliseconds, like
         * System.currentTimeMillis().
         */
        private boolean isDisabled(long startTs) {

        long currentTS = System.currentTimeMillis();

        long timeDiff = (currentTS - startTs) / 1000;
        if (timeDiff > 600L) {

            return true;
        } else {

            return false;
        }
    }

    /**
     * @return the messages
     */
    public ArrayList<FBChatMessage> getMessages() {
        // Returns the live list the adapter draws from, so changes made through it show on the
        // next redraw.
        return messages;
    }

    /**
     * @param messages the messages to set
     */
    public void setMessages(ArrayList<FBChatMessage> messages) {
        // Replaces the backing list without sorting it or calling notifyDataSetChanged.
        this.messages = messages;
    }
}
