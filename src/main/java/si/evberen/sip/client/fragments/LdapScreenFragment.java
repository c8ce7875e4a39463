/*
 * Shows directory contacts in a list and lets the user search them, sort them, save them as
 * favourites and open call or details dialogs. Every reload goes through fillData, which starts a
 * new Search task. A non-empty query runs an LDAP search through LdapMain, and an empty one
 * rebuilds entries from the favourites saved in DbAdapter. onPostExecute then refills the static
 * entries list in the current sort order and refreshes CustomArrayAdapter. The static db,
 * listView, entries and ldapScreen fields are shared with the static findContact and updateView,
 * which repaint presence on rows that are on screen. db is opened in onCreateView and closed in
 * onDestroyView, and onActivityCreated needs it open.
 */
package si.evberen.sip.client.fragments;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.EntrySorter;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.controls.SortKey;
import com.unboundid.ldif.LDIFException;

import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.SortedSet;

import org.doubango.ngn.events.NgnSubscriptionEventTypes;
import org.doubango.ngn.sip.NgnSubscriptionSession;

import si.evberen.sip.client.CroutonNotification;
import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.LdapEntrySorter;
import si.evberen.sip.client.data.LdapSortOptions;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.dialogs.LdapDetailsDialogFragment;
import si.evberen.sip.client.dialogs.LdapDialogFragment;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.StringUtils;

/**
 * List fragment whose rows, context menu and star buttons all index into the static entries list
 * by position.
 */
public class LdapScreenFragment extends ListFragment {

	private static final String TAG = "LdapScreenFragment";
	public static final int DIALOG_SELECTION_ID = 1;

	/**
	 * Backing list of the adapter, shared by all instances; only onPostExecute clears and refills
	 * it, and getView and the menus read it by list position.
	 */
	private static List<Entry> entries = new ArrayList<Entry>();
	private static CustomArrayAdapter customArrayAdapter;
	/**
	 * Written by doInBackground on the worker thread and read later by onPostExecute on the UI
	 * thread.
	 */
	private SortedSet<Entry> sortedEntries;
	/**
	 * Favourites rebuilt as LDAP entries for the empty-query case.
	 */
	private List<Entry> dbEntries = new ArrayList<Entry>();
	/**
	 * Handed to the details dialog; the messages it receives clear the search or reload
	 * favourites.
	 */
	private final Handler dismissHandler = new Handler(
			new DialogFragmentDismissHandler());
	/**
	 * Context menu item ids, offset from Menu.FIRST.
	 */
	private static final int DETAILS_ID = Menu.FIRST;
	private static final int SAVE_ID = Menu.FIRST + 1;
	private static final int DELETE_ID = Menu.FIRST + 2;
	/**
	 * Account preferences loaded with tag 1; they supply every LDAP attribute name used to read
	 * entries.
	 */
	private static GeneralAccount generalAccount;
	private final Engine engine;
	/**
	 * Opened in onCreateView and set to null in onDestroyView; Search checks for null before
	 * reading favourites.
	 */
	public static DbAdapter db;
	/**
	 * Static so the static updateView can reach the rows on screen.
	 */
	private static ListView listView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private SearchView searchView;
	/**
	 * Set by newInstance; findContact uses it to test whether the screen is active.
	 */
	static LdapScreenFragment ldapScreen;
	private TextView emptyTextView;
	/**
	 * Latest text from the search box, read by the delayed runnable when it fires.
	 */
	private String queryString;
	/**
	 * Created on the thread that builds the fragment, so delayed searches run there.
	 */
	private Handler queryHandler;
	// Never null: a search not yet started (fillData may return early) is cancelled harmlessly.
	private Search search = new Search();


	/**
	 * Gets the Engine singleton, loads the account preferences and builds the one star listener
	 * shared by all rows.
	 */
	public LdapScreenFragment() {
		super();
		engine = Engine.getInstance();
		generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
		onClickFavouriteListener = new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				handleStarClick(v);
			}

		};
		queryHandler = new Handler();
	}

	/**
	 * Keeps the instance in ldapScreen for the static presence callbacks, and enables the options
	 * menu so onPrepareOptionsMenu runs.
	 */
	public static LdapScreenFragment newInstance() {
		ldapScreen = new LdapScreenFragment();
		ldapScreen.setHasOptionsMenu(true);
		return ldapScreen;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// Must be opened before onActivityCreated, which queries favourites through it.
		db = new DbAdapter();
		db.open();
		View v = inflater.inflate(R.layout.fragment_contacts_screen, container,
				false);

		listView = (ListView) v.findViewById(android.R.id.list);
		emptyTextView = (TextView) v.findViewById(android.R.id.empty);
		// Message shown while the list is empty.
		setEmptyMessage(R.string.ldap_use_search);

		swipeRefreshLayout = (SwipeRefreshLayout) v
				.findViewById(R.id.swipe_container);
		// Pull to refresh reloads the favourites with an empty query; the spinner stops in
		// onPostExecute or onCancelled.
		swipeRefreshLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						fillData("");
					}
				});
		swipeRefreshLayout
				.setColorSchemeResources(R.color.brand_color);
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		search.cancel(true);
		db.close();
		db = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setProgressBarIndeterminateVisibility(false);
		// The adapter wraps the static entries list, so refilling that list and calling
		// notifyDataSetChanged is enough to redraw.
		customArrayAdapter = new CustomArrayAdapter(getActivity(),
				entries);
		setListAdapter(customArrayAdapter);
		registerForContextMenu(getListView());
		// Without saved favourites, query the whole directory instead
		Cursor favourites = db.getAllFavouriteContacts();
		if (favourites.getCount() == 0) {
			search = new Search();
			search.execute("*");
		} else {
			fillData("");
		}
		favourites.close();

		Log.i(TAG, "activity created");
	}

	/**
	 * Cancelling means onCancelled runs instead of onPostExecute, which leaves entries unchanged
	 * but stops the indicators.
	 */
	@Override
	public void onPause() {
		super.onPause();
		search.cancel(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setProgressBarIndeterminateVisibility(false);

		getActivity().setTitle(getString(R.string.ldap_tab));
	}

	/**
	 * Opens the call dialog only when at least one of the four number attributes is present; an
	 * entry with none gets a toast instead.
	 */
	public void onListItemClick(ListView l, View v, int position, long id) {

		if (entries.get(position).getAttributeValue(
				generalAccount.getLdapPhoneNumberField()) == null
				&& entries.get(position).getAttributeValue(
						generalAccount.getLdapShortNumberField()) == null
				&& entries.get(position).getAttributeValue(
						generalAccount.getLdapMobileNumberField()) == null
				&& entries.get(position).getAttributeValue(
						generalAccount.getLdapShortMobileNumberField()) == null) {
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.ldap_entry_no_number),
					Toast.LENGTH_LONG).show();
		} else {
			LdapDialogFragment ldapDialog = LdapDialogFragment.newInstance(entries.get(position));
			FragmentTransaction ft = getFragmentManager()
					.beginTransaction();
			ldapDialog.show(ft, "LdapDialogFragment");
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared before inflating, so items are not added twice on repeated calls.
		menu.clear();
		getActivity().getMenuInflater().inflate(R.menu.menu_ldap_screen, menu);

		MenuItem item;

		// Marks the current sort option; any value other than alphabetical or department checks
		// the title item.
		if (EvberenSipClient.sortOptions == LdapSortOptions.Alphabetically) {
			item = menu.findItem(R.id.sort_alphabetically);
		} else if (EvberenSipClient.sortOptions == LdapSortOptions.Department) {
			item = menu.findItem(R.id.sort_by_department);
		} else {
			item = menu.findItem(R.id.sort_by_title);
		}
		item.setChecked(true);

		searchView = (SearchView) menu.findItem(R.id.searchcontacts)
				.getActionView();

		searchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
					@Override
					public boolean onQueryTextChange(String newText) {
						// Debounce typing: search only after one second without changes
						queryString = newText;
						// Typing "an" and then "ana" within one second removes the first runnable,
						// so only fillData("ana") runs, one second after the last change;
						// returning false keeps SearchView's default handling.
						queryHandler.removeCallbacksAndMessages(null);
						search.cancel(true);
						queryHandler.postDelayed(new Runnable() {
							@Override
							public void run () {
								fillData(queryString);
							}
						}, 1000);
						return false;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						// Submitting searches at once, and clearing focus hides the keyboard;
						// returning true marks the event handled.
						fillData(query);
						searchView.clearFocus();
						return true;
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.exit:
			((MainActivity) getActivity()).onLogout();
			getActivity().finish();
			result = true;
			break;
		// Each sort option stores the choice globally and reloads favourites; the new order is
		// applied in onPostExecute through LdapEntrySorter.
		case R.id.sort_alphabetically:
			EvberenSipClient.sortOptions = LdapSortOptions.Alphabetically;
			item.setChecked(true);
			fillData("");
			customArrayAdapter.notifyDataSetChanged();
			result = true;
			break;
		case R.id.sort_by_department:
			EvberenSipClient.sortOptions = LdapSortOptions.Department;
			item.setChecked(true);
			fillData("");
			customArrayAdapter.notifyDataSetChanged();
			result = true;
			break;
		case R.id.sort_by_title:
			EvberenSipClient.sortOptions = LdapSortOptions.Title;
			item.setChecked(true);
			fillData("");
			customArrayAdapter.notifyDataSetChanged();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Starts a search for the query unless the fragment is detached or the messages screen is
	 * visible; any exception from that lookup is ignored and the search goes ahead.
	 */
	protected void fillData(String queryString) {
		if (getActivity() != null) {
		    try {
		        MessagesScreenFragment fragment = (MessagesScreenFragment) getFragmentManager().findFragmentByTag("messages_screen_fragment");
		        if (fragment != null && fragment.isVisible()) {
                    return;
                }
            }catch (Exception e) {

            }
	        // An AsyncTask runs only once, so each search gets a new object; the field keeps the
	        // newest one, so pausing, destroying or typing cancels that one.
	        search = new Search();
			search.execute(queryString);
		}
	}

	/**
	 * With text in the box, setQuery("", false) fires onQueryTextChange, which schedules
	 * fillData("") after the one-second delay; with an empty box it reloads at once.
	 */
	private void clearSearchRefreshAdapter() {
		if (searchView.getQuery().length() != 0) {
			searchView.setQuery("", false);
			searchView.clearFocus();
		} else {
			fillData("");
		}
		customArrayAdapter.notifyDataSetChanged();
	}

	private void setEmptyMessage(int id) {
		emptyTextView.setText(id);
	}

	/**
	 * Always offers Details, then Delete if the entry's unique id is already saved, otherwise
	 * Save.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		// The position in the menu info indexes the static entries list.
		boolean dbContact = db
				.isContactSaved(entries.get(info.position).getAttributeValue(
						generalAccount.getLdapUniqueIdField()));

		menu.setHeaderTitle(getString(R.string.contactopt));
		menu.add(0, DETAILS_ID, 0, getString(R.string.detailscontact));
		if (dbContact)
			menu.add(0, DELETE_ID, 1, R.string.ldap_delete_contact);
		else
			menu.add(0, SAVE_ID, 1, R.string.ldap_save_contact);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean result = false;
		switch (item.getItemId()) {
		// Saves the entry as a favourite, then clears the search or reloads so the list shows
		// favourites.
		case SAVE_ID:
			db.saveContact(db.prepareContact(entries.get(info.position)));
			clearSearchRefreshAdapter();
			result = true;
			break;
		case DELETE_ID:
			// Removes the favourite by unique id, starts a reload, then clears the search; with an
			// empty box clearSearchRefreshAdapter starts one more reload.
			db.removeContact(entries.get(info.position).getAttributeValue(
					generalAccount.getLdapUniqueIdField()));
			fillData("");
			clearSearchRefreshAdapter();
			result = true;
			break;
		case DETAILS_ID:
			// The dialog gets dismissHandler so it can trigger the same reset as a context action.
			LdapDetailsDialogFragment detailsDialog = LdapDetailsDialogFragment.newInstance(entries.get(info.position), dismissHandler);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			detailsDialog.show(ft, "LdapDetailsDialogFragment");

			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;

	}

	/**
	 * Static access to the database adapter; it returns null while the view is destroyed.
	 */
	public static DbAdapter getDbAdapter() {
		return db;
	}

	/**
	 * Presence callback from outside the fragment; it acts only while the screen is active,
	 * repaints rows matching the number taken from the IMPU, and reports an offline status as a
	 * failed subscription event.
	 */
	public static void findContact(String impu, String status, String note, String date) {
		if (EvberenSipClient.isFragmentActive(ldapScreen) && ldapScreen != null) {
			String number = StringUtils.getNumberFromImpu(impu);
			updateView(number,status, note, date);
			if (status.equalsIgnoreCase("offline")) {
				MySubscriptionSession.getInstance().newSubscriptionEvent(impu, NgnSubscriptionEventTypes.SUBSCRIPTION_NOK);
			}
		}
	}

	/**
	 * Walks only the row views currently attached to the list and matches them on
	 * ViewHolder.number; other rows get presence from PresenceManager when getView binds them. An
	 * empty or null note also blanks the date.
	 */
	public static void updateView(String number, String status, String note, String date) {
		if (listView != null) {
			int n = listView.getChildCount();
			if (note == null || note.isEmpty()) {
				note = "";
				date = "";
			}
			for (int i = 0; i < n; i++) {
				View v = listView.getChildAt(i);
				ViewHolder holder = (ViewHolder) v.getTag();
				if (holder.number.equals(number)) {
					holder.presenceIcon.setBackgroundResource(Presence.getStatusIcon(status));
					holder.date.setText(date);
					holder.note.setText(note);
				}
			}
		}
	}

	/**
	 * Toggles a favourite: a saved uid is deleted and its star turned off; otherwise the entry is
	 * saved if the limit allows, or an alert shows the limit. A tag of "u42,3" gives uid "u42" and
	 * row 3.
	 */
	private void handleStarClick(final View v) {
		// Tag holds "uid,position"
		final String[] splitArray = ((String) v.getTag()).split(",");
		final String uid = splitArray[0];
		final int position = Integer.parseInt(splitArray[1]);

		if (db.isContactSaved(uid)) {
			db.deleteContact(uid);
			v.setBackgroundResource(R.drawable.star_off);
		} else if (isBelowFavoritesLimit()){
			db.saveContact(db.prepareContact(entries.get(position)));
			v.setBackgroundResource(R.drawable.star_on);
			customArrayAdapter.notifyDataSetChanged();
		} else {
			// The notice is formatted with the configured favourites limit.
			final String msg = String.format(getString(R.string.favorites_limitation_notice), String.valueOf(EvberenSipClient.getGeneralAccountPreferences().getFavoritesLimit()));
			CroutonNotification.getInstance().showCroutonMessage(msg, Style.ALERT);
		}
	}

	/**
	 * Created in the constructor and shared by every star; the row is identified by the view's
	 * tag, not by the listener.
	 */
	private View.OnClickListener onClickFavouriteListener;

	/**
	 * Counts saved favourites against the account limit: with limit 5, four saved gives true and
	 * five gives false, while limit 0 always gives true.
	 */
	private boolean isBelowFavoritesLimit() {
		final Cursor c = db.getAllFavouriteContacts();
		final int favoriteContactsCount = c.getCount();
		final int limit = EvberenSipClient.getGeneralAccountPreferences().getFavoritesLimit();
		c.close();

		// A limit of 0 means unlimited
		return (limit == 0 || favoriteContactsCount < limit);
	}

	/**
	 * Binds entries to row views; count and items come from the static entries list.
	 */
	private class CustomArrayAdapter extends ArrayAdapter<Entry> {
		private final Context context;

		public CustomArrayAdapter(Context context, List<Entry> ldapEntries) {
			super(context, R.layout.fragment_contacts_screen_contact_item,
					ldapEntries);
			this.context = context;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final ViewHolder holder;
			// Phone number taken from the phone attribute; it is used to match presence updates
			// and to build the subscription IMPU.
			final String number = StringUtils.getNumberFromLdapString(entries
					.get(position).getAttributeValue(
							generalAccount.getLdapPhoneNumberField()));

			// A new row inflates its views once into a ViewHolder; a recycled row keeps its holder
			// and only gets the new number.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(
						R.layout.fragment_contacts_screen_contact_item, parent,
						false);

				holder = new ViewHolder();
				holder.avatar = (ImageView) convertView
						.findViewById(R.id.screen_tab_contacts_item_imageView_avatar);
				holder.presenceIcon = (ImageView) convertView
						.findViewById(R.id.presence_icon);
				holder.contact = (TextView) convertView
						.findViewById(R.id.screen_tab_contacts_item_textView_displayname);
				holder.date = (TextView) convertView
						.findViewById(R.id.presence_date);
				holder.note = (TextView) convertView
						.findViewById(R.id.presence_note);
				holder.capital = (TextView) convertView
						.findViewById(R.id.screen_tab_contacts_item_textView_capital);
				holder.star = (ImageView) convertView
						.findViewById(R.id.ldap_contact_star);
				// updateView matches rows on this number.
				holder.number = number;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				holder.number = number;
				convertView.setTag(holder);
			}

			final String uid = entries.get(position).getAttributeValue(
					generalAccount.getLdapUniqueIdField());

			// Each time a saved contact's row is bound, a presence subscription is made for its
			// IMPU.
			boolean dbContact = db.isContactSaved(uid);

			if (dbContact)
				MySubscriptionSession.getInstance().subscribe(
						StringUtils.makeImpu(number),
						NgnSubscriptionSession.EventPackageType.Presence);

			final String avatar = entries.get(position).getAttributeValue(
					generalAccount.getLdapPhotoField());

			EvberenSipClient.setAvatar(avatar, holder.avatar);

			String status = PresenceManager.getInstance().getStatus(
					entries.get(position).getAttributeValue(
							generalAccount.getLdapPhoneNumberField()));

			// The presence icon shows only with RCS enabled and only for saved contacts; with no
			// known status it shows offline, and resource 0 removes the icon.
			if (EvberenSipClient.getActiveSipAccount().isRcsEnabled()) {
				if (status != null && dbContact) {
					holder.presenceIcon
							.setBackgroundResource(Presence.getStatusIcon(status));
				} else if (dbContact) {
					holder.presenceIcon.setBackgroundResource(Presence
							.getStatusIcon("offline"));
				} else {
					holder.presenceIcon.setBackgroundResource(0);
				}
			} else {
				holder.presenceIcon.setBackgroundResource(0);
			}

			// The list holds the date at index 0 and the note at index 1.
			List<String> dateAndNote = PresenceManager.getInstance().getNote(
					entries.get(position).getAttributeValue(
							generalAccount.getLdapPhoneNumberField()));
			holder.date.setText(dateAndNote.get(0));
			holder.note.setText(dateAndNote.get(1));

			EvberenSipClient.setTypeface(holder.date);
			EvberenSipClient.setTypeface(holder.note);
			EvberenSipClient.setTypeface(holder.capital);

			// Hidden first, because a recycled row may still show a header from its earlier
			// position.
			holder.capital.setVisibility(View.GONE);

			// Section header: shown when the sort key differs from the previous row
			String letter = "";
			String previousLetter = "";

			// For alphabetical order the header is the first character of the display name,
			// upper-cased in the default locale; an empty name (a favourite saved without one) has
			// an empty header. Title and department compare whole values. For example, "Ana",
			// "Andrej", "Boris" get headers "A" at row 0 and "B" at row 2.
			if (EvberenSipClient.sortOptions == LdapSortOptions.Alphabetically) {
				String name = entries
						.get(position)
						.getAttributeValue(generalAccount.getLdapDisplayNameField());
				letter = name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(Locale.getDefault());
				if (position != 0) {
					String previousName = entries
							.get(position - 1)
							.getAttributeValue(
									generalAccount.getLdapDisplayNameField());
					previousLetter = previousName.isEmpty() ? "" : previousName.substring(0, 1).toUpperCase(Locale.getDefault());
				}
			} else if (EvberenSipClient.sortOptions == LdapSortOptions.Title) {
				// Title and department may be absent; a null previous value becomes "" below.
				letter = entries.get(position).getAttributeValue(
						generalAccount.getLdapTitleField());
				if (position != 0)
					previousLetter = entries.get(position - 1)
							.getAttributeValue(generalAccount.getLdapTitleField());

			} else {
				letter = entries
						.get(position)
						.getAttributeValue(
								generalAccount.getLdapDepartmentField());
				if (position != 0)
					previousLetter = entries.get(position - 1)
							.getAttributeValue(
									generalAccount.getLdapDepartmentField());
			}

			// For example, a previous row without a title ("") followed by "Engineer" differs, so
			// the header shows "Engineer".
			if (previousLetter == null) {
				previousLetter = "";
			}

			// The first row always shows its header.
			if (position == 0) {
				holder.capital.setVisibility(View.VISIBLE);
				holder.capital.setText(letter);
			} else if (!previousLetter.equals(letter)) {
				holder.capital.setVisibility(View.VISIBLE);
				holder.capital.setText(letter);
			}

			EvberenSipClient.setTypeface(holder.contact);
			holder.contact.setText(StringUtils.getLdapContactName(entries.get(position)));

			// The tag format "uid,position" is what handleStarClick splits.
			holder.star.setOnClickListener(onClickFavouriteListener);
			holder.star.setTag(uid + "," + position);

			if (dbContact) {
				holder.star.setBackgroundResource(R.drawable.star_on);
			} else {
				holder.star.setBackgroundResource(R.drawable.star_off);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// Reads the static list, so the count follows every refill.
			return entries.size();
		}

		@Override
		public Entry getItem(int position) {
			return entries.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are simply positions.
			return position;
		}
	}

	/**
	 * Runs the same reset as clearSearchRefreshAdapter without the adapter refresh; returning true
	 * marks the message as handled.
	 */
	private class DialogFragmentDismissHandler implements Handler.Callback {

		@Override
		public boolean handleMessage(Message msg) {
			Log.i(TAG, "handleMessage");
			if (searchView.getQuery().length() != 0) {
				searchView.setQuery("", false);
				searchView.clearFocus();
			} else {
				fillData("");
			}
			return true;
		}

	}

	/**
	 * Cached child views of one row plus the number used to match presence updates.
	 */
	static class ViewHolder {
		ImageView avatar, star;
		TextView contact, capital, date, note;
		ImageView presenceIcon;
		String number;
	}

	// Returns 1 for an LDAP search result, 2 for the saved favourites
	private class Search extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... queryString) {
			if (queryString[0].length() > 0) {
				Filter filter = null;

				if (queryString[0].equals("*")) {
					filter = LdapMain.createLdapFilter(queryString[0], 0);
				} else if (StringUtils.isNumeric(queryString[0])) {
					filter = LdapMain.createLdapFilter(queryString[0], LdapMain.SEARCH_BY_PHONE_NUMBER);
				} else {
					filter = LdapMain.createLdapFilter(queryString[0], LdapMain.SEARCH_BY_PERSONAL_NAME);
				}

				// With a null result, onPostExecute only clears the list, then updates the adapter
				// and indicators.
				if (filter == null) {
					return null;
				}

				SearchResult result = LdapMain
						.getInstance()
						.search(filter, generalAccount.getLdapMaxHits(), false);

				if (result != null && result.getSearchEntries() != null
						&& !result.getSearchEntries().isEmpty()) {
					// Sorting by hierarchy is off and the key is ascending "cn"; onPostExecute
					// sorts again by the chosen option.
					EntrySorter entrySorter = new EntrySorter(false,
							new SortKey("cn"));
					sortedEntries = entrySorter.sort(result.getSearchEntries());
					Iterator<Entry> iter = sortedEntries.iterator();
					// Passes each result's unique id and photo to db.updatePhoto, stopping early
					// if the task is cancelled; the result is non-empty, so the first next() has
					// an element.
					while (!isCancelled()) {
						Entry entry = iter.next();
						String uid = entry.getAttributeValue(generalAccount
								.getLdapUniqueIdField());
						String photo = entry.getAttributeValue(generalAccount
								.getLdapPhotoField());
						db.updatePhoto(uid, photo);
						if (!iter.hasNext())
							break;
					}
					Log.i(TAG, "search ldap");
				} else {
					// With no results the old set is cleared, so the list ends up empty; the
					// result is still 1.
					if (sortedEntries != null)
						sortedEntries.clear();
				}
				return 1;
			} else {
				// Empty query: a cancelled task or a closed database returns 2 without touching
				// dbEntries.
				if (isCancelled()) {
					return 2;
				} else {

					if (db == null)
						return 2;

					// Rebuild LDAP entries from the saved favourites
					Cursor cursor = db.getAllFavouriteContacts();
					// Each pass builds one entry from the cursor's current row and then moves on;
					// the loop ends after the last row or on cancellation.
					if (cursor.getCount() != 0) {
						dbEntries.clear();
						while (!isCancelled()) {
							try {
								// Entry parses these LDIF lines of the form "attribute: value",
								// using cursor columns 1 to 14 in order; every entry gets the base
								// DN, and a null column becomes an empty value.
								Entry entry = new Entry(
										"dn: "
												+ generalAccount
														.getLdapBaseDn(),
										generalAccount
												.getLdapDisplayNameField()
												+ ": "
												+ (cursor.isNull(1) ? ""
														: cursor.getString(1)),
										generalAccount.getLdapFirstNameField()
												+ ": "
												+ (cursor.isNull(2) ? ""
														: cursor.getString(2)),
										generalAccount.getLdapLastNameField()
												+ ": "
												+ (cursor.isNull(3) ? ""
														: cursor.getString(3)),
										generalAccount
												.getLdapMiddleNameField()
												+ ": "
												+ (cursor.isNull(4) ? ""
														: cursor.getString(4)),
										generalAccount.getLdapDepartmentField()
												+ ": "
												+ (cursor.isNull(5) ? ""
														: cursor.getString(5)),
										generalAccount
												.getLdapPhoneNumberField()
												+ ": "
												+ (cursor.isNull(6) ? ""
														: cursor.getString(6)),
										generalAccount.getLdapShortNumberField()
												+ ": "
												+ (cursor.isNull(7) ? ""
														: cursor.getString(7)),
										generalAccount
												.getLdapMobileNumberField()
												+ ": "
												+ (cursor.isNull(8) ? ""
														: cursor.getString(8)),
										generalAccount
												.getLdapShortMobileNumberField()
												+ ": "
												+ (cursor.isNull(9) ? ""
														: cursor.getString(9)),
										generalAccount.getLdapMailField()
												+ ": "
												+ (cursor.isNull(10) ? ""
														: cursor.getString(10)),
										generalAccount.getLdapUniqueIdField()
												+ ": "
												+ (cursor.isNull(11) ? ""
														: cursor.getString(11)),
										generalAccount
												.getLdapPresenceIdField()
												+ ": "
												+ (cursor.isNull(12) ? ""
														: cursor.getString(12)),
										generalAccount.getLdapPhotoField()
												+ ": "
												+ (cursor.isNull(13) ? ""
														: cursor.getString(13)),
										generalAccount.getLdapTitleField()
												+ ": "
												+ (cursor.isNull(14) ? ""
														: cursor.getString(14)));

								dbEntries.add(entry);

							} catch (LDIFException e) {
								// A row that fails to parse is logged and skipped, and the loop
								// goes on.
								Log.w(TAG, "LDIF exception: " + e.getMessage());
							}

							if (!cursor.moveToNext()) {
								break;
							}
						}
						cursor.close();
					} else {
						// Without favourites the list becomes empty.
						dbEntries.clear();
						cursor.close();
					}
					return 2;
				}
			}
		}

		/**
		 * Shows the title-bar spinner while the search runs.
		 */
		protected void onPreExecute() {
			if (getActivity() != null)
				getActivity().setProgressBarIndeterminateVisibility(true);
		}

		/**
		 * Runs on the UI thread and always empties entries first: result 1 copies the LDAP set,
		 * result 2 copies the favourites, each sorted by the current option, and null leaves the
		 * list empty. Then it refreshes the adapter and stops both indicators.
		 */
		protected void onPostExecute(Integer result) {
			entries.clear();
			if (result != null) {
				if (result == 1) {
					if (sortedEntries != null) {
						List<Entry> tmpList = new ArrayList<Entry>();
						tmpList.addAll(sortedEntries);
						entries.addAll(LdapEntrySorter.getInstance().sortEntries(
								EvberenSipClient.sortOptions, tmpList));
					}
				} else if (result == 2) {
					entries.addAll(LdapEntrySorter.getInstance().sortEntries(
							EvberenSipClient.sortOptions, dbEntries));
				}
			}
			customArrayAdapter.notifyDataSetChanged();

			getActivity().setProgressBarIndeterminateVisibility(false);
			swipeRefreshLayout.setRefreshing(false);
		}

		/**
		 * Runs instead of onPostExecute after a cancel; it only stops the indicators, and only
		 * while attached to an activity.
		 */
		protected void onCancelled() {
			if (getActivity() != null) {
				getActivity().setProgressBarIndeterminateVisibility(false);
				swipeRefreshLayout.setRefreshing(false);
			}
		}
	}

	/**
	 * Lets dialogs obtain the handler that resets the list.
	 */
	public Handler getDismissHandler() {
		return this.dismissHandler;
	}

}
