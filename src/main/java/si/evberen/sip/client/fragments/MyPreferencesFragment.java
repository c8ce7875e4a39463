/*
 * Builds the settings screen: a language radio group from the language_settings array, a
 * sleep-timeout group shown only for RCS-enabled accounts, a status-notification checkbox and a
 * web portal button. Each control applies its choice at once through a listener: language through
 * MyLocale and EvberenSipClient.setLocale, timeout through TimeoutSettings, and notification
 * through the saved switch and Engine. The portal button runs a WebPortalManager with this
 * fragment as delegate and shows a progress dialog; onTokenLoadingFinished dismisses it and opens
 * the login URL plus token in a browser. The language listener is attached in onActivityCreated
 * only after setDefaultLocale checks the current language, so that initial check does not apply
 * the locale again.
 */
package si.evberen.sip.client.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.net.HttpURLConnection;
import java.util.concurrent.TimeUnit;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Response;
import si.evberen.sip.client.data.TimeoutSettings;
import si.evberen.sip.client.http.WebPortalManager;
import si.evberen.sip.client.listener.OnTokenLoaded;
import si.evberen.sip.client.util.MyLocale;

public class MyPreferencesFragment extends Fragment implements OnTokenLoaded {

	private final static String TAG = MyPreferencesFragment.class.getCanonicalName();

	private View view;
	private CheckBox statusNotificationCheckbox;
	private RadioGroup languageRadioGroup;
	/**
	 * Static and set in onAttach, so showProgressGettingToken has a context for the dialog.
	 */
	private static Activity activity;	
	private LinearLayout layoutRoot;
	private LinearLayout webPortalRoot;
	private LinearLayout sleepTimeoutRoot;
	/**
	 * Static so the static hideProgressDialog can dismiss it.
	 */
	private static ProgressDialog progressDialog;
	/**
	 * Set when a token request starts and cleared in onTokenLoadingFinished, so repeated clicks do
	 * not start parallel requests.
	 */
	private boolean webPortalBusy	= false;
	
	private final Engine engine = Engine.getInstance();

	/**
	 * Each button id maps back to the locale code that the creation loop in onCreateView assigned
	 * to it.
	 */
	private RadioGroup.OnCheckedChangeListener radioLanguageActivationListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.english: {
					setLocaleCode("en");
					break;
				}

				case R.id.slovenian: {
					setLocaleCode("sl");
					break;
				}

				case R.id.russian: {
					setLocaleCode("ru");
					break;
				}

				case R.id.ukranian: {
					setLocaleCode("uk");
					break;
				}

				case R.id.kazakh: {
					setLocaleCode("kk");
					break;
				}

				case R.id.armenian: {
					setLocaleCode("hy");
					break;
				}
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener radioTimeoutListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Timeout buttons use their timeout in milliseconds as their view id, so checkedId is
			// the timeout itself.
			TimeoutSettings.getInstance().setSystemTimeout(checkedId);
		}
	};
	
	private TimeoutSettings timeoutSettings			= TimeoutSettings.getInstance();
	
	CompoundButton.OnCheckedChangeListener statusNotificationListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			
			// The choice is saved first, then the app notification is cancelled or enabled to
			// match it.
			EvberenSipClient.saveStatusNotificationSwitch(isChecked);

			if(!isChecked) {
				Engine.getInstance().cancelAppNotification();
			}
			else {
				Engine.getInstance().enableAppNotification();
			}
		}
	};
	
	/**
	 * Read once when the fragment is constructed; the portal checks below all use this snapshot.
	 */
	private GeneralAccount	generalAccount					= EvberenSipClient.getGeneralAccountPreferences();


	public static MyPreferencesFragment newInstance() {
		MyPreferencesFragment preferenceFragment = new MyPreferencesFragment();
		preferenceFragment.setHasOptionsMenu(true);
		return preferenceFragment;
	}

	public static void hideProgressDialog() {
		// With no dialog ever shown this does nothing.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		view = inflater.inflate(R.layout.fragment_preferences, container, false);

		layoutRoot = (LinearLayout) view.findViewById(R.id.preferences_root);
		webPortalRoot = (LinearLayout) view.findViewById(R.id.web_portal_root);
		sleepTimeoutRoot = (LinearLayout) view.findViewById(R.id.sleep_timeout_wrapper);

		final Resources resources = getResources();

		//
		// These are the displayed languages
		//

		languageRadioGroup = (RadioGroup) view.findViewById(R.id.language_radio_group);

		String[] locales = resources.getStringArray(R.array.language_settings);

		for(String locale : locales) {
			final RadioButton btn = new RadioButton(getActivity());

			// Each code gets a fixed view id, which the language listener and setDefaultLocale
			// match back to the same code.
			switch(locale) {
				case "en":
					btn.setText(R.string.language_radio_button_english);
					btn.setId(R.id.english);
					break;
				case "sl":
					btn.setText(R.string.language_radio_button_slovenian);
					btn.setId(R.id.slovenian);
					break;
				case "ru":
					btn.setText(R.string.language_radio_button_russian);
					btn.setId(R.id.russian);
					break;
				case "uk":
					btn.setText(R.string.language_radio_button_ukranian);
					btn.setId(R.id.ukranian);
					break;
				case "hy":
					btn.setText(R.string.language_radio_button_armenian);
					btn.setId(R.id.armenian);
					break;
				case "kk":
					btn.setText(R.string.language_radio_button_kazakh);
					btn.setId(R.id.kazakh);
					break;
			}

			languageRadioGroup.addView(btn);
		}

		// Without RCS the whole sleep-timeout section is removed from the layout.
		if(EvberenSipClient.isAccountRcsEnabled()) {
			final RadioGroup radioGroup = new RadioGroup(getActivity());
			// The listener is set before the buttons are added. Adding the button that is already
			// checked makes the group report it, which saves the current timeout again.
			radioGroup.setOnCheckedChangeListener(radioTimeoutListener);
			radioGroup.setOrientation(LinearLayout.VERTICAL);

			//
			// These are the displayed timeout periods
			//

			String time;

			for(final Integer timeout : timeoutSettings.getDefaultTimeouts()) {
				final RadioButton btn = new RadioButton(getActivity());

				// Under one minute the value is shown in seconds, otherwise in whole minutes:
				// 30000 ms gives 30 seconds, and 120000 ms gives 2 minutes.
				if(timeout < 60 * 1000) {
					time = resources.getQuantityString(R.plurals.duration_seconds, (int)TimeUnit.SECONDS.convert(timeout, TimeUnit.MILLISECONDS), TimeUnit.SECONDS.convert(timeout, TimeUnit.MILLISECONDS));
				}
				else {
					time = resources.getQuantityString(R.plurals.duration_minutes, (int)TimeUnit.MINUTES.convert(timeout, TimeUnit.MILLISECONDS), TimeUnit.MINUTES.convert(timeout, TimeUnit.MILLISECONDS));
				}

				btn.setText(time);

				if(timeoutSettings.getSystemTimeout() == timeout) {
					btn.setChecked(true);
				}

				btn.setId(timeout);

				radioGroup.addView(btn);
			}

			sleepTimeoutRoot.addView(radioGroup);
		}
		else {
			layoutRoot.removeView(sleepTimeoutRoot);
		}

		//
		// This checkbox controls the status bar notification.
		//

		statusNotificationCheckbox = (CheckBox) view.findViewById(R.id.status_notification_checkbox);
		// The listener is attached before setChecked. If the saved value differs from the layout's
		// initial state, the listener runs once and re-applies the saved setting.
		statusNotificationCheckbox.setOnCheckedChangeListener(statusNotificationListener);
		statusNotificationCheckbox.setChecked(EvberenSipClient.isStatusNotificationEnabled());

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		//
		// Set up the web portal button. Deactivate it if necessary. Remove the web portal functionality entirely if it's disabled.
		//
		
		ImageButton	webPortalSettingsButton							= (ImageButton) view.findViewById(R.id.web_portal_settings);
		
		// With portal access off the section is hidden. With access on but either URL empty the
		// button is disabled. Only with both URLs present is a click handler installed.
		if(generalAccount.isWpAccessEnabled()) {
			if(TextUtils.isEmpty(generalAccount.getWpLoginUrl()) || TextUtils.isEmpty(generalAccount.getWpAuthUrl())) {
				webPortalSettingsButton.setEnabled(false);
			}
			else {
				webPortalSettingsButton.setOnClickListener(new View.OnClickListener() {
	
					@Override
					public void onClick(View v) {
						// Portal access is checked again at click time, and the busy flag blocks a
						// second request until the first one finishes.
						if(webPortalBusy == false && generalAccount.isWpAccessEnabled()) {
							WebPortalManager			manager	= new WebPortalManager();
							
							manager.setDelegate(MyPreferencesFragment.this);
							manager.execute();
							
							showProgressGettingToken();
							
							webPortalBusy	= true;
						}
					}
				});
			}
		}
		else {
			webPortalRoot.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Checks the current language before the listener exists, so no setLocaleCode call
		// results.
		setDefaultLocale();
		languageRadioGroup.setOnCheckedChangeListener(radioLanguageActivationListener);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();


		// Sets the settings title each time the screen resumes.
		getActivity().setProgressBarIndeterminateVisibility(false);
		getActivity().setTitle(getString(R.string.settings));
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Each attach overwrites the shared static reference with the new activity.
		MyPreferencesFragment.activity = activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		// Cleared first so only the phone screen menu's items appear.
		menu.clear();

		getActivity().getMenuInflater().inflate(R.menu.menu_phone_screen, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {
			case R.id.exit:
				((MainActivity) getActivity()).onLogout();
				// Finished after onLogout so the activity closes once logout has been started.
				getActivity().finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Stores the code in MyLocale, then applies it with setLocale's flag set to true.
	 */
	private void setLocaleCode(String localeCode) {
		MyLocale.setCurrentLanguageCode(localeCode);
		EvberenSipClient.setLocale(getActivity(), localeCode, true);
	}
	
	public void showProgressGettingToken() {
		// Indeterminate and not cancelable, so only hideProgressDialog closes it.
		progressDialog = ProgressDialog.show(activity, "Preferences", "Processing the request...", true, false);
	}
	
	/**
	 * A language code outside the six cases leaves no button checked.
	 */
	private void setDefaultLocale() {

		RadioButton radioButton = null;
		String currentLanguage = MyLocale.getCurrentLanguageCode();
		switch (currentLanguage) {
			case "en":
				radioButton = (RadioButton) languageRadioGroup.findViewById(R.id.english);
				break;
			case "sl":
				radioButton = (RadioButton) languageRadioGroup.findViewById(R.id.slovenian);
				break;
			case "ru":
				radioButton = (RadioButton) languageRadioGroup.findViewById(R.id.russian);
				break;
			case "uk":
				radioButton = (RadioButton) languageRadioGroup.findViewById(R.id.ukranian);
				break;
			case "kk":
				radioButton = (RadioButton) languageRadioGroup.findViewById(R.id.kazakh);
				break;
			case "hy":
				radioButton = (RadioButton) languageRadioGroup.findViewById(R.id.armenian);
				break;
		}

		if(radioButton != null) {
			radioButton.setChecked(true);
		}
	}

	@Override
	public void onTokenLoadingFinished(Response response) {
		
		// Dismissed before the checks, so the dialog also goes away on a failed or empty response.
		hideProgressDialog();
		
		// A screen already left opens no browser.
		if(isAdded() && generalAccount.isWpAccessEnabled() && response != null && response.getStatus() == HttpURLConnection.HTTP_OK && TextUtils.isEmpty(generalAccount.getWpLoginUrl()) == false
				&& TextUtils.isEmpty(response.getContent()) == false) {
			// The token is appended directly to the login URL. A login URL L and content T give
			// LT, and an "l" query parameter carrying the account's locale code is then added.
			String completeUrlWithToken = generalAccount.getWpLoginUrl() + response.getContent();
			Uri.Builder	builder						= Uri.parse(completeUrlWithToken).buildUpon();
			
			builder.appendQueryParameter("l", generalAccount.getLocaleCode());
			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			browserIntent.setData(builder.build());
			
			startActivity(browserIntent);
		}

		// Cleared on every outcome, so the button can start a new request even after a failed one.
		webPortalBusy	= false;
	}

}
