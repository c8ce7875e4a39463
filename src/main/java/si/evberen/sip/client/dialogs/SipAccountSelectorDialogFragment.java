/*
 * Lets the user pick one SIP account from the display names passed as the incNumbers argument and
 * reports the outcome to the host activity, which must implement OnSipAccountSelectorButtonClick.
 * The chosen index is kept in selectedAccount and passed along with whichever button closed the
 * dialog.
 */
package si.evberen.sip.client.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import si.evberen.sip.client.R;
import si.evberen.sip.client.listener.OnSipAccountSelectorButtonClick;

/**
 * Lets the user choose one of the SIP accounts (argument "incNumbers": their display names). The
 * activity receives the button and the chosen index.
 */
public class SipAccountSelectorDialogFragment extends DialogFragment {
    /**
     * Starts at 0, so the first account is preselected and Done without a tap reports index 0.
     */
    private int selectedAccount = 0;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] accounts = getArguments().getCharSequenceArray("incNumbers");
        final OnSipAccountSelectorButtonClick listener = (OnSipAccountSelectorButtonClick) getActivity();
        // Back and outside touches do not close it; only the two buttons do.
        setCancelable(false);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.sip_account_selector_dialog_title)
                .setSingleChoiceItems(accounts, selectedAccount, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        selectedAccount = which;
                    }
                })
                .setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the platform's button constant, BUTTON_POSITIVE here, not a
                        // list index; the listener tells Done from Cancel by it.
                        listener.onSipAccountSelectorButtonClick(which, selectedAccount);
                    }
                })
                .setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel passes BUTTON_NEGATIVE together with the current index as well.
                        listener.onSipAccountSelectorButtonClick(which, selectedAccount);
                    }
                })
                .create();
    }
}
