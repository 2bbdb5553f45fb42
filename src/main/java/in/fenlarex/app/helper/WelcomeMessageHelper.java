package in.fenlarex.app.helper;

import android.app.Activity;

import com.afollestad.materialdialogs.MaterialDialog;
import com.payu.payuui.R;

import in.fenlarex.app.model.Config;

import org.json.JSONArray;
import org.json.JSONObject;

public class WelcomeMessageHelper {

    private static JSONArray welcomeMessage;


    /**
     * This method will display the welcome message to the window based on
     *  its start and end time.
     *
    * */


    public static void displayWelcomeMessage(Activity activity)
    {
        String config_welcome = Config.getWelcomeMessage(activity);
        boolean isConfigEmpty = config_welcome.equals("");

        try {
            // Start and end are epoch milliseconds stored as strings. An end of -1 means the
            // message never expires.
            if (!isConfigEmpty) {

                welcomeMessage = new JSONArray(config_welcome);

                /** Welcome Object Variables **/
                for(int i=0;i<welcomeMessage.length();i++)
                {
                    JSONObject singleJSON = welcomeMessage.getJSONObject(i);

                    long messageStartTime = Long.valueOf(singleJSON.getString("start_time"));
                    long messageEndTime = Long.valueOf(singleJSON.getString("end_time"));
                    String message_title = singleJSON.getString("message_title");
                    String message_text = singleJSON.getString("message_text");

                    /*** Algorithm For Showing Message for a particular time period ***/

                    boolean msg_show_status = false;
                    if(messageStartTime<=System.currentTimeMillis())
                    {
                        if(messageEndTime==-1){
                            // Breaks only if the dialog was shown; a too-short message falls
                            // through to the end-time check and then on to the next entry.
                            msg_show_status = displayMessage(message_title,message_text,activity);
                            if(msg_show_status)
                                break;
                        }
                        if(messageEndTime>System.currentTimeMillis()){
                            msg_show_status = displayMessage(message_title,message_text,activity);
                            if(msg_show_status)
                                break;
                        }
                    }
                }
            }

        }catch (Exception e){

        }
    }


    /**
     This method will display the message in a dialog if title and text
     together have at least 10 characters after trimming.

     @param message_title: It contains the title of the message
     @param message_text: It contains the text of the message

     @return
     boolean true if the message is displayed else false.
     */

    private static boolean displayMessage(String message_title,String message_text,Activity activity)
    {

        String combined_message = message_title + message_text;

        // The trimmed length alone already decides the result, since trimming never makes a string
        // longer.
        if(combined_message.length()>=10  && combined_message.trim().length()>=10)
        {
            new MaterialDialog.Builder(activity)
                    .title(message_title)
                    .content(message_text)
                    .positiveText("Continue")
                    .iconRes(R.mipmap.ic_launcher)
                    .limitIconToDefaultSize()
                    .show();
            return true;
        }
        return false;
    }

}
