package si.evberen.sip.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Shows the text passed under "stringResourceId" (the text itself, not a resource id).
 */
public class HelpDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString("stringResourceId"))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
