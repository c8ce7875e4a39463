/*
 * Reads a configuration XML stream with a pull parser and copies each recognised element's text
 * into a shared GeneralAccount, into Account objects already present in a caller-supplied list, or
 * into per-account Terminal objects. A single pass walks every parser event. Start tags pick a
 * setter by element name, and section flags plus three counters (current account index, current
 * terminal index, codec rank) carry context from one event to the next. Codec elements also push a
 * rank into the SIP stack as they are met, so the order in which codecs are listed becomes their
 * rank. The text helper leaves the parser on the element's end tag, so the main loop's end-tag
 * check sees that tag in the same iteration.
 */
package si.evberen.sip.client.idms;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.doubango.tinyWRAP.SipStack;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.Terminal;

/**
 * Has only static methods and no fields, so all parsing context lives in local variables of the
 * parsing method.
 */
public class ParseXmlResult {

	/**
	 * Returns the text of the element whose start tag the parser is on, or an empty string when
	 * the next event is not text. For an empty element such as <license/> or <license></license>,
	 * next() lands straight on the end tag and nothing more is consumed. For plain text content,
	 * nextTag() then moves on to the closing tag. Either way the caller continues from the
	 * element's end tag rather than from the following element.
	 */
	private static String readText(XmlPullParser parser) throws IOException,
			XmlPullParserException {
		// The empty default is what callers trim, test with contains or parse when an element
		// carries no text; parseInt on it throws.
		String result = "";
		// next() steps past the start tag, and only a TEXT event counts as content.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			// Moving to the end tag means the caller's next call to next() reaches whatever
			// follows the element. The caller's end-tag branch also sees this tag, but none of its
			// names match a leaf element like license.
			parser.nextTag();
		}
		return result;
	}

	/**
	 * Walks the whole document and fills generalAccount and the accounts in accountCollection.
	 * Returns true once END_DOCUMENT is reached, and false when advancing the parser in the loop
	 * condition fails with XmlPullParserException or IOException. accountCollection must already
	 * hold one Account per <account> element, in document order, because the method only indexes
	 * into it and never adds. An exception while handling one event is swallowed by the inner
	 * catch, so a bad value leaves that field unset and parsing goes on.
	 */
	public static boolean parseMultipleResult(XmlPullParser parser,
			GeneralAccount generalAccount, List<Account> accountCollection) {

		// True between <account> and </account>. It decides whether authentication_username,
		// authentication_password and display_name go to the current Account or to the LDAP
		// settings. Because it is tested first, it wins if both sections are open.
		boolean isAccount = false;
		// True inside <ldap>, but consulted only by the three shared-name branches. Other LDAP
		// fields such as name, server and base_dn are matched by element name alone, wherever they
		// appear.
		boolean isLdap = false;
		// Lets a <number> element be read as the call-center number. It is tested before
		// isTestCall, so a number inside both sections goes to the call center.
		boolean isCallCenterCall = false;

		// Lets a <number> element be read as the test call number. When neither flag is set, a
		// <number> start tag matches no branch and is ignored.
		boolean isTestCall = false;

		// Index of the current account in accountCollection. It starts at -1 and is bumped on each
		// <account> start, so the first account is index 0. Before any account, get(-1) throws and
		// the inner catch drops the element. For realm, registrar and the like, the GeneralAccount
		// setter has already run by then.
		int account_num = -1;
		// Index of the current terminal in terminalCollection. It is reset to -1 when an account
		// closes, so each account's first terminal is index 0.
		int terminal_num = -1;

		// Rank handed to the SIP stack for the next recognised codec. It is reset per account and
		// shared by audio and video codecs, so PCMA, OPUS and then VP8 get ranks 0, 1 and 2.
		int codecPriority = 0;

		// Terminals gathered for the account being parsed; handed to that account at </account>.
		List<Terminal> terminalCollection = new ArrayList<Terminal>();

		// This outer try only sees exceptions from parser.next() in the loop condition; anything
		// thrown in the loop body is caught by the inner handler.
		try {

			// Each iteration handles one event. When a branch calls readText, the next call to
			// next() continues from the end tag that readText stopped on.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				try {
					// Start tags carry the configuration values
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (parser.getName().equals("account")) {

							// Moves to the next slot in accountCollection; the Account object at
							// that index must already exist.
							account_num++;
							// Restarting at 0 gives each account's first listed codec the top rank
							// again. The rank is set through a class-level SipStack call, not on
							// the Account.
							codecPriority = 0;
							Log.i("TIR", "account start");
							// Opens the account section that routes the shared-name branches below
							// to this account.
							isAccount = true;

						}

						else if (parser.getName().equals("ldap")) {
							Log.i("TIR", "ldap start");
							// Opens the LDAP section, which only affects authentication_username,
							// authentication_password and display_name.
							isLdap = true;
						}

						else if (parser.getName().equals("call_center_call")) {
							Log.i("TIR", "call_center_call start");
							isCallCenterCall = true;
						}

						else if (parser.getName().equals("test_call")) {
							Log.i("TIR", "test_call start");
							isTestCall = true;
						}

						else if (parser.getName().equals("license")) {
							// The trimmed value is stored, while the log shows the raw text with
							// any surrounding whitespace.
							String license = ParseXmlResult.readText(parser);
							generalAccount.setLicense(license.trim());
							Log.i("TIR", "license: " + license);

						}

						else if (parser.getName().equals("hd_video_enabled")) {
							String hd_mode_enabled = ParseXmlResult.readText(
									parser);
							// contains("true") is a case-sensitive substring test: "true" or "
							// true " enables HD, while "TRUE" or "1" disables it. This differs
							// from the Boolean.parseBoolean used for wp_access_enabled.
							if (hd_mode_enabled.contains("true")) {
								generalAccount.setHdModeEnabled(true);
							} else {
								generalAccount.setHdModeEnabled(false);
							}
							Log.i("TIR", "hd_video_enabled: "
									+ hd_mode_enabled);

						}

						else if (parser.getName().equals("advertisement_url")) {
							String advertisement_url = ParseXmlResult
									.readText(parser);
							generalAccount
									.setAdvertisementUrl(advertisement_url.trim());
							Log.i("TIR", "advertisement_url: "
									+ advertisement_url);

						}

						else if (parser.getName().equals("favorites_limit")) {
							// A non-numeric value makes parseInt throw. The inner catch then skips
							// the element, and the limit keeps whatever value it had before.
							String favorites_limit = ParseXmlResult.readText(
									parser);
							// The text is trimmed, so surrounding whitespace still gives the limit.
							generalAccount.setFavoritesLimit(Integer
									.parseInt(favorites_limit.trim()));
							Log.i("TIR", "favorites_limit: " + favorites_limit);

						}

						else if (parser.getName().equals("wp_access_enabled")) {
							String wp_access_enabled = ParseXmlResult.readText(
									parser);
							// parseBoolean ignores case but needs the whole trimmed text to equal
							// "true": " True " gives true, while "yes" or an empty element gives
							// false.
							generalAccount.setWpAccessEnabled(Boolean
									.parseBoolean(wp_access_enabled.trim()));
							Log.i("TIR", "wp_access_enabled: "
									+ wp_access_enabled);
						}

						else if (parser.getName().equals("auth_wp_url")) {
							String auth_wp_url = ParseXmlResult
									.readText(parser);
							generalAccount.setWpAuthUrl(auth_wp_url.trim());
							Log.i("TIR", "auth_wp_url: " + auth_wp_url);
						}

						else if (parser.getName().equals("login_wp_url")) {
							String login_wp_url = ParseXmlResult.readText(
									parser);
							generalAccount.setWpLoginUrl(login_wp_url.trim());
							Log.i("TIR", "login_wp_url: " + login_wp_url);
						}

						else if (parser.getName().equals("username")) {
							String username = ParseXmlResult.readText(parser);
							// There is no isAccount test here, so the value goes to whichever
							// account account_num points at, even after that account's end tag.
							accountCollection.get(account_num).setUserName(
									username.trim());
							Log.i("TIR", "username: " + username);
						}

						else if (parser.getName().equals(
								"authentication_username")) {
							String authentication_username = ParseXmlResult
									.readText(parser);
							// With neither section open, the value is read, logged and not stored
							// anywhere.
							if (isAccount) {
								accountCollection.get(account_num).setSipUserName(
										authentication_username.trim());
							} else if (isLdap) {
								generalAccount
										.setLdapUserName(authentication_username.trim());
							}
							Log.i("TIR", "authentication_username: "
									+ authentication_username);
						}

						else if (parser.getName().equals(
								"authentication_password")) {
							// Trimmed once at read time, and unlike most fields it is not logged.
							String authentication_password = ParseXmlResult
									.readText(parser).trim();
							if (isAccount) {
								accountCollection.get(account_num).setSipPassword(
										authentication_password);
							} else if (isLdap) {
								generalAccount
										.setLdapPassword(authentication_password);
							}
						}

						else if (parser.getName().equals("display_name")) {
							String display_name = ParseXmlResult.readText(
									parser);
							// Inside an account this is the SIP display name. Inside ldap it is
							// stored through the LDAP field setter, alongside the first_name, mail
							// and other LDAP mappings further down.
							if (isAccount) {
								accountCollection.get(account_num).setDisplayName(display_name.trim());
							} else if (isLdap) {
								generalAccount
										.setLdapDisplayNameField(display_name.trim());
								Log.i("TIR", "ldap display_name: "
										+ display_name);
							}
							Log.i("TIR", "display_name: " + display_name);
						}

						else if (parser.getName().equals("realm")) {
							String sip_realm = ParseXmlResult.readText(parser);
							// Realm, registrar, registrar_port, transport and registration_timeout
							// are written both to the shared GeneralAccount and to the current
							// account. With several accounts, the shared copy ends up with the
							// value from the last account read.
							generalAccount.setSipRealm(sip_realm.trim());
							accountCollection.get(account_num).setSipRealm(sip_realm.trim());
							Log.i("TIR", "realm: " + sip_realm);

						}

						else if (parser.getName().equals("registrar")) {
							String registrar = ParseXmlResult.readText(parser);
							generalAccount.setSipRegistrar(registrar.trim());
							accountCollection.get(account_num).setSipRegistrar(registrar.trim());
							Log.i("TIR", "registrar: " + registrar);

						}

						else if (parser.getName().equals("registrar_port")) {
							String registrar_port = ParseXmlResult.readText(
									parser);
							// The trimmed text is parsed once per target. If it is not a number,
							// the first parse throws and neither object is updated.
							generalAccount.setSipRegistrarPort(Integer
									.parseInt(registrar_port.trim()));
							accountCollection.get(account_num).setSipRegistrarPort(Integer
									.parseInt(registrar_port.trim()));
							Log.i("TIR", "registrar_port: " + registrar_port);
						}

						else if (parser.getName().equals("transport")) {
							String transport = ParseXmlResult.readText(parser);
							generalAccount.setSipTransport(transport.trim());
							accountCollection.get(account_num).setSipTransport(transport.trim());
							Log.i("TIR", "transport: " + transport);
						}

						else if (parser.getName().equals("use_early_ims")) {
							String use_early_ims = ParseXmlResult.readText(
									parser);
							// Uses the same case-sensitive contains rule as hd_video_enabled; the
							// STUN, TURN, ICE, SMS, RCS and PBX flags below follow it too.
							if (use_early_ims.contains("true")) {
								accountCollection.get(account_num).setUseEarlyIms(true);
							} else {
								accountCollection.get(account_num).setUseEarlyIms(false);
							}
							Log.i("TIR", "use_early_ims: " + use_early_ims);
						}

						else if (parser.getName().equals(
								"registration_timeout")) {
							String registration_timeout = ParseXmlResult
									.readText(parser);
							generalAccount.setSipRegistrationTimeout(Integer
									.parseInt(registration_timeout.trim()));
							accountCollection.get(account_num)
									.setSipRegistrationTimeout(
											Integer.parseInt(registration_timeout.trim()));
							Log.i("TIR", "registration_timeout: "
									+ registration_timeout);
						}

						else if (parser.getName().equals("use_stun_for_sip")) {
							String use_stun_for_sip = ParseXmlResult.readText(
									parser);
							if (use_stun_for_sip.contains("true")) {
								accountCollection.get(account_num).setUseStunForSip(true);
							} else {
								accountCollection.get(account_num).setUseStunForSip(
										false);
							}
							Log.i("TIR", "use_stun_for_sip: "
									+ use_stun_for_sip);
						}

						else if (parser.getName().equals("use_stun_for_ice")) {
							String use_stun_for_ice = ParseXmlResult.readText(
									parser);
							if (use_stun_for_ice.contains("true")) {
								accountCollection.get(account_num).setUseStunForIce(true);
							} else {
								accountCollection.get(account_num).setUseStunForIce(
										false);
							}
							Log.i("TIR", "use_stun_for_ice: "
									+ use_stun_for_ice);
						}

						else if (parser.getName().equals("use_turn_for_ice")) {
							String use_turn_for_ice = ParseXmlResult.readText(
									parser);
							if (use_turn_for_ice.contains("true")) {
								accountCollection.get(account_num).setUseTurnForIce(true);
							} else {
								accountCollection.get(account_num).setUseTurnForIce(
										false);
							}
							Log.i("TIR", "use_turn_for_ice: "
									+ use_turn_for_ice);
						}

						else if (parser.getName().equals("use_ice")) {
							String use_ice = ParseXmlResult.readText(parser);
							if (use_ice.contains("true")) {
								accountCollection.get(account_num).setUseIce(true);
							} else {
								accountCollection.get(account_num)
										.setUseIce(false);
							}
							Log.i("TIR", "use_ice: " + use_ice);
						}

						else if (parser.getName().equals("stun_server")) {
							String stun_server = ParseXmlResult.readText(
									parser);
							// The STUN server, port and credentials go only to the current
							// account, not to GeneralAccount.
							accountCollection.get(account_num).setStunServer(stun_server.trim());
							Log.i("TIR", "stun_server: " + stun_server);
						}

						else if (parser.getName().equals("stun_port")) {
							String stun_port = ParseXmlResult.readText(parser);
							accountCollection.get(account_num).setStunServerPort(
									Integer.parseInt(stun_port.trim()));
							Log.i("TIR", "stun_port: " + stun_port);
						}

						else if (parser.getName().equals("stun_username")) {
							String stun_username = ParseXmlResult.readText(
									parser);
							accountCollection.get(account_num).setStunUserName(
									stun_username.trim());
							Log.i("TIR", "stun_username: " + stun_username);
						}

						else if (parser.getName().equals("stun_password")) {
							String stun_password = ParseXmlResult.readText(
									parser);
							accountCollection.get(account_num).setStunPassword(stun_password.trim());
							// Only the fact that a password was set is logged, not its value.
							Log.i("TIR", "stun_password set");
						}

						else if (parser.getName().equals("sms_enabled")) {
							String sms_enabled = ParseXmlResult
									.readText(parser);
							if (sms_enabled.contains("true")) {
								accountCollection.get(account_num).setSmsEnabled(true);
							} else {
								accountCollection.get(account_num).setSmsEnabled(false);
							}
							Log.i("TIR", "sms_enabled: " + sms_enabled);
						}

						else if (parser.getName().equals("rcs_enabled")) {
							String rcs_enabled = ParseXmlResult
									.readText(parser);
							if (rcs_enabled.contains("true")) {
								accountCollection.get(account_num).setRcsEnabled(true);
							} else {
								accountCollection.get(account_num).setRcsEnabled(false);
							}
							Log.i("TIR", "rcs_enabled: " + rcs_enabled);
						}

						else if (parser.getName().equals("itterminalid")) {
							String it_terminal_id = ParseXmlResult.readText(
									parser);
							accountCollection.get(account_num).setItTerminalId(
									it_terminal_id.trim());
							Log.i("TIR", "itterminalid: " + it_terminal_id);
						}

						else if (parser.getName().equals(
								"pbx_feature_codes_enabled")) {
							String pbx_enabled = ParseXmlResult.readText(parser);
							if (pbx_enabled.contains("true")) {
								accountCollection.get(account_num).setPbxEnabled(true);
							} else {
								accountCollection.get(account_num).setPbxEnabled(false);
							}
							Log.i("TIR", "pbx_feature_codes_enabled: "
									+ pbx_enabled);
						}

						else if (parser.getName().equals("terminal")) {
							// The Terminal is created on the start tag so that the id, label and
							// dn branches below can fill it through terminal_num.
							terminalCollection.add(new Terminal());
							terminal_num++;
							Log.i("TIR", "terminal start");
						}

						else if (parser.getName().equals("id")) {
							// id, label and dn all index terminalCollection with terminal_num.
							// Before the first <terminal> of an account the index is -1, get
							// throws, and the element is skipped. The index is not reset at
							// </terminal>, so such an element between two terminals goes to the
							// previous one.
							String id = ParseXmlResult.readText(parser).trim();
							terminalCollection.get(terminal_num).setTerminalId(
									id.trim());
							Log.i("TIR", "terminal id");
						}

						else if (parser.getName().equals("label")) {
							String label = ParseXmlResult.readText(parser)
									.trim();
							terminalCollection.get(terminal_num)
									.setTerminalLabel(label.trim());
							Log.i("TIR", "terminal label");
						}

						else if (parser.getName().equals("dn")) {
							String dn = ParseXmlResult.readText(parser).trim();
							
							terminalCollection.get(terminal_num).setTerminalDn(
									dn.trim());
							Log.i("TIR", "terminal dn");
						}

						else if (parser.getName().equals("pickup")) {
							String pickup = ParseXmlResult.readText(parser);
							// Stored as trimmed text, with no check on its format.
							accountCollection.get(account_num).setUiccPickup(pickup.trim());
							Log.i("TIR", "uicc_identifier_pickup: "
									+ pickup);
						}

						else if (parser.getName().equals("transfer")) {
							String transfer = ParseXmlResult.readText(parser);
							accountCollection.get(account_num)
									.setUiccTransfer(transfer.trim());
							Log.i("TIR", "uicc_identifier_transfer: "
									+ transfer);
						}

						else if (parser.getName().equals("account_type")) {
							String acc_type = ParseXmlResult.readText(parser);
							accountCollection.get(account_num)
									.setAccountType(acc_type.trim());
							Log.i("TIR", "account_type: " + acc_type);
						}

						else if (parser.getName().equals("audio_codec")) {
							// Each recognised name enables that codec on the current account and
							// gives it the next rank. An unrecognised name matches no branch and
							// leaves codecPriority unchanged, so ranks stay contiguous.
							String audio_codec = ParseXmlResult.readText(parser)
									.trim();

							// AUDIO CODECS
							if (audio_codec.equals("PCMA")) {
								accountCollection.get(account_num).setPCMAEnabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_pcma,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("PCMU")) {
								accountCollection.get(account_num).setPCMUEnabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_pcmu,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("GSM")) {
								accountCollection.get(account_num).setGSMEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_gsm,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("OPUS")) {
								accountCollection.get(account_num).setOPUSEnabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_opus,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("G722")) {
								accountCollection.get(account_num).setG722Enabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_g722,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("G729A")) {
								// G729A and G729AB use the same setter and codec id, so listing
								// both calls setCodecPriority twice for that id and uses up two
								// ranks.
								accountCollection.get(account_num)
										.setG729ABEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_g729ab,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("G729AB")) {
								accountCollection.get(account_num)
										.setG729ABEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_g729ab,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("AMR_NB_OA")) {
								accountCollection.get(account_num)
										.setAMRNBOAEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_amr_nb_oa,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("AMR_NB_BE")) {
								accountCollection.get(account_num)
										.setAMRNBBEEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_amr_nb_be,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("SPEEX_NB")) {
								accountCollection.get(account_num)
										.setSPEEXNBEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_speex_nb,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("SPEEX_WB")) {
								accountCollection.get(account_num)
										.setSPEEXWBEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_speex_wb,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("SPEEX_UWB")) {
								accountCollection.get(account_num)
										.setSPEEXUWBEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_speex_uwb,
												codecPriority);
								codecPriority++;
							} else if (audio_codec.equals("ILBC")) {
								accountCollection.get(account_num)
										.setILBCEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_ilbc,
												codecPriority);
								codecPriority++;
							}
						}

						else if (parser.getName().equals("video_codec")) {
							// Video codecs continue the audio numbering: after two audio codecs,
							// H264BP gets rank 2.
							String video_codec = ParseXmlResult.readText(parser)
									.trim();

							// VIDEO CODECS
							if (video_codec.equals("H264BP")) {
								accountCollection.get(account_num).setH264BPEnabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_h264_bp,
												codecPriority);
								codecPriority++;
							} else if (video_codec.equals("H264MP")) {
								accountCollection.get(account_num).setH264MPEnabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_h264_mp,
												codecPriority);
								codecPriority++;
							} else if (video_codec.equals("H263P")) {
								accountCollection.get(account_num).setH263PEnabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_h263p,
												codecPriority);
								codecPriority++;
							} else if (video_codec.equals("H263")) {
								accountCollection.get(account_num).setH263Enabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_h263,
												codecPriority);
								codecPriority++;
							} else if (video_codec.equals("VP8")) {
								accountCollection.get(account_num).setVP8Enabled(
										true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_vp8,
												codecPriority);
								codecPriority++;
							} else if (video_codec.equals("MP4VES")) {
								accountCollection.get(account_num)
										.setMP4VESEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_mp4ves_es,
												codecPriority);
								codecPriority++;
							} else if (video_codec.equals("THEORA")) {
								accountCollection.get(account_num)
										.setTHEORAEnabled(true);
								SipStack
										.setCodecPriority(
												tdav_codec_id_t.tdav_codec_id_theora,
												codecPriority);
								codecPriority++;
							}
						}

						else if (parser.getName().equals("video_codecs_enabled")) {
							String enabled = ParseXmlResult.readText(parser)
									.trim();
							// Uses parseBoolean on already-trimmed text, so only a
							// case-insensitive "true" enables it.
							accountCollection.get(account_num)
									.setVideoCodecsEnabled(
											Boolean.parseBoolean(enabled));

						}

						else if (parser.getName().equals("name")) {
							// Matched without checking isLdap, so a <name> element in any section
							// sets the LDAP name.
							String ldap_name = ParseXmlResult.readText(parser);
							generalAccount.setLdapName(ldap_name.trim());
							Log.i("TIR", "ldap name: " + ldap_name);
						}

						else if (parser.getName().equals("server")) {
							String server = ParseXmlResult.readText(parser);
							// "host:636" gives server "host" and port 636. Without a colon only
							// the server is set, and the port keeps its earlier value. Only
							// parts[0] and parts[1] are read.
							if (server.contains(":")) {
								// The whole value is trimmed before splitting, so outer spaces do
								// not reach the port. Spaces next to the colon would still make
								// parseInt throw after setLdapServer has already run.
								String[] parts = server.trim().split(":");
								generalAccount.setLdapServer(parts[0]);
								generalAccount.setLdapPort(Integer
										.parseInt(parts[1]));
							} else {
								generalAccount.setLdapServer(server.trim());
							}
							Log.i("TIR", "ldap server: " + server);
						}

						else if (parser.getName().equals("use_secure_connection")) {
							String use_secure_connection = ParseXmlResult.readText(
									parser);
							if (use_secure_connection.contains("true")) {
								generalAccount.setLdapSecure(true);
							} else {
								generalAccount.setLdapSecure(false);
							}
							Log.i("TIR", "ldap use_secure_connection: "
									+ use_secure_connection);
						}

						else if (parser.getName().equals("authentication_method")) {
							String authentication_method = ParseXmlResult.readText(
									parser);
							generalAccount
									.setLdapAuthenticationMethod(authentication_method.trim());
							Log.i("TIR", "ldap authentication_method: "
									+ authentication_method);
						}

						else if (parser.getName().equals("base_dn")) {
							String base_dn = ParseXmlResult.readText(parser);
							generalAccount.setLdapBaseDn(base_dn.trim());
							Log.i("TIR", "ldap base_dn: " + base_dn);
						}

						else if (parser.getName().equals("max_hits")) {
							String max_hits = ParseXmlResult.readText(parser);
							// Non-numeric text throws here and leaves the previous maximum in
							// place.
							generalAccount.setLdapMaxHits(Integer
									.parseInt(max_hits.trim()));
							Log.i("TIR", "ldap max_hits: " + max_hits);
						}

						else if (parser.getName().equals("first_name")) {
							String first_name = ParseXmlResult.readText(parser);
							// These LDAP mappings store names of directory attributes, one setter
							// per element, and apply regardless of the open section.
							generalAccount.setLdapFirstNameField(first_name.trim());
							Log.i("TIR", "ldap first_name: " + first_name);
						}

						else if (parser.getName().equals("last_name")) {
							String last_name = ParseXmlResult.readText(parser);
							generalAccount.setLdapLastNameField(last_name.trim());
							Log.i("TIR", "ldap last_name: " + last_name);
						}

						else if (parser.getName().equals("middle_name")) {
							String middle_name = ParseXmlResult.readText(parser);
							generalAccount.setLdapMiddleNameField(middle_name.trim());
							Log.i("TIR", "ldap middle_name: " + middle_name);
						}

						else if (parser.getName().equals("department")) {
							String department = ParseXmlResult.readText(parser);
							generalAccount.setLdapDepartmentField(department.trim());
							Log.i("TIR", "ldap department: " + department);
						}

						else if (parser.getName().equals("telephone_number")) {
							String telephone_number = ParseXmlResult.readText(
									parser);
							generalAccount
									.setLdapPhoneNumberField(telephone_number.trim());
							Log.i("TIR", "ldap telephone_number: "
									+ telephone_number);
						}

						else if (parser.getName().equals("short_number")) {
							String short_number = ParseXmlResult.readText(parser);
							generalAccount.setLdapShortNumberField(short_number.trim());
							Log.i("TIR", "ldap short_number: " + short_number);
						}

						else if (parser.getName().equals("mobile")) {
							String mobile = ParseXmlResult.readText(parser);
							generalAccount
									.setLdapMobileNumberField(mobile.trim());
							Log.i("TIR", "ldap mobile: " + mobile);
						}

						else if (parser.getName().equals("short_mobile")) {
							String short_mobile = ParseXmlResult.readText(parser);
							generalAccount
									.setLdapShortMobileNumberField(short_mobile.trim());
							Log.i("TIR", "ldap short_mobile: " + short_mobile);
						}

						else if (parser.getName().equals("mail")) {
							String mail = ParseXmlResult.readText(parser);
							generalAccount.setLdapMailField(mail.trim());
							Log.i("TIR", "ldap mail: " + mail);
						}

						else if (parser.getName().equals("title")) {
							String title = ParseXmlResult.readText(parser);
							generalAccount.setLdapTitleField(title.trim());
							Log.i("TIR", "ldap title: " + title);
						}

						else if (parser.getName().equals("unique_id")) {
							String unique_id = ParseXmlResult.readText(parser);
							generalAccount.setLdapUniqueIdField(unique_id.trim());
							Log.i("TIR", "ldap unique_id: " + unique_id);
						}

						else if (parser.getName().equals("presence_id")) {
							String presence_id = ParseXmlResult
									.readText(parser);
							generalAccount.setLdapPresenceIdField(presence_id.trim());
							Log.i("TIR", "ldap presence_id: " + presence_id);
						}

						else if (parser.getName().equals("avatar")) {
							String avatar = ParseXmlResult.readText(parser);
							generalAccount.setLdapPhotoField(avatar.trim());
							Log.i("TIR", "ldap avatar: " + avatar);
						}

						else if (parser.getName().equals("avatar_url")) {
							String avatar_url = ParseXmlResult.readText(parser);
							generalAccount.setAvatarUrl(avatar_url.trim());
							Log.i("TIR", "avatar_url: " + avatar_url);
						}

						else if (parser.getName().equals("version")) {
							String version = ParseXmlResult.readText(parser);
							// version, type and url are generic names and are matched anywhere in
							// the document, not only inside an upgrade section.
							generalAccount.setAppVersion(version.trim());
							Log.i("TIR", "upgrade version: " + version);
						}

						else if (parser.getName().equals("type")) {
							String type = ParseXmlResult.readText(parser);
							// Any text containing "mandatory" marks the upgrade as mandatory;
							// anything else, including an empty element, marks it optional.
							if (type.contains("mandatory")) {
								generalAccount.setAppUpgradeMandatory(true);
							} else {
								generalAccount.setAppUpgradeMandatory(false);
							}
							Log.i("TIR", "upgrade type: " + type);
						}

						else if (parser.getName().equals("url")) {
							String url = ParseXmlResult.readText(parser);
							generalAccount.setAppUpgradeUrl(url.trim());
							Log.i("TIR", "upgrade url: " + url);
						}

						else if (parser.getName().equals("tsm_enabled")) {
							String tsm_enabled = ParseXmlResult.readText(parser);
							accountCollection.get(account_num)
									.setTsmTunelEnabled(
											Boolean.parseBoolean(tsm_enabled.trim()));
							Log.i("TIR", "tsm enabled: " + tsm_enabled);
						}

						else if (parser.getName().equals("port")) {
							// Matched by the bare name "port" in any section and always written to
							// the current account's tunnel port, so a <port> before the first
							// account is dropped.
							String tsm_port = ParseXmlResult.readText(parser);
							accountCollection.get(account_num).setTsmTunelPort(
									Integer.parseInt(tsm_port.trim()));
							Log.i("TIR", "tsm port: " + tsm_port);
						}

						else if (parser.getName().equals("tunel_ip")) {
							String tsm_tunel_ip = ParseXmlResult.readText(parser);
							accountCollection.get(account_num).setTsmTunelIp(
									tsm_tunel_ip.trim());
							Log.i("TIR", "tsm ip: " + tsm_tunel_ip);
						}

						else if (parser.getName().equals("redundancy_level")) {
							String tsm_redundancy_level = ParseXmlResult
									.readText(parser);
							// The redundancy level must be an integer; otherwise parseInt throws
							// and the element is skipped.
							accountCollection.get(account_num)
									.setTsmTunelRedundancy(
											Integer.parseInt(tsm_redundancy_level.trim()));
							Log.i("TIR", "tsm redundancy: "
									+ tsm_redundancy_level);
						}

						else if (parser.getName().equals("transport_type")) {
							String tsm_transport_type = ParseXmlResult.readText(
									parser);
							accountCollection.get(account_num)
									.setTsmTunelTransportType(tsm_transport_type.trim());
							Log.i("TIR", "tsm transport type: "
									+ tsm_transport_type);
						}

						else if (parser.getName().equals("sip_server_ip")) {
							String sip_server_ip = ParseXmlResult.readText(
									parser);
							accountCollection.get(account_num)
									.setTsmTunelServerIp(sip_server_ip.trim());
							Log.i("TIR", "tsm tunel server ip: "
									+ sip_server_ip);
						}

						else if (parser.getName().equals("public_ip_service_url")) {
							String public_ip_service_url = ParseXmlResult
									.readText(parser);
							generalAccount
									.setPublicIpServiceUrl(public_ip_service_url.trim());
							Log.i("TIR", "tsm public ip service url: "
									+ public_ip_service_url);
						}

						else if (parser.getName().equals("number")
								&& isCallCenterCall) {
							String call_center_call_number = ParseXmlResult
									.readText(parser);
							generalAccount
									.setCallCenterCallNumber(call_center_call_number.trim());
							Log.i("TIR", "call_center_call_number: "
									+ call_center_call_number);
						}

						else if (parser.getName().equals("balance_ussd")) {
							String balance_number = ParseXmlResult.readText(
									parser);
							generalAccount.setBalanceNumber(balance_number.trim());
							Log.i("TIR", "balance_ussd: " + balance_number);
						}

						else if (parser.getName().equals(
								"remaining_minutes_ussd")) {
							String remaining_minutes_number = ParseXmlResult
									.readText(parser);
							generalAccount
									.setRemainingMinutesNumber(remaining_minutes_number.trim());
							Log.i("TIR", "remaining_minutes_ussd: "
									+ remaining_minutes_number);
						}

						else if (parser
								.getName().equals("recharge_button_url")) {
							String recharge_button_url = ParseXmlResult.readText(
									parser);
							generalAccount
									.setRechargeButtonUrl(recharge_button_url.trim());
							Log.i("TIR", "recharge_button_url: "
									+ recharge_button_url);
						}

						else if (parser.getName().equals("test_call_enabled")) {
							String test_call_enabled = ParseXmlResult.readText(
									parser).trim();
							// parseBoolean on the trimmed text: "TRUE" enables it, while "1" or an
							// empty element disables it.
							generalAccount.setTestCallEnabled(Boolean.parseBoolean(test_call_enabled));

						}

						else if (parser.getName().equals("number") && isTestCall) {
							String test_call_number = ParseXmlResult.readText(
									parser).trim();
							generalAccount.setTestCallNumber(test_call_number);

						}

					}

					// End tags close the account, ldap, call center and test call sections
					if (parser.getEventType() == XmlPullParser.END_TAG) {
						if (parser.getName().equals("account")) {
							// Closing the account stops routing shared names to SIP credentials.
							// account_num is kept, so account-level fields that appear after
							// </account> still land on this account.
							isAccount = false;
							accountCollection.get(account_num).setTerminals(
									terminalCollection);
							terminalCollection.clear();
							// Resetting lets the next account's first <terminal> land at index 0
							// of the emptied list.
							terminal_num = -1;
						}

						else if (parser.getName().equals("ldap")) {
							isLdap = false;
							Log.i("TIR", "ldap stop");
						}

						else if (parser.getName().equals("call_center_call")) {
							// Closing the section makes later <number> elements fall through
							// unless the test call section is open.
							isCallCenterCall = false;
							Log.i("TIR", "call_center_call stop");
						}

						else if (parser.getName().equals("test_call")) {
							isTestCall = false;
							Log.i("TIR", "test_call stop");
						}

					}

				} catch (Exception e) {
					// An element that fails to parse is skipped
				}

			}

		} catch (XmlPullParserException e) {
			// A failure while advancing the parser ends the whole parse with false. Values already
			// set on generalAccount and the accounts stay in place.
			Log.e("ThreadedHttpRequest", e.getMessage());

			return false;

		} catch (IOException e) {
			Log.e("Exception", e.getMessage());
			return false;
		}
		// Reached only after END_DOCUMENT. The result is true even if individual elements were
		// skipped by the inner catch.
		return true;
	}
}
