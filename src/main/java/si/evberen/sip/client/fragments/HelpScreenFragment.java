/*
 * Shows a help list whose rows open web pages, show the About dialog or place a voice call,
 * depending on which row is tapped. The constructor fills one list of enum entries, and the
 * adapter uses that same list to draw the rows. The click handler indexes that list by row
 * position to choose the action. Calls go through the shared Engine, and a CallScreenActivity is
 * opened only when a session comes back. The options menu is replaced with the phone-screen menu,
 * whose exit item logs out and closes the host activity.
 */
package si.evberen.sip.client.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.doubango.ngn.sip.NgnAVSession;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.CallScreenActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.dialogs.AboutDialog;

public class HelpScreenFragment extends ListFragment {
	private ItemAdapter itemAdapter;
	private OnHelpFragmentInteractionListener listener;
	/**
	 * The adapter and the click handler both read this one list, so a row position always names
	 * the same entry in both.
	 */
	private List<HelpItems> listViewItems = new ArrayList<>();
	private final Engine engine;

	/**
	 * The list is built once, here, from the preferences as they are at construction time. Each
	 * URL check tests a non-empty literal, so it passes, and About is always appended last.
	 * CallCentre needs a call-centre number; TestCall needs both a number and the enabled flag.
	 * For example, with no call-centre number and test calls disabled, the list is Support, Faq,
	 * Guide, Eula, Marketing, About: six rows.
	 */
	public HelpScreenFragment() {
		engine = Engine.getInstance();

		if (!TextUtils.isEmpty("http://www.provider.example/reference/helpdesk")) {
			listViewItems.add(HelpItems.Support);
		}

		if (!TextUtils.isEmpty("http://www.provider.example/media/library/sip_w10_hmarna_ats.pdf")) {
			listViewItems.add(HelpItems.Faq);
		}

		if (!TextUtils.isEmpty("http://www.provider.example/media/library/sip_w10_hmarna_ats.pdf")) {
			listViewItems.add(HelpItems.Guide);
		}

		if (!TextUtils.isEmpty("http://www.vendor.example/en/phone-x10-series#eula")) {
			listViewItems.add(HelpItems.Eula);
		}

		if (!TextUtils.isEmpty("http://my.cloud-pbx.provider.example/Marketing")) {
			listViewItems.add(HelpItems.Marketing);
		}

		if (!TextUtils.isEmpty(EvberenSipClient.getGeneralAccountPreferences().getCallCenterCallNumber())) {
			listViewItems.add(HelpItems.CallCentre);
		}

		if (!TextUtils.isEmpty(EvberenSipClient.getGeneralAccountPreferences().getTestCallNumber())
				&& EvberenSipClient.getGeneralAccountPreferences().isTestCallEnabled()) {
			listViewItems.add(HelpItems.TestCall);
		}

		listViewItems.add(HelpItems.About);
	}

	public static HelpScreenFragment newInstance() {
		HelpScreenFragment fragment = new HelpScreenFragment();
		// Without this flag the framework does not call onPrepareOptionsMenu for this fragment.
		fragment.setHasOptionsMenu(true);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_help_screen, container, false);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter is created here because it needs the activity as its context. It wraps
		// listViewItems itself rather than a copy.
		itemAdapter = new ItemAdapter(getActivity(), listViewItems);
		setListAdapter(itemAdapter);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();

		// remove progress bar indicator
		getActivity().setProgressBarIndeterminateVisibility(false);

		getActivity().setTitle(getString(R.string.help));
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first drops any items the activity added, so only the phone-screen menu shows.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_phone_screen, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;

		switch (item.getItemId()) {
			case R.id.exit:
				((MainActivity)getActivity()).onLogout();
				getActivity().finish();
				consumed = true;
				break;
			default:
				consumed = super.onOptionsItemSelected(item);
				break;
		}
		return consumed;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The position comes from the adapter built on this same list, so get(position) stays in
		// range.
		HelpItems item = listViewItems.get(position);

		if (item == HelpItems.About) {
			AboutDialog.show(getActivity());
		}
		else if (item == HelpItems.Faq) {
			// For a locale other than "en", "/" plus the code is appended; for example, "sl" gives
			// the base link followed by "/sl".
			StringBuilder sb = new StringBuilder("http://www.provider.example/media/library/sip_w10_hmarna_ats.pdf");
			String locale = EvberenSipClient.getGeneralAccountPreferences().getLocaleCode();
			if (!locale.equals("en")) {
				sb.append("/").append(locale);
			}
			openURL(sb.toString());
		}
		else if (item == HelpItems.Guide) {
			openURL("http://www.provider.example/media/library/sip_w10_hmarna_ats.pdf");
		}
		else if (item == HelpItems.Support) {
			openURL("http://www.provider.example/reference/helpdesk");
		}
		else if (item == HelpItems.Eula) {
			openURL("http://www.vendor.example/en/phone-x10-series#eula");
		}
		else if (item == HelpItems.Marketing) {
			openURL("http://my.cloud-pbx.provider.example/Marketing");
		}
		else if (item == HelpItems.CallCentre) {
			makeCall(EvberenSipClient.getGeneralAccountPreferences().getCallCenterCallNumber());
		}
		else if (item == HelpItems.TestCall) {
			makeCall(EvberenSipClient.getGeneralAccountPreferences().getTestCallNumber());
		}
	}

	/**
	 * The BROWSABLE category limits the handlers to ones that can open web links.
	 */
	private void openURL(String URL) {
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.addCategory(Intent.CATEGORY_BROWSABLE);
		intent.setData(Uri.parse(URL));
		startActivity(intent);
	}

	private void makeCall(String number) {
		// An empty or null number does nothing. A null session from the engine leaves the user on
		// this screen with no call screen.
		if (!TextUtils.isEmpty(number)) {
			NgnAVSession session = Engine.getInstance().makeVoiceCall(number,
					EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount());
			if (session != null) {
				// send intent to start new activity
				Intent i = new Intent();
				i.setClass(EvberenSipClient.getContext(), CallScreenActivity.class);
				// CallScreenActivity uses the session id to find the engine session that was just
				// started.
				i.putExtra("callSessionId", session.getId());
				i.putExtra("callType", 2);
				startActivity(i);
			}
		}
	}

	private class ItemAdapter extends ArrayAdapter<HelpItems> {

		public ItemAdapter(Context context, List<HelpItems> objects) {
			super(context, R.layout.fragment_help_screen_item, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HelpItems item = getItem(position);

			// A recycled row view is reused, so only the icon and text are reset below.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_help_screen_item, parent, false);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.help_item_icon);
			TextView text = (TextView) convertView.findViewById(R.id.help_item_text);

			// The icon is set as the view's background, not as its image source.
			icon.setBackgroundResource(item.getResourceIconId());
			text.setText(getString(item.getResourceTextId()));

			return convertView;
		}
	}

	public interface OnHelpFragmentInteractionListener {
		void onFragmentInteraction(Uri uri);
	}

	/**
	 * The order of the constants does not set the row order; the constructor's add calls do. The
	 * getters are private, but the adapter can still call them because both are nested in this
	 * class.
	 */
	public enum HelpItems {
		Support(R.string.support, R.drawable.ic_live_help_black_24dp),
		Faq(R.string.faq_link, R.drawable.ic_help_black_24dp),
		Guide(R.string.guide_link, R.drawable.ic_info_black_24dp),
		Eula(R.string.eula, R.drawable.ic_helping_hand_96),
		Marketing(R.string.marketing, R.drawable.ic_advertising_96),
		CallCentre(R.string.call_center, R.drawable.ic_cc),
		TestCall(R.string.test_call, R.drawable.ic_cc),
		About(R.string.about, R.drawable.ic_business_black_24dp);

		private int resourceTextId;
		private int resourceIconId;

		HelpItems(int resourceTextId, int resourceIconId) {
			this.resourceTextId = resourceTextId;
			this.resourceIconId = resourceIconId;
		}

		private int getResourceTextId() {
			return resourceTextId;
		}

		private int getResourceIconId() {
			return resourceIconId;
		}
	}
}
