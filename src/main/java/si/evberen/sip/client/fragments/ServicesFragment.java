/*
 * Shows cfu, cfb and cfnr forwarding switches with destination fields, plus an rcc switch with a
 * terminal spinner, and keeps them in step with the FeatureCodesSettings singleton. Toggling a
 * switch builds an XML request through FeatureCodes and sends it with subscribeXml. When that call
 * returns true, a progress dialog stays up until a FeatureCodesSettings event arrives on EventBus
 * and redraws every control. Each programmatic change to a switch first detaches the shared
 * listener, so redrawing never sends a request. Picked phone numbers arrive as sticky EventBus
 * events and fill the field whose id the picker button carries as its tag.
 */
package si.evberen.sip.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.FeatureCodes;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.PhonePickerManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.FeatureCodesSettings;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PickedPhoneNumber;
import si.evberen.sip.client.data.Terminal;
import si.evberen.sip.client.dialogs.HelpDialogFragment;
import si.evberen.sip.client.idms.ThreadedIdmsRequest;

public class ServicesFragment extends Fragment {

	private static final String TAG = ServicesFragment.class.getCanonicalName();
	private Activity activity;

	private View view;
	/**
	 * Spinner labels: a blank entry first, then one label per terminal in list order, so spinner
	 * position p maps to terminals index p - 1.
	 */
	private List<String> terminalNames = new ArrayList<String>();
	private List<Terminal> terminals;
	private ArrayAdapter<String> terminalAdapter;
	/**
	 * Ring count labels "6" through "60" in steps of 6; position p holds (p + 1) * 6.
	 */
	private List<String> cfnrRingCountValues = new ArrayList<String>();
	private ArrayAdapter<String> cfnrRingCountAdapter;

	// CFU
	private EditText cfuDestinationNumber;
	private Switch cfuSwitch;
	private ImageButton cfuPickContact;

	// CFB
	private EditText cfbDestinationNumber;
	private Switch cfbSwitch;
	private ImageButton cfbPickContact;

	// CFNR
	private EditText cfnrDestinationNumber;
	private ImageButton cfnrPickContact;
	private Spinner cfnrRingCountSpinner;
	private Switch cfnrSwitch;

	// RCC
	private Spinner terminalSpinner;
	private Switch rccSwitch;

	/**
	 * Static, so hideProgressDialog can dismiss the dialog without a fragment instance; a later
	 * showProgressDialog call replaces the reference.
	 */
	private static ProgressDialog progressDialog;

	private final Engine engine = Engine.getInstance();

	/**
	 * setHasOptionsMenu(true) makes the host call onPrepareOptionsMenu and onOptionsItemSelected
	 * for this fragment.
	 */
	public static ServicesFragment newInstance() {

		ServicesFragment servicesFragment = new ServicesFragment();
		servicesFragment.setHasOptionsMenu(true);
		return servicesFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.fragment_services, container, false);

		// CFU
		cfuDestinationNumber = (EditText) view.findViewById(R.id.cfu_destination);
		cfuSwitch = (Switch) view.findViewById(R.id.cfu_switch);
		cfuPickContact = (ImageButton) view.findViewById(R.id.cfu_contact_picker);

		// CFB
		cfbDestinationNumber = (EditText) view.findViewById(R.id.cfb_destination);
		cfbSwitch = (Switch) view.findViewById(R.id.cfb_switch);
		cfbPickContact = (ImageButton) view.findViewById(R.id.cfb_contact_picker);

		// CFNR
		cfnrDestinationNumber = (EditText) view.findViewById(R.id.cfnr_destination);
		cfnrPickContact = (ImageButton) view.findViewById(R.id.cfnr_contact_picker);
		cfnrRingCountSpinner = (Spinner) view.findViewById(R.id.cfnr_ring_count);
		cfnrSwitch = (Switch) view.findViewById(R.id.cfnr_switch);

		// RCC
		terminalSpinner = (Spinner) view.findViewById(R.id.rcc_terminal);
		rccSwitch = (Switch) view.findViewById(R.id.rcc_switch);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);
		// Without a PBX-enabled account both spinners keep no adapter and the switches get no
		// listener, so toggling sends nothing.
		if (EvberenSipClient.isAccountPbxEnabled()) {
			setTerminalsSpinner();
			enableAllOnCheckChangedListener();
		}

		// Contact pick icon view
		List<ImageButton> pickContactButtonsList = new ArrayList<ImageButton>();
		// Each picker button carries the id of the field it fills. onPickedPhoneNumber later finds
		// that field through getEditTextViewId.
		cfuPickContact.setTag(cfuDestinationNumber.getId());
		cfbPickContact.setTag(cfbDestinationNumber.getId());
		cfnrPickContact.setTag(cfnrDestinationNumber.getId());
		pickContactButtonsList.add(cfuPickContact);
		pickContactButtonsList.add(cfbPickContact);
		pickContactButtonsList.add(cfnrPickContact);
		PhonePickerManager.getInstance().pick(view, pickContactButtonsList);
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setProgressBarIndeterminateVisibility(false);
		getActivity().setTitle(getString(R.string.services));
		// Redraws from the current settings singleton, picking up any change posted while the
		// fragment was stopped and unregistered.
		onFeatureCodesSettingsChange(FeatureCodesSettings.getInstance());
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		this.activity = activity;

	}

	@Override
	public void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onStart() {

		super.onStart();
		// Registration runs from onStart to onStop, so settings and picked-number events reach
		// this fragment only while it is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {

		EventBus.getDefault().unregister(this);
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		// Clearing first leaves only this screen's menu items, not those added by the activity or
		// other fragments.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_services_screen, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case R.id.services_help:
				Bundle bundle = new Bundle();
				// The application name fills the format placeholder in the help text; the finished
				// text, not a resource id, is passed under the "stringResourceId" key.
				String message = String.format(getString(R.string.feature_codes_help), EvberenSipClient.getApplicationName());
				bundle.putString("stringResourceId", message);
				HelpDialogFragment dialog = new HelpDialogFragment();
				dialog.setArguments(bundle);
				dialog.show(getFragmentManager(), "");
				return true;

			case R.id.exit:
				((MainActivity) getActivity()).onLogout();
				getActivity().finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Subscribe
	public void onFeatureCodesSettingsChange(FeatureCodesSettings featureCodesSettings) {

		// Any settings event ends a pending request, so the dialog is hidden even when the UI is
		// not redrawn.
		hideProgressDialog();
		if (featureCodesSettings != null && EvberenSipClient.isAccountPbxEnabled()) {
			// Listeners stay detached during the setChecked calls below, so echoing server state
			// does not send new requests; they are reattached at the end.
			disableAllOnCheckChangedListener();
			setDestinationNumber(featureCodesSettings.getCfuDestinationNumber(), cfuDestinationNumber);
			cfuSwitch.setChecked(featureCodesSettings.isCfuStatus());
			setError(cfuDestinationNumber, featureCodesSettings.getCfuReason());

			setDestinationNumber(featureCodesSettings.getCfbDestinationNumber(), cfbDestinationNumber);
			cfbSwitch.setChecked(featureCodesSettings.isCfbStatus());
			setError(cfbDestinationNumber, featureCodesSettings.getCfbReason());

			setDestinationNumber(featureCodesSettings.getCfnrDestinationNumber(), cfnrDestinationNumber);
			cfnrSwitch.setChecked(featureCodesSettings.isCfnrStatus());
			// The stored ring count is a 1-based step number: "3" selects position 2, which shows
			// "18"; a null value selects "6".
			if (featureCodesSettings.getCfnrRingCount() == null) {
				cfnrRingCountSpinner.setSelection(0);
			} else {
				cfnrRingCountSpinner.setSelection(Integer.parseInt(featureCodesSettings.getCfnrRingCount()) - 1);
			}
			setError(cfnrDestinationNumber, featureCodesSettings.getCfnrReason());
			setTerminal(featureCodesSettings.getRccTerminal());
			rccSwitch.setChecked(featureCodesSettings.isRccStatus());
			enableAllOnCheckChangedListener();
		}
	}

	@Subscribe(sticky = true)
	public void onPickedPhoneNumber(PickedPhoneNumber pickedPhoneNumber) {

		// The event's view id is the tag set on the picker button, so the number lands in that
		// button's destination field.
		EditText editText = (EditText) view.findViewById(pickedPhoneNumber.getEditTextViewId());
		editText.setText(pickedPhoneNumber.getNumber());
		// Removes every sticky event, not only this one, so the same pick is not delivered again
		// when the fragment registers next.
		EventBus.getDefault().removeAllStickyEvents();
	}

	/**
	 * An empty value leaves the field's current text in place instead of blanking what the user
	 * typed.
	 */
	private void setDestinationNumber(String destinationNumber, EditText destinationNumberView) {

		if (!TextUtils.isEmpty(destinationNumber)) {
			destinationNumberView.setText(destinationNumber);
		}
	}

	/**
	 * An empty reason clears any earlier error, so a fixed forward no longer shows the old
	 * message.
	 */
	private void setError(EditText destinationNumber, String error) {

		if (!TextUtils.isEmpty(error)) {
			destinationNumber.setError(error);
		} else {
			destinationNumber.setError(null);
		}
	}

	private void setTerminalsSpinner() {

		// Finds the active SIP account by indexing the IDMS result list with the index stored in
		// the first general-account preferences.
		GeneralAccount preferences = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		List<Account> accounts = ThreadedIdmsRequest.getResultsCollection();
		Account activeAcct = accounts.get(preferences.getActiveSipAccount());

		terminals = activeAcct.getTerminals();
		// With no terminals, neither the blank entry nor an adapter is added, so the rcc spinner
		// stays empty.
		if (!terminals.isEmpty()) {
			terminalNames.add("");
			for (Terminal terminal : terminals) {
				terminalNames.add(terminal.getTerminalLabel());
			}

			terminalAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, terminalNames);
			terminalAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			terminalSpinner.setAdapter(terminalAdapter);
		}

		// Labels grow by 6 per step; getRingCountValue divides by 6 to turn a label back into its
		// step number.
		for (int i = 1; i <= 10; i++) {
			cfnrRingCountValues.add(Integer.toString(i * 6));
		}
		cfnrRingCountAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, cfnrRingCountValues);
		cfnrRingCountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cfnrRingCountSpinner.setAdapter(cfnrRingCountAdapter);
	}

	private void setTerminal(String terminalId) {

		// An empty terminal id leaves the spinner's current selection unchanged.
		if (!TextUtils.isEmpty(terminalId)) {
			GeneralAccount preferences = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
			List<Account> accounts = ThreadedIdmsRequest.getResultsCollection();
			Account activeAcct = accounts.get(preferences.getActiveSipAccount());
			List<Terminal> terminals = activeAcct.getTerminals();
			int selectedTerminal = 0;
			for (Terminal terminal : terminals) {
				// A match at list index k selects spinner position k + 1. This skips the blank
				// entry, which stays selected when no terminal matches.
				if (terminalId.equals(terminal.getTerminalDn())) {
					selectedTerminal = terminals.indexOf(terminal) + 1;
					break;
				}
			}
			terminalSpinner.setSelection(selectedTerminal);
		}
	}

	public void showProgressDialog(Switch buttonView) {

		// Indeterminate and cancelable; cancelling fires the listener below.
		progressDialog = ProgressDialog.show(activity, "Preferences", "Processing the request...", true, true);

		progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {

				// Cancelling redraws from the last known settings, putting the switches back to
				// the state the server last reported.
				onFeatureCodesSettingsChange(FeatureCodesSettings.getInstance());
			}
		});
	}

	/**
	 * Safe to call when no dialog was ever shown; dismissing an already dismissed dialog is
	 * harmless.
	 */
	public static void hideProgressDialog() {

		if (progressDialog != null)
			progressDialog.dismiss();
	}

	/**
	 * Shared by all four switches. Each case checks its input first, sends the request, and shows
	 * the progress dialog only when subscribeXml returns true.
	 */
	private CompoundButton.OnCheckedChangeListener switchActivationListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// The switch is identified by the resource entry name of its view id, which is why the
			// cases match the layout id names.
			String id = buttonView.getResources().getResourceEntryName(buttonView.getId());
			String xml = null;
			switch (id) {
				case "cfu_switch":
					if (isValidAction(cfuDestinationNumber, cfuSwitch)) {
						xml = getForwardXml("cfu_switch", cfuDestinationNumber.getText().toString(), isChecked);
						// A false return shows no dialog, and the switch stays in the state the
						// user set.
						if (FeatureCodes.getInstance().subscribeXml(xml.getBytes())) {
							showProgressDialog(cfuSwitch);
						}
					}
					break;
				case "cfb_switch":
					if (isValidAction(cfbDestinationNumber, cfbSwitch)) {
						xml = getForwardXml("cfb_switch", cfbDestinationNumber.getText().toString(), isChecked);
						if (FeatureCodes.getInstance().subscribeXml(xml.getBytes())) {
							showProgressDialog(cfbSwitch);
						}
					}
					break;
				case "cfnr_switch":
					if (isValidAction(cfnrDestinationNumber, cfnrSwitch)) {
						xml = getForwardXml("cfnr_switch", cfnrDestinationNumber.getText().toString(), isChecked);
						if (FeatureCodes.getInstance().subscribeXml(xml.getBytes())) {
							showProgressDialog(cfnrSwitch);
						}
					}
					break;
				case "rcc_switch":
					if (isValidRccAction(terminalSpinner, rccSwitch)) {
						// Subtracts 1 to skip the blank entry: spinner position 2 sends the second
						// terminal's dn. isValidRccAction has already ruled out positions 0 and
						// -1.
						xml = getForwardXml("rcc_switch", terminals.get(terminalSpinner.getSelectedItemPosition() - 1).getTerminalDn(), isChecked);
						if (FeatureCodes.getInstance().subscribeXml(xml.getBytes())) {
							showProgressDialog(rccSwitch);
						}
					}
					break;
			}
		}
	};

	/**
	 * An empty destination turns the switch back off with its listener detached, so the reset
	 * sends no request, and marks the field with an error.
	 */
	private boolean isValidAction(EditText destinationNumber, Switch switchButton) {

		if (destinationNumber.getText().toString().isEmpty()) {
			destinationNumber.setError(getString(R.string.destination_number_required));
			disableOnCheckChangedListener(switchButton);
			switchOffButton(switchButton);
			enableOnCheckChangedListener(switchButton);
			return false;
		}
		return true;
	}

	private boolean isValidRccAction(Spinner terminalSpinner, Switch switchButton) {

		// Position 0 is the blank "no terminal" entry; -1 means there are no terminals to choose.
		if (terminalSpinner.getSelectedItemPosition() <= 0) {
			if (terminalSpinner.getSelectedView() != null)
				((TextView) terminalSpinner.getSelectedView()).setError("");
			// Turning the switch back off goes through switchOffButton, which keeps the listener
			// detached, so no request goes out.
			switchOffButton(switchButton);
			return false;
		}
		return true;
	}

	private void disableOnCheckChangedListener(Switch switchButton) {

		switchButton.setOnCheckedChangeListener(null);
	}

	private void disableAllOnCheckChangedListener() {

		cfuSwitch.setOnCheckedChangeListener(null);
		cfbSwitch.setOnCheckedChangeListener(null);
		cfnrSwitch.setOnCheckedChangeListener(null);
		rccSwitch.setOnCheckedChangeListener(null);
	}

	private void enableAllOnCheckChangedListener() {

		cfuSwitch.setOnCheckedChangeListener(switchActivationListener);
		cfbSwitch.setOnCheckedChangeListener(switchActivationListener);
		cfnrSwitch.setOnCheckedChangeListener(switchActivationListener);
		rccSwitch.setOnCheckedChangeListener(switchActivationListener);
	}

	private void enableOnCheckChangedListener(Switch switchButton) {

		switchButton.setOnCheckedChangeListener(switchActivationListener);
	}

	/**
	 * Unchecks the switch with its listener detached, so the change does not reach
	 * switchActivationListener.
	 */
	public void switchOffButton(Switch switchButton) {

		disableOnCheckChangedListener(switchButton);
		switchButton.setChecked(false);
		enableOnCheckChangedListener(switchButton);
	}

	private String getForwardXml(final String type, final String destinationNumber, final boolean status) {

		// Only the cfnr type adds a ring count; every other type passes null for it. The display
		// name comes from the Engine singleton.
		return FeatureCodes.getInstance().createForwarding(Engine.getInstance().getDisplayName(), type, destinationNumber, (type == "cfnr_switch" ? getRingCountValue() : null), status);
	}

	private String getRingCountValue() {

		// Turns the selected label back into its step number: "18" gives 3, the same form that
		// onFeatureCodesSettingsChange reads back.
		return String.valueOf(Integer.parseInt(cfnrRingCountSpinner.getSelectedItem().toString()) / 6);
	}
}
