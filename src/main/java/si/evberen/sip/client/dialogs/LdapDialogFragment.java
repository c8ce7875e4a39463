/*
 * Shows a dialog for one directory entry with its avatar, presence icon and name, a radio list of
 * the entry's non-empty phone numbers, and buttons for a voice call, a video call, SMS and IM.
 * onCreateView reads the entry back from the fragment arguments, builds the number list,
 * preselects one button and stores its label in checkedButton. The radio listener and every action
 * button then read that shared field. Each action that goes ahead removes the dialog, and the
 * messaging actions also put a MessagesScreenFragment into fragment_container. The flags of the
 * active SIP account decide which actions are enabled or shown.
 */
package si.evberen.sip.client.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Entry;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.doubango.ngn.sip.NgnAVSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.fragments.MessagesScreenFragment;
import si.evberen.sip.client.util.StringUtils;

public class LdapDialogFragment extends DialogFragment {
	
	private static String TAG = LdapDialogFragment.class.getCanonicalName();
	private Entry selectedEntry;
	List<Account> accountCollection;
	GeneralAccount generalAccount;
	/**
	 * Static, so every instance shares it and the most recent newInstance call decides its value;
	 * the one-argument factory resets it to null.
	 */
	private static String selectedNumber;
    /**
     * Holds the label of the checked radio button, or "" when none is checked; every action button
     * checks it with TextUtils.isEmpty before acting.
     */
    private String checkedButton = "";
    private final Engine engine = Engine.getInstance();

	/**
	 * Leaves no number preselected, so the selection rules in onCreateView fall back to picking a
	 * mobile or work entry.
	 */
	public static LdapDialogFragment newInstance(Entry entry) {
		LdapDialogFragment contactsDialog = new LdapDialogFragment();		
		contactsDialog.setSelectedContact(entry);		
		selectedNumber = null;
		return contactsDialog;
	}
	
	/**
	 * Preselects the given number, which only takes effect if it exactly equals one of the entry's
	 * non-empty number attributes.
	 */
	public static LdapDialogFragment newInstance(Entry entry, String number) {
		LdapDialogFragment contactsDialog = new LdapDialogFragment();		
		contactsDialog.setSelectedContact(entry);		
		selectedNumber = number;
		return contactsDialog;
	}

	private void setSelectedContact(Entry entry) {
		selectedEntry = entry;		
		// Kept in the arguments as well, so a dialog recreated by the system gets it back.
		Bundle arguments = new Bundle();
		arguments.putSerializable("entry", entry);
		setArguments(arguments);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.fragment_contacts_screen_dialog, container);
		// Taken from the arguments rather than the field, because after the system recreates the
		// dialog only the arguments survive.
		selectedEntry = (Entry) getArguments().getSerializable("entry");
		// Preferences under tag 1 supply the names of the directory attributes read below and the
		// index of the active SIP account.
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

		ImageView avatar = (ImageView) v.findViewById(R.id.avatar);

		EvberenSipClient.setAvatar(selectedEntry.getAttributeValue(generalAccount.getLdapPhotoField()), avatar);
		ImageView icon = (ImageView) v.findViewById(R.id.presence_icon);
		// Presence is looked up by the value of the phone number attribute, and the returned
		// status picks the icon resource.
		String status = PresenceManager.getInstance().getStatus(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()));
		icon.setBackgroundResource(Presence.getStatusIcon(status));
		
        TextView title = (TextView) v.findViewById(R.id.dialog_title);
        EvberenSipClient.setTypeface(title);
        // The contact name wins; if it is empty, the phone number is shown; if both are missing,
        // the title keeps its layout text.
        if (!StringUtils.isNullOrEmpty(StringUtils.getLdapContactName(selectedEntry))) {
			title.setText(StringUtils.getLdapContactName(selectedEntry));
        } else if (selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()) != null) {
			title.setText(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()));
        }
        
		// Drops the window's own title bar, so dialog_title is the only heading.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout mNumbersLayout = (LinearLayout) v.findViewById(R.id.layout_top);

		// remove any existing children on creation
		mNumbersLayout.removeAllViews();
		
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.setMargins(20, 0, 0, 0);
		RadioGroup rg = new RadioGroup(getActivity());
		rg.setOrientation(RadioGroup.VERTICAL);

		// The active account is found by using generalAccount.getActiveSipAccount() as an index
		// into this list, both here and in the listeners below.
		accountCollection = EvberenSipClient.getAllAccountPreferences();
		// create the RadioButtons and add them
		// to our RadioGroup
		HashMap<String, Integer> numbers = new HashMap<>();
		// add phone numbers to hash map
		if (selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()).equals("")) {
			// Numbers are keys, so equal values from two attributes give one button, and the later
			// put sets its type; for example, if the phone and mobile attributes are both "200",
			// one button labelled "Mobile: 200" results.
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapPhoneNumberField()),
					ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		}
		if (selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField()).equals("")) {
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapShortNumberField()),
					ContactsContract.CommonDataKinds.Phone.TYPE_PAGER);
		}
		if (selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField()).equals("")) {
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapMobileNumberField()),
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}
		if (selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField()) != null
				&& !selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField()).equals("")) {
			numbers.put(selectedEntry.getAttributeValue(generalAccount.getLdapShortMobileNumberField()),
					ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		}

		// With no usable number, no radio group is added and no action button gets a listener or
		// an enabled state from this method.
		if(numbers.size() != 0) {
			// HashMap order is not insertion order, so the buttons appear in hash order. A later
			// match in the checks below overrides an earlier check. The checked button is
			// therefore the only number, else the preselected number when it is listed, else the
			// last one in iteration order that is a mobile or a work number.
			for(Iterator<String> it = numbers.keySet().iterator(); it.hasNext();) {
				final String number = it.next();
				int type = numbers.get(number);

				RadioButton rb;
				String strType = "Other: ";
				if(number == null)
					continue;

				// PAGER, which is used for the short number, shares the "Work: " label, so the
				// later "Mobile" test treats short numbers as not mobile.
				switch(type) {
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
					case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
						strType = "Work: ";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						strType = "Home: ";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						strType = "Mobile: ";
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
					case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
						strType = "Fax: ";
						break;
				}
				rb  = new RadioButton(getActivity());
                EvberenSipClient.setTypeface(rb);
                // The button is added to the group before anything is checked, because
                // RadioGroup.check acts only on its own children.
                rg.addView(rb);
				rb.setText(strType + number);

				// Example: with only a mobile "200" in the map, this branch checks "Mobile: 200"
				// whatever selectedNumber is.
				if(numbers.size() == 1) {
					rg.check(rb.getId());
					checkedButton = rb.getText().toString();
				} else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE && !numbers.containsKey(selectedNumber)) {
                    rg.check(rb.getId());
                    checkedButton = rb.getText().toString();
                } else if (number.equals(selectedNumber)) {
					rg.check(rb.getId());
					// Like the other branches, checkedButton holds the full label text such as
					// "Mobile: 123".
					checkedButton = rb.getText().toString();
				} else if(type == ContactsContract.CommonDataKinds.Phone.TYPE_WORK && !numbers.containsKey(selectedNumber)) {
					rg.check(rb.getId());
                    checkedButton = rb.getText().toString();
				}
			}

			// add RadioGroup to layout
			mNumbersLayout.addView(rg);

            final FrameLayout smsFrameLayout = (FrameLayout) v.findViewById(R.id.action_start_sms_session_container);
            final FrameLayout imFrameLayout = (FrameLayout) v.findViewById(R.id.action_start_im_session_container);

            // Keeps checkedButton in step with the user's choice and recomputes the SMS button
            // using the same rule as the initial check further down.
            rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup rg, int checkedId) {
                    for(int i=0; i < rg.getChildCount(); i++) {
                        RadioButton btn = (RadioButton) rg.getChildAt(i);
                        if(btn.getId() == checkedId) {
                            checkedButton = btn.getText().toString();
                            Button smsBtn = (Button) v.findViewById(R.id.action_start_sms_session);
                            // Example: "Work: 100" contains no "Mobile", so SMS is disabled and
                            // its container is greyed; "Mobile: 200" instead follows the account's
                            // SMS flag.
                            if(!checkedButton.contains("Mobile")) {
                                smsBtn.setEnabled(false);
                                smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
                            } else {
                                smsBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled());
                                if(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled()) {
                                    smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.brand_color));
                                } else {
                                    smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
                                }
                            }
                        }
                    }
                }
            });

			Button dialBtn = (Button) v.findViewById(R.id.action_audiocall);
            EvberenSipClient.setTypeface(dialBtn);
			dialBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					try {
						// While the phone is ringing, a tap does nothing, and the dialog stays
						// open.
						if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING) {

							// Get number
							String finalNumber;
							if (TextUtils.isEmpty(checkedButton)) {
								Toast.makeText(getActivity().getApplicationContext(),
										R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
							} else { // we have a number, close dialog
								finalNumber = checkedButton;

								// checkedButton is passed exactly as stored, and the call goes out
								// on the active SIP account.
								NgnAVSession aVSession = engine.makeVoiceCall(finalNumber, generalAccount.getActiveSipAccount());
								// The call screen opens only when a session exists and has a
								// remote display name; in every other case, the dialog still
								// closes below.
								if (aVSession != null
										&& aVSession.getRemotePartyDisplayName() != null) {
									Intent i = new Intent();
									i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
									i.putExtra("callSessionId", aVSession.getId());
									i.putExtra("callType", 2);
									startActivity(i);
								}
								getActivity().getSupportFragmentManager().beginTransaction().remove(LdapDialogFragment.this).commit();
							}
						}
					} catch (Exception e) {
						Log.w(TAG, "Dialog Fragment|dialBtn: " + e.toString());
					}

				}
			});

			Button dialVideoBtn = (Button) v.findViewById(R.id.action_videocall);
            EvberenSipClient.setTypeface(dialVideoBtn);

            List<Account> accounts;
            accounts = EvberenSipClient.getAllAccountPreferences();
            // This lookup calls getGeneralAccountPreferences without a tag, unlike the tagged
            // lookup that generalAccount came from.
            Account account = accounts.get(EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount());
            // Without video codecs, the button gets no listener and its parent container is
            // hidden.
            if(account.isVideoCodecsEnabled()) {
                dialVideoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try {
                            if (EvberenSipClient.getTelephonyManager().getCallState() != TelephonyManager.CALL_STATE_RINGING) {

                                String finalNumber;
                                if (TextUtils.isEmpty(checkedButton)) {
                                    Toast.makeText(getActivity().getApplicationContext(),
                                            R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
                                } else { // we have a number, close dialog
                                    finalNumber = checkedButton;

                                    // Runs the same flow as the voice button but asks the engine
                                    // for a video session, and passes the same callType extra.
                                    NgnAVSession aVSession = engine.makeVideoCall(finalNumber, generalAccount.getActiveSipAccount());
                                    if (aVSession != null
                                            && aVSession.getRemotePartyDisplayName() != null) {
                                        Intent i = new Intent();
                                        i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
                                        i.putExtra("callSessionId", aVSession.getId());
                                        i.putExtra("callType", 2);
                                        startActivity(i);
                                    }
                                    getActivity().getSupportFragmentManager().beginTransaction().remove(LdapDialogFragment.this).commit();
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, "Dialog Fragment|dialVideoBtn: " + e.toString());
                        }
                    }
                });
                ((FrameLayout) dialVideoBtn.getParent()).setVisibility(View.VISIBLE);
            } else {
                ((FrameLayout) dialVideoBtn.getParent()).setVisibility(View.GONE);
            }

			Button smsBtn = (Button) v.findViewById(R.id.action_start_sms_session);
            EvberenSipClient.setTypeface(smsBtn);
			// Unlike the call buttons, this button has no ringing check; it acts whenever a number
			// is checked.
			smsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get number
					String finalNumber;
					if (TextUtils.isEmpty(checkedButton)) {
						Toast.makeText(getActivity().getApplicationContext(),
								R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
					} else { // we have a number, close dialog
						try {
							// pass parameters to MessagesScreenFragment
							getActivity().getSupportFragmentManager().beginTransaction().remove(LdapDialogFragment.this).commit();
							// The number is validated from checkedButton as stored, which is
							// the full label text.
							finalNumber = engine.validateNumber(checkedButton);
							// Trimmed before the display name lookup, so the lookup and the new
							// fragment use the same form of the number.
							finalNumber = finalNumber.trim();
							String displayName = EvberenSipClient.resolveDisplayNameByNumber(finalNumber);
							displayName = displayName.trim();
							// Passes 1 as the third argument where the IM button passes 2; the
							// other arguments are built in the same way.
							MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(finalNumber, displayName, 1, 0);

							FragmentTransaction ft;
							ft = getFragmentManager().beginTransaction();
							// Replaces whatever is in fragment_container under a fixed tag, so
							// this fragment can be found by that tag later.
							ft.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commit();
							getActivity().setTitle(getString(R.string.messages_sms_tab));
						} catch(Exception e) {
							Log.w(TAG, "Dialog Fragment|smsBtn: " + e.toString());
						}
					}
				}
			});

            // Determine if Mobile phone num selected to disabled/enable SMS button
            if(!checkedButton.contains("Mobile")) {
                // This initial state follows the button preselected above; when nothing was
                // preselected, checkedButton is "" and SMS starts disabled.
                smsBtn.setEnabled(false);
                smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
            } else {
                smsBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled());
                if(accountCollection.get(generalAccount.getActiveSipAccount()).isSmsEnabled()) {
                    smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.brand_color));
                } else {
                    smsFrameLayout.setBackgroundColor(getResources().getColor(R.color.grey1));
                }
            }

			Button imBtn = (Button) v.findViewById(R.id.action_start_im_session);
            EvberenSipClient.setTypeface(imBtn);
			// Follows the same flow as the SMS button: remove the dialog, validate and trim the
			// number, resolve a display name and show the messages screen.
			imBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Get number
					String finalNumber;
					if (TextUtils.isEmpty(checkedButton)) {
						Toast.makeText(getActivity().getApplicationContext(),
								R.string.select_contact_phone_number, Toast.LENGTH_LONG).show();
					} else { // we have a number, close dialog
						try {
							// pass parameters to MessagesScreenFragment
							getActivity().getSupportFragmentManager().beginTransaction().remove(LdapDialogFragment.this).commit();
							// validateNumber gets the stored label of the checked button, the same
							// input the SMS button uses.
							finalNumber = engine.validateNumber(checkedButton);
							finalNumber = finalNumber.trim();
							String displayName = EvberenSipClient.resolveDisplayNameByNumber(finalNumber);
							displayName = displayName.trim();
							MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(finalNumber, displayName, 2, 0);

							FragmentTransaction ft;
							ft = getFragmentManager().beginTransaction();
							ft.replace(R.id.fragment_container, messagesScreenFragment, "messages_screen_fragment");
							ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
							ft.commit();
							// Sets the activity title to the IM tab name, matching the messages
							// screen that was just shown.
							getActivity().setTitle(getString(R.string.messages_im_tab));
						} catch(Exception e) {
							Log.w(TAG, "Dialog Fragment|imBtn: " + e.toString());
						}
					}
				}
			});

            // Determine if IM enabled/disabled
			imBtn.setEnabled(accountCollection.get(generalAccount.getActiveSipAccount()).isRcsEnabled());
			// IM follows the account's RCS flag for both the enabled state and visibility, so when
			// RCS is off the whole container is hidden instead of greyed.
			if(accountCollection.get(generalAccount.getActiveSipAccount()).isRcsEnabled()) {
                imFrameLayout.setVisibility(View.VISIBLE);
            } else {
                imFrameLayout.setVisibility(View.GONE);
            }
		}
		// The map is only needed while the buttons are built; the listeners read checkedButton and
		// the button labels, never the map.
		numbers.clear();
		return v;
	}

}
