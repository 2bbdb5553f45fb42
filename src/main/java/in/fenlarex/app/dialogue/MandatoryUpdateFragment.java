package in.fenlarex.app.dialogue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Shown by the splash when this version is older than the minimum the server asks for. It cannot
 * be dismissed; its button opens the app's store page and closes the app.
 */
public class MandatoryUpdateFragment extends DialogFragment {

    public MandatoryUpdateFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Update required")
                .setMessage("A new version of the app is available. Please update the app to continue shopping.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + getActivity().getPackageName()));
                        startActivity(intent);
                        getActivity().finish();
                    }
                });
        return builder.create();
    }
}
