/*
 * Runs a single balance or remaining-minutes query as a voice call to a number from the general
 * account settings, shows a progress dialog while it waits, and shows the reply text in a help
 * dialog. One shared instance holds the query's state, number, reply text, dialog and call.
 * callBalance or callMinuteBalance starts the call through makeUssdCall and moves to state 3. A
 * message from the same number passes through isUssdMessage to state 4, which resets the state and
 * shows the reply. showErrorMessage handles failing SIP responses, and cancelling the dialog hangs
 * up.
 */
package si.evberen.sip.client.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.sip.NgnSipSession;
import org.doubango.ngn.utils.NgnUriUtils;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.dialogs.HelpDialogFragment;
import si.evberen.sip.client.session.AVSessionManager;

public class Ussd {


    private final static String TAG = Ussd.class.getCanonicalName();
    /**
     * Created eagerly, so every caller shares one query state, number and reply.
     */
    private static Ussd ourInstance = new Ussd();

    /**
     * updateState also accepts 5 and does nothing for it; callBalance and callMinuteBalance start
     * a query only at 0, so a second request while one is pending is ignored.
     */
    private int state = 0; // 0 - nothing
                           // 1 - call, wait connection
                           // 2 - connected, wait for USSD message
                           // 3 - shows progress dialog, waiting for USSD message
                           // 4 - showUssdMessage() is called
    private String ussdNumber;
    /**
     * Text shown by showUssdMessage, set from a reply payload or from an error string.
     */
    private String message;
    private Activity activity;
    private ProgressDialog progressDialog;
    private NgnAVSession avSession;

    public static Ussd getInstance() {
        return ourInstance;
    }

    private Ussd() {}

    /**
     * Matches the decoded display name against both configured numbers, then moves to state 3;
     * that state uses progressDialog and activity, so an earlier makeUssdCall must have set them.
     */
    public boolean isUssdCall(String impu){

        String number = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(impu));
        GeneralAccount gc = EvberenSipClient.getGeneralAccountPreferences();
        if (number != null && (number.equals(gc.getBalanceNumber()) || number.equals(gc.getRemainingMinutesNumber()))) {
            ussdNumber = number;
            setState(3);
            return true;
        }

        return false;
    }

    /**
     * Same match as isUssdCall, but it changes no state.
     */
    public boolean testUssdCall(String impu) {

        String number = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(impu));
        GeneralAccount gc = EvberenSipClient.getGeneralAccountPreferences();
        return number != null && (number.equals(gc.getBalanceNumber()) || number.equals(gc.getRemainingMinutesNumber()));
    }


    public void callBalance(Activity act) {
        if (state == 0) {
            activity = act;
            ussdNumber = EvberenSipClient.getGeneralAccountPreferences().getBalanceNumber();
            makeUssdCall(activity);
        }
    }

    public void callMinuteBalance(Activity act) {

        if (state == 0) {
            activity = act;
            ussdNumber = EvberenSipClient.getGeneralAccountPreferences().getRemainingMinutesNumber();
            makeUssdCall(activity);
        }
    }

    /**
     * A null or empty number does nothing and leaves the state at 0. With no connectivity, the
     * query is reset and the main activity's sliding menu is toggled instead.
     */
    private void makeUssdCall(Activity act) {

        if (!TextUtils.isEmpty(ussdNumber)) {
            if (!Engine.getInstance().checkConnectivity()) {
                resetState();
                ((MainActivity)MainActivity.getActivity()).toggleSlidingMenu();
                return;
            }

            avSession = Engine.getInstance().makeVoiceCall(ussdNumber, EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount());
            if (avSession != null) {
                // The dialog must exist before setState(3), because updateState calls methods on
                // it. If makeVoiceCall returns null, neither happens.
                initProgressDialog(act);
                setState(3);
            }
        }
    }

    public void resetState() {
        state = 0;
    }

    /**
     * Steps the state by one, e.g. 1 becomes 2 and the dialog then reads "connected.".
     */
    private void advanceState() {
        state++;
        updateState();
    }

    private void setState(int newState) {
        state = newState;
        updateState();
    }

    private void updateState() {

        switch (state)
        {
            case 0:
                break;
            case 1:
                progressDialog.setMessage("waiting to connect...");
                progressDialog.show();
                break;
            case 2:
                progressDialog.setMessage("connected.");
                break;
            case 3:
                progressDialog.setMessage(activity.getString(R.string.ussd_progress_info));
                progressDialog.show();
                break;
            // The state returns to 0 before the reply is shown, so a new query can start while the
            // reply dialog is still open.
            case 4:
                resetState();
                showUssdMessage();
                break;
            case 5:
                break;
        }

    }


    public void showUssdMessage() {
        // Each query makes its own dialog, so this one is dismissed.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
        Bundle bundle = new Bundle();
        // The value is the reply text itself, passed under this key.
        bundle.putString("stringResourceId", message);
        HelpDialogFragment hf = new HelpDialogFragment();
        hf.setArguments(bundle);
        hf.show(MainActivity.getActivity().getSupportFragmentManager(), "");
    }

    /**
     * Reads the connection state from the first active session but takes the number from
     * avSession; it moves to state 3 only when that session is connected and the number matches.
     */
    public void isUssdConnected() {
        NgnAVSession session = AVSessionManager.getActiveSessions().get(0);
        NgnSipSession.ConnectionState state = session.getConnectionState();
        String number = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(avSession.getRemotePartyUri()));
        if (state == NgnSipSession.ConnectionState.CONNECTED && ussdNumber.equals(number)) {
            setState(3);
        }
    }

    /**
     * Before any query ussdNumber is null and nothing matches. A match stores the payload,
     * and state 4 shows it and then resets.
     */
    public boolean isUssdMessage(String from, String payload) {
        String number = StringUtils.decodeUrlCharacters(NgnUriUtils.getDisplayName(from));

        if (number.equals(ussdNumber)) {
            message = payload;
            setState(4);
            return true;
        }

        return false;
    }

    public void setUssdNumber(String ussd) {
        ussdNumber = ussd;
    }

    public void setMessage(String msg) {
        this.message = msg;
    }

    /**
     * 488 gets its own text. 503 and any code not listed below get the 503 text; for example, 404
     * falls to the last branch, shows that text and resets to 0. Codes 100, 180, 200, 403 and 480
     * leave the state and the dialog as they are.
     */
    public void showErrorMessage(String responseText, short responseCode) {
        if (responseCode == 488) {
            setMessage(MainActivity.getActivity().getString(R.string.ussd_488_error));
            showUssdMessage();
            resetState();
        } else if (responseCode == 503) {
            setMessage(MainActivity.getActivity().getString(R.string.ussd_503_error));
            showUssdMessage();
            resetState();
        } else if ( responseCode == 100 || responseCode == 200 || responseCode == 180 || responseCode == 403 || responseCode == 480) {

        } else {
            setMessage(MainActivity.getActivity().getString(R.string.ussd_503_error));
            showUssdMessage();
            resetState();
        }
    }

    private void initProgressDialog(Activity activity) {
        // A new dialog is built for each call, bound to the activity that started the query.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                if (avSession != null) {
                    avSession.hangUpCall();
                    avSession = null;
                }
                // The state is assigned directly rather than through setState, so cancelling runs
                // none of updateState's dialog changes.
                state = 0;
            }
        });
    }

    @Override
    public String toString() {
        return String.format("state: %s, ussdNumber: %s", state, ussdNumber);
    }
}
