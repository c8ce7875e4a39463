/*
 * Shows a dialog for one number, with buttons to start a voice call, a video call, an SMS session
 * or an IM session. The number enters through newInstance and comes back from the fragment
 * arguments in onCreateView. The two call buttons start a session through the Engine and, on
 * success, open the call screen from the host activity. The two message buttons swap the main
 * fragment container to a MessagesScreenFragment. Each call or message action also removes this
 * dialog.
 */
package si.evberen.sip.client.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import org.doubango.ngn.sip.NgnAVSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

public class HistoryDialogFragment extends DialogFragment {

	/**
	 * Used as the log tag for the warnings written when a message button fails.
	 */
	private static String TAG = HistoryDialogFragment.class.getCanonicalName();

	private final Engine engine;
	private String number;
	private GeneralAccount generalAccount;
	private List<Account> accountCollection;

	public HistoryDialogFragment() {
		engine = Engine.getInstance();
	}

	/**
	 * The number is held in a field and in the arguments, so a dialog recreated by the system gets
	 * it back.
	 */
	public static HistoryDialogFragment newInstance(String number) {
		HistoryDialogFragment historyDialog = new HistoryDialogFragment();

		historyDialog.setNumber(number);

		return historyDialog;
	}

	private void setNumber(String number) {
		this.number = number;
		Bundle arguments = new Bundle();
		arguments.putString("number", number);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_history_screen_dialog, container);
		// This requires that the fragment was created through newInstance. Otherwise
		// getArguments() is null and this line throws NullPointerException.
		number = getArguments().getString("number");

		// Both values are loaded once per view. The call buttons use the active SIP account from
		// generalAccount, and the enable checks below look that account up in accountCollection.
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		accountCollection = EvberenSipClient.getAllAccountPreferences();

		TextView title = (TextView)v.findViewById(R.id.dialog_title);
		EvberenSipClient.setTypeface(title);
		// Only the title shows "%23" turned back into "#", so "*100%23" appears as "*100#". The
		// number passed to the engine keeps "%23".
		title.setText(number.replace("%23", "#"));
		// requestFeature must come before the window's content is set, and DialogFragment sets the
		// content after onCreateView returns.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Button dialBtn = (Button)v.findViewById(R.id.action_audiocall);
		EvberenSipClient.setTypeface(dialBtn);
		dialBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// While the phone is ringing, the tap does nothing and the dialog stays open.
				if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING)
				{
					NgnAVSession aVSession = engine.makeVoiceCall(number, generalAccount.getActiveSipAccount());

					if (aVSession != null) {
						Intent i = new Intent();
						i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
						i.putExtra("callSessionId", aVSession.getId());
						i.putExtra("callType", 2);
						// The call screen is started from the host activity, so the result goes to
						// the activity, not to this dialog.
						getActivity().startActivityForResult(i, MainActivity.CALL_SCREEN_REQUEST);
					}
					// The dialog is removed even when no session was created. The commit is
					// asynchronous, so getActivity() is still valid during this handler.
					getActivity().getSupportFragmentManager().beginTransaction().remove(HistoryDialogFragment.this).commit();
				}
			}
		});

		Button videoBtn = (Button)v.findViewById(R.id.action_videocall);
		EvberenSipClient.setTypeface(videoBtn);
		videoBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING)
				{
					// This follows the voice button step for step, except that the engine starts a
					// video call.
					NgnAVSession aVSession = engine.makeVideoCall(number, generalAccount.getActiveSipAccount());

					if (aVSession != null) {
						Intent i = new Intent();
						i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
						i.putExtra("callSessionId", aVSession.getId());
						i.putExtra("callType", 2);
						getActivity().startActivityForResult(i, MainActivity.CALL_SCREEN_REQUEST);
					}
					getActivity().getSupportFragmentManager().beginTransaction().remove(HistoryDialogFragment.this).commit();
				}
			}
		});

		Button smsBtn = (Button)v.findViewById(R.id.action_start_sms_session);
		EvberenSipClient.setTypeface(smsBtn);
		smsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Removal runs first, but because commit is asynchronous the fragment is still
					// attached, so getFragmentManager() below still returns a manager.
					getActivity().getSupportFragmentManager().beginTransaction().remove(HistoryDialogFragment.this).commit();

					// Any exception here is caught and logged, including a null from
					// validateNumber or from name lookup. The dialog has already been removed by
					// then.
					final String contactNumber = engine.validateNumber(number).trim();
					final String contactName = EvberenSipClient.resolveDisplayNameByNumber(contactNumber).trim();

					// The third argument is 1 here and 2 for the IM button; the other arguments
					// are built the same way.
					MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(contactNumber, contactName, 1, 0);
					FragmentTransaction ft;
					ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				} catch (Exception e) {
					Log.w(TAG, "Dialog Fragment|smsBtn: " + e.toString());
				}
			}
		});
		// getActiveSipAccount() is used as an index into the account list, so it must be in range,
		// or get throws IndexOutOfBoundsException.
		smsBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled());

		Button imBtn = (Button)v.findViewById(R.id.action_start_im_session);
		EvberenSipClient.setTypeface(imBtn);
		imBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					getActivity().getSupportFragmentManager().beginTransaction().remove(HistoryDialogFragment.this).commit();

					final String contactNumber = engine.validateNumber(number).trim();
					final String contactName = EvberenSipClient.resolveDisplayNameByNumber(contactNumber).trim();

					MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(contactNumber, contactName, 2, 0);
					FragmentTransaction ft;
					ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();

				} catch (Exception e) {
					Log.w(TAG, "Dialog Fragment|imBtn: " + e.toString());
				}
			}
		});
		// This uses the same account lookup as the SMS button, but reads the RCS flag.
		imBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isRcsEnabled());

		return v;
	}
}
