/*
 * Runs the login screen of the SIP client: it saves the typed credentials into the general account
 * preferences, checks the active network, restarts the engine and sends a threaded IDMS request
 * whose answer either shows an error or leads to SIP registration, after an account choice dialog
 * when two accounts come back. Registration results arrive as broadcasts to sipReceiver, which
 * retries once with the other transport, reports failures, or on success marks the account
 * registered and finishes with RESULT_OK. The IDMS callback fills result and accountCollection,
 * and doSipRegister, the selector callback and the receiver then use them. The login button is
 * disabled on click and is enabled again by enableLoginButton whenever an attempt ends in an
 * error.
 */
package si.evberen.sip.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.List;
import java.util.Locale;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnSipService;

import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.dialogs.SipAccountSelectorDialogFragment;
import si.evberen.sip.client.fragments.SlidingMenuFragment;
import si.evberen.sip.client.http.PublicIp;
import si.evberen.sip.client.idms.ThreadedIdmsRequest;
import si.evberen.sip.client.listener.OnFindPublicIpListener;
import si.evberen.sip.client.listener.OnSipAccountSelectorButtonClick;
import si.evberen.sip.client.util.StringUtils;

public class LoginScreenActivity extends FragmentActivity implements OnSipAccountSelectorButtonClick {
	private static final String TAG = LoginScreenActivity.class.getCanonicalName();
	/**
	 * Static handles set in onCreate so code outside this activity can reach the screen;
	 * showAlertMessage also shows its croutons on activity.
	 */
	public static Context context;
	public static Activity activity;
	private final Engine engine = Engine.getInstance();
	/**
	 * Accounts returned by the IDMS request, cut down to one by the selector dialog and replaced
	 * by the transport flip; doSipRegister always reads index 0.
	 */
	private List<Account> accountCollection;
	private List<INgnSipService> sipServiceCollection;
	private boolean isTablet;
	private GeneralAccount generalAccount;
	private TextView tvMobile, tvMobileDescription;
	private Switch swMobile;
	private EditText etUsername;
	private EditText etPassword;
	private Button btRegister;
	private Animation textAlphaAnimation;
	private NetworkInfo currentNetworkInfo;
	private BroadcastReceiver sipReceiver;
	/**
	 * General account from the IDMS response; set in the request callback and used later by
	 * doSipRegister, so it must not be null when that runs.
	 */
	private GeneralAccount result;
	private View.OnClickListener iconsOnClickListener;
	/**
	 * Static, so the single transport retry is counted across activity instances; it is reset only
	 * after a successful registration.
	 */
	private static boolean hasRegistrationRetried = false;
	private View layoutRootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both static handles are replaced on every creation, so they always point at the newest
		// instance.
		context = getApplicationContext();
		activity = this;
		layoutRootView = findViewById(android.R.id.content);

		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		EvberenSipClient.setLocale(LoginScreenActivity.this, generalAccount.getLocaleCode(), false);

		getWindow().getAttributes().windowAnimations = R.style.Fade;

		setContentView(R.layout.activity_login_screen);

		// The button pulses between 30% and full opacity while a request is pending; each outcome
		// calls clearAnimation to stop it.
		textAlphaAnimation = new AlphaAnimation(0.3f, 1f); // Change alpha from
															// 30% to fully
															// visible
		textAlphaAnimation.setDuration(200); // duration - 200 ms
		textAlphaAnimation.setStartOffset(0); // no delay before starting
		textAlphaAnimation.setRepeatMode(Animation.REVERSE); // making animation
																// reversable
		textAlphaAnimation.setRepeatCount(Animation.INFINITE); // repeat forever

		isTablet = getResources().getBoolean(R.bool.isTablet);

		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Stops the background service and the engine so every login starts from a stopped SIP
		// stack.
		Intent intent = new Intent(this, MainService.class);
		stopService(intent);
		engine.stop();

		TextView enableMobileText = (TextView) findViewById(R.id.enableMobileText);
		EvberenSipClient.setTypeface(enableMobileText);

		etUsername = (EditText) findViewById(R.id.editUsername);
		EvberenSipClient.setTypeface(etUsername);
		etUsername.setText(generalAccount.getDmsUserName());

		etPassword = (EditText) findViewById(R.id.editPassword);
		EvberenSipClient.setTypeface(etPassword);
		etPassword.setText(generalAccount.getDmsPassword());

		btRegister = (Button) findViewById(R.id.saveCredentials);
		EvberenSipClient.setTypeface(btRegister);

		swMobile = (Switch) findViewById(R.id.enableMobile);
		EvberenSipClient.setTypeface(swMobile);
		swMobile.setChecked(generalAccount.isMobileAllowed());

		tvMobile = (TextView) findViewById(R.id.enableMobileText);
		tvMobileDescription = (TextView) findViewById(R.id.cellular_data_description);
		// The switch is first loaded from preferences but then forced on and hidden, so the
		// mobile-allowed and 3G flags saved at login are always true.
		swMobile.setChecked(true);
		swMobile.setVisibility(View.GONE);
		tvMobile.setVisibility(View.GONE);
		tvMobileDescription.setVisibility(View.GONE);

		LoginScreenLinksUtils.init(this, layoutRootView);

		btRegister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btRegister.setEnabled(false);
				btRegister.setClickable(false);

				// Empty username or password shows an alert and re-enables the button at once,
				// without touching preferences or the network.
				if (etUsername.getText().toString().equals("") || etPassword.getText().toString().equals("")) {
					showAlertMessage(getString(R.string.credentialsmissing_toast), Style.ALERT);
					enableLoginButton();

				} else {
					// A changed username clears the stored license, so the IDMS request below is
					// sent with an empty license for the new user.
					if (!etUsername.getText().toString().equals(generalAccount.getDmsUserName())) {
						generalAccount.setLicense("");
					}

					generalAccount.setDmsUserName(etUsername.getText().toString());
					generalAccount.setDmsPassword(etPassword.getText().toString());
					generalAccount.setMobileAllowed(swMobile.isChecked());
					generalAccount.setNetworkUse3G(swMobile.isChecked());

					EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));

					// Kept in a field because the REGISTRATION_OK branch later reads it to choose
					// the WiFi or mobile notification.
					currentNetworkInfo = NgnApplication.getConnectivityManager().getActiveNetworkInfo();

					btRegister.startAnimation(textAlphaAnimation);

					if (currentNetworkInfo == null) {
						btRegister.clearAnimation();
						showAlertMessage(getString(R.string.noconnection_toast), Style.INFO);
						enableLoginButton();

					} else if (currentNetworkInfo.getTypeName().equals("mobile") && !generalAccount.isMobileAllowed()) {
						btRegister.clearAnimation();
						showAlertMessage(getString(R.string.mobilenetworknotallowed_toast), Style.INFO);
						enableLoginButton();

					} else {

						// The engine is stopped first if running, so start() always begins from a
						// stopped state.
						if (engine.isStarted())
							engine.stop();

						if (!engine.start()) {
							btRegister.clearAnimation();
							showAlertMessage("SIP registration error, check your network connection and try again.",
									Style.INFO);
							enableLoginButton();

						} else {

							final ThreadedIdmsRequest tReq = new ThreadedIdmsRequest(
									EvberenSipClient.getIdmsServerAddress(), etUsername.getText().toString(),
									etPassword.getText().toString(), generalAccount.getLicense());
							// The callback below handles the IDMS answer; any error path clears
							// the animation, shows an alert and re-enables the button.
							tReq.start(new Runnable() {
								@Override
								public void run() {
									result = tReq.getGeneralResults();
									accountCollection = ThreadedIdmsRequest.getResultsCollection();

									// A null result is treated like an offline server and shows
									// the offline notification.
									if (result != null) {
										// Error codes 1 to 7 each end the attempt with an alert; 6
										// and 7 show the server's own error string. Any other code
										// counts as success.
										if (result.getDmsErrorCode() == 3) {

											btRegister.clearAnimation();

											Toast.makeText(LoginScreenActivity.this,
													getString(R.string.idms_not_found), Toast.LENGTH_LONG).show();
											showAlertMessage(getString(R.string.idms_not_found), Style.ALERT);
											enableLoginButton();

										} else if (result.getDmsErrorCode() == 1) {

											btRegister.clearAnimation();
											showAlertMessage(getString(R.string.credentialswrong_dialog), Style.ALERT);
											enableLoginButton();

										} else if (result.getDmsErrorCode() == 2) {

											btRegister.clearAnimation();
											showAlertMessage(getString(R.string.licensewrong_dialog), Style.ALERT);
											enableLoginButton();

										} else if (result.getDmsErrorCode() == 4) {

											btRegister.clearAnimation();
											showAlertMessage(getString(R.string.idms_unknown_error), Style.ALERT);
											enableLoginButton();

										} else if (result.getDmsErrorCode() == 5) {

											btRegister.clearAnimation();
											showAlertMessage(getString(R.string.offline_notification), Style.ALERT);
											enableLoginButton();

										} else if (result.getDmsErrorCode() == 6) {

											btRegister.clearAnimation();
											showAlertMessage(result.getDmsErrorString(), Style.ALERT);
											enableLoginButton();

										} else if (result.getDmsErrorCode() == 7) {

											btRegister.clearAnimation();
											showAlertMessage(result.getDmsErrorString(), Style.ALERT);
											enableLoginButton();

										} else {

											// The typed credentials and the switch state are
											// copied into the server result, because doSipRegister
											// saves result over the stored general account.
											result.setDmsUserName(etUsername.getText().toString());
											result.setDmsPassword(etPassword.getText().toString());
											result.setMobileAllowed(swMobile.isChecked());

											sipServiceCollection = tReq.getSipServiceCollection();

											// Exactly two accounts open the selector dialog, and
											// registration waits for
											// onSipAccountSelectorButtonClick; any other count
											// registers straight away with the first account.
											if (accountCollection.size() == 2) {
												CharSequence[] displayNames = new CharSequence[accountCollection
														.size()];
												int i = 0;
												for (Account account : accountCollection) {
													displayNames[i++] = account.getDisplayName();
												}

												Bundle bundle = new Bundle();
												bundle.putCharSequenceArray("incNumbers", displayNames);

												showSipAccountSelectorDialog(bundle);

											} else {
												doSipRegister();
											}
										}
									} else {
										btRegister.clearAnimation();
										showAlertMessage(getString(R.string.offline_notification), Style.ALERT);
										enableLoginButton();
									}
								}
							});
						}
					}
				}
			}
		});

		// Only registration events are handled; the event arguments come in the parcelable extra,
		// and a missing extra is logged and ignored.
		sipReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String action = intent.getAction();

				// Registration Event
				if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
					NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
					if (args == null) {
						Log.e(TAG, "Invalid event args");
						return;
					}

					// Local list read from preferences for the transport flip; once flipped and saved
					// it becomes the field setAccountRegisterStatus works on.
					List<Account> accountCollection = EvberenSipClient.getAllAccountPreferences();

					switch (args.getEventType()) {
					case REGISTRATION_NOK:

						Toast.makeText(context, args.getPhrase(), Toast.LENGTH_LONG).show();
						btRegister.clearAnimation();

						// On a transport error, retry once with the other transport (UDP <-> TCP)
						if ((args.getPhrase()).toLowerCase(Locale.getDefault()).contains("transport error.")
								&& !hasRegistrationRetried) {
							for (int i = 0; i < accountCollection.size(); i++) {

								String sipTransport = accountCollection.get(i).getSipTransport();
								if (!sipTransport.isEmpty()) {
									String newTransport = sipTransport.toLowerCase(Locale.getDefault()).equals("udp") ? "TCP"
											: "UDP";
									accountCollection.get(i).setSipTransport(newTransport);
								}
							}
							// The flipped list is saved and also stored in the field, so later
							// status updates use the new transports.
							EvberenSipClient.saveAllAccountPreferences(accountCollection);
							LoginScreenActivity.this.accountCollection = accountCollection;

							// The general account's transport is flipped by the same rule, so the
							// engine restart below reads the new transport.
							GeneralAccount generalAccount = EvberenSipClient
									.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));

							String sipTransport = generalAccount.getSipTransport();
							if (!sipTransport.isEmpty()) {
								String newTransport = sipTransport.toLowerCase(Locale.getDefault()).equals("udp") ? "TCP"
										: "UDP";
								generalAccount.setSipTransport(newTransport);
							}
							EvberenSipClient.saveGeneralAccountPreferences(generalAccount,
									GeneralAccount.getPreferencesTag(1));

							engine.stop();
							engine.start();

							if (!engine.sendMultipleRegister()) {
								btRegister.clearAnimation();
								showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
								enableLoginButton();
							}

							// Set whether or not the new register call succeeded, so a second
							// transport error shows only the toast and frees the button.
							hasRegistrationRetried = true;
						} else {
							// Any other failure, or a second transport error, shows only the toast
							// and frees the button.
							enableLoginButton();
						}

						break;
					case UNREGISTRATION_OK:

						// The account is marked unregistered before the message is picked; the
						// number comes from the event's default identity.
						setAccountRegisterStatus(StringUtils.getNumberFromImpu(args.getDefaultIdentity()), false);
						btRegister.clearAnimation();
						// Codes 903 and 404 get fixed handling; otherwise the message comes from
						// the error reason, with two known reasons mapped to localized strings and
						// any other parsed reason shown as it is.
						if (args.getSipCode() == 903) {
							showAlertMessage(getString(R.string.dialog_terminated), Style.ALERT);
							enableLoginButton();
						} else if (args.getSipCode() == 404) {
							showAlertMessage(args.getPhrase(), Style.ALERT);
							enableLoginButton();

						} else {
							final String reason = args.getErrorReason();
							String message = "";
							if (TextUtils.isEmpty(reason)) {
								message = args.getPhrase();
							} else if (StringUtils.parseSipReasonErrorMessage(reason).equalsIgnoreCase(
									"Wrong Terminal IP")) {
								message = getString(R.string.wrong_terminal_id_error_message);
							} else if (StringUtils.parseSipReasonErrorMessage(reason).equalsIgnoreCase("Wrong MAD")) {
								message = String.format(getString(R.string.internal_error), "TSM");
							} else {
								message = StringUtils.parseSipReasonErrorMessage(reason);
							}
							showAlertMessage(message, Style.ALERT);
							enableLoginButton();
						}
						break;
					case REGISTRATION_OK:
						// Success is acted on only when a network was recorded at login; otherwise
						// the event is ignored and the screen stays open.
						if (currentNetworkInfo != null) {
							setAccountRegisterStatus(StringUtils.getNumberFromImpu(args.getDefaultIdentity()), true);
							// A type name of exactly "WIFI" gets the WiFi notification; any other
							// type gets the mobile one.
							if (currentNetworkInfo.getTypeName().equals("WIFI")) {
								engine.showAppNotif(R.drawable.presence_online,
										getString(R.string.wifi_notification));
							} else {
								engine.showAppNotif(R.drawable.presence_online,
										getString(R.string.mobile_notification));
							}
							// Resets the retry flag, starts presence, returns RESULT_OK to the
							// caller and closes the screen without a transition animation.
							hasRegistrationRetried = false;
							Presence.getInstance();
							LoginScreenActivity.this.setResult(RESULT_OK, getIntent());
							btRegister.clearAnimation();
							finish();
							overridePendingTransition(0, 0);
						}
						break;
					default:
						break;
					}
				}
			}
		};

		// Registration Broadcast receivers
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		// Registered here and unregistered in onDestroy, so events are received for the activity's
		// whole life.
		registerReceiver(sipReceiver, intentFilter);

	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Sets a 32-bit RGBA window format once the window is attached.
		getWindow().setFormat(PixelFormat.RGBA_8888);
	}

	@Override
	public void onBackPressed() {
		// Returns RESULT_CANCELED and finishes without calling super.
		setResult(RESULT_CANCELED, getIntent());
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(sipReceiver);
	}

	private void showAlertMessage(String message, Style style) {

		// Cancels any crouton on screen first, so only the newest message shows, for five seconds.
		Crouton.cancelAllCroutons();
		Crouton.makeText(activity, message, style).setConfiguration(new Configuration.Builder().setDuration(5000).build())
				.show();

	}

	private void enableLoginButton() {
		btRegister.setEnabled(true);
		btRegister.setClickable(true);
	}

	/**
	 * Passes the display names under "incNumbers"; the dialog reports the choice back through
	 * onSipAccountSelectorButtonClick.
	 */
	public void showSipAccountSelectorDialog(Bundle bundle) {
		SipAccountSelectorDialogFragment dialogFragment = new SipAccountSelectorDialogFragment();
		dialogFragment.setArguments(bundle);

		FragmentManager manager = getSupportFragmentManager();
		dialogFragment.show(manager, "");
	}

	@Override
	public void onSipAccountSelectorButtonClick(int whichButton, int whichAccount) {

		// Cancel stops the pulse and frees the button, leaving the engine started and the lists
		// untouched.
		if (whichButton == Dialog.BUTTON_NEGATIVE) {
			btRegister.clearAnimation();
			enableLoginButton();

		} else if (whichButton == Dialog.BUTTON_POSITIVE) {

			// Keep only the selected account
			switch (whichAccount) {
			case 0:
				accountCollection.remove(1);
				sipServiceCollection.remove(1);
				break;
			case 1:
				accountCollection.remove(0);
				sipServiceCollection.remove(0);
				break;
			}
			doSipRegister();
			// The chosen index is stored only after doSipRegister has run.
			EvberenSipClient.SIP_ACCOUNT_SELECTED = whichAccount;
		}

	}

	/**
	 * Copies the TSM tunnel settings of the first account into result; when the tunnel is on, the
	 * tunnel server IP also becomes the realm and registrar of both objects. Always returns true,
	 * so failures show only as alerts.
	 */
	private boolean doSipRegister() {
		result.setTsmTunelEnabled(accountCollection.get(0).isTsmTunelEnabled());
		result.setTsmTunelPort(accountCollection.get(0).getTsmTunelPort());
		result.setTsmTunelIp(accountCollection.get(0).getTsmTunelIp());
		result.setTsmTunelRedundancy(accountCollection.get(0).getTsmTunelRedundancy());
		result.setTsmTunelTransportType(accountCollection.get(0).getTsmTunelTransportType());
		result.setTsmTunelServerIp(accountCollection.get(0).getTsmTunelServerIp());

		if (!accountCollection.get(0).isTsmTunelEnabled()) {
			result.setTsmTunelIp("");
		} else {

			String tsmIp = accountCollection.get(0).getTsmTunelServerIp();
			result.setSipRealm(tsmIp.trim());
			result.setSipRegistrar(tsmIp.trim());

			accountCollection.get(0).setSipRealm(tsmIp.trim());
			accountCollection.get(0).setSipRegistrar(tsmIp.trim());
		}

		// The SIP services from the IDMS request are given to the engine and started before
		// anything is saved or registered.
		engine.setSipServiceCollection(sipServiceCollection);
		engine.startSipServiceCollection();

		// Both the account list and result are saved before registering, so the engine reads the
		// updated realm, registrar and tunnel values.
		EvberenSipClient.saveAllAccountPreferences(accountCollection);
		EvberenSipClient.saveGeneralAccountPreferences(result, GeneralAccount.getPreferencesTag(1));

		// publicIP starts empty, so with the tunnel on a PublicIp lookup always runs before
		// registering.
		String publicIP = "";

		if (!accountCollection.get(0).isTsmTunelEnabled()) {

			result.setTsmTunelIp(publicIP);

			if (!engine.sendMultipleRegister()) {
				btRegister.clearAnimation();
				showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
				enableLoginButton();
			}

		} else {

			if (TextUtils.isEmpty(publicIP)) {

				PublicIp getPublicIp = new PublicIp(new OnFindPublicIpListener() {
					@Override
					public void found(String ip) {

						// A null address aborts with the public IP error; for any other address
						// only the register call follows, and the address itself is not stored
						// here.
						if (ip == null) {
							btRegister.clearAnimation();
							showAlertMessage(getString(R.string.public_ip_error), Style.ALERT);
							enableLoginButton();

						} else {
							if (!engine.sendMultipleRegister()) {
								btRegister.clearAnimation();
								showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
								enableLoginButton();
							}
						}
					}
				});
				getPublicIp.execute();

			} else {
				if (!engine.sendMultipleRegister()) {
					btRegister.clearAnimation();
					showAlertMessage(getString(R.string.noconnection_toast), Style.ALERT);
					enableLoginButton();

				}
			}
		}
		return true;
	}

	/**
	 * Marks the first account whose SIP user name equals the number, then saves all accounts and
	 * refreshes the sliding menu drop-down even when none matched; a null list or empty number
	 * does nothing.
	 */
	private void setAccountRegisterStatus(String number, boolean status) {
		if (accountCollection != null && !TextUtils.isEmpty(number)) {
			for (Account account : accountCollection) {
				if (number.equals(account.getSipUserName())) {
					account.setAccountRegistered(status);
					break;
				}
			}
			EvberenSipClient.saveAllAccountPreferences(accountCollection);
			SlidingMenuFragment.refreshSipAccountDropDown();
		}
	}

	/**
	 * A parse exception returns silently; otherwise a browsable VIEW intent for the URI is
	 * started.
	 */
	public void openURL(String url) {
		Uri link;
		try {
			link = Uri.parse(url);
		} catch (Exception e) {
			return;
		}

		Intent openURL = new Intent();
		openURL.setAction(android.content.Intent.ACTION_VIEW);
		openURL.addCategory(Intent.CATEGORY_BROWSABLE);
		openURL.setData(link);

		startActivity(openURL);
	}
}
