/*
 * Shows a "Contact us" dialog whose call and mail controls open the dialer or an email chooser,
 * addressed to the support number and address from string resources. onCreateDialog builds an
 * AlertDialog from the fragment_help layout and wires two views to callToSupport and two to
 * sendMailToSupport. onStart runs once the dialog exists and tints its title light green, along
 * with the title divider when one is found. Neither action places the call or sends mail itself;
 * the user finishes in the app that opens.
 */
package in.fenlarex.app.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import in.instafresh.app.R;

public class HelpDialogFragment extends DialogFragment {



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        final Resources resources = getActivity().getResources();
        // Tints both the title text and divider.
        final int titleColor = resources.getColor(R.color.lightGreen);
        // The v7 dialog's ids are in the app's package, looked up by name; where one is missing (the
        // v7 dialog has no titleDivider) the lookup yields 0, findViewById returns null and styling
        // is skipped.
        final int titleId = resources.getIdentifier("alertTitle", "id", getActivity().getPackageName());
        // By onStart the dialog has been created, so getDialog() can be searched here. The title
        // view is cast to TextView.
        final View title = getDialog().findViewById(titleId);
        if (title != null) {
            ((TextView) title).setTextColor(titleColor);
        }

        final int titleDividerId = resources.getIdentifier("titleDivider", "id", getActivity().getPackageName());
        final View titleDivider = getDialog().findViewById(titleDividerId);
        if (titleDivider != null)
            titleDivider.setBackgroundColor(titleColor);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Contact us");
        // Inflated with a null parent because the AlertDialog, not a container, will hold the
        // view; the root's layout params are therefore not applied.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_help, null, false);


        // The icon and the text beside it share one action, so a tap on either one dials.
        view.findViewById(R.id.callButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callToSupport();
            }
        });

        view.findViewById(R.id.callText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callToSupport();
            }
        });

        // As with calling, the mail icon and its text both lead to the same email action.
        view.findViewById(R.id.mailButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMailToSupport();
            }
        });

        view.findViewById(R.id.mailText).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMailToSupport();
            }
        });
        builder.setView(view);
        return builder.create();
    }

    public void callToSupport() {
        String supportNo = getActivity().getResources().getString(R.string.fenlarex_phone_no);
        // trim removes whitespace around the resource value, so a number stored with a trailing
        // space or newline still gives a plain tel: URI.
        String uri = "tel:" + supportNo.trim() ;
        // ACTION_DIAL only opens the dialer with the number filled in and does not place the call,
        // so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse(uri));
        startActivity(intent);
    }

    public void sendMailToSupport() {
        String supportEmail =  getActivity().getResources().getString(R.string.fenlarex_email_address);
        // Subject and body are percent-encoded, so spaces become %20, giving
        // mailto:<address>?subject=Place%20order&body=Placing%20the%20order; the address itself is
        // inserted unencoded.
        String uriText = "mailto:" + supportEmail +
                "?subject=" + Uri.encode("Place order") + "&body=" + Uri.encode("Placing the order");
        Uri uri = Uri.parse(uriText);
        // ACTION_SENDTO with a mailto URI limits the matching apps to email handlers, and the
        // chooser asks the user to pick one each time.
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
        sendIntent.setData(uri);
        startActivity(Intent.createChooser(sendIntent, "Send email"));
    }
}
