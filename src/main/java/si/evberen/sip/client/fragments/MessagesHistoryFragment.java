/*
 * Shows a list of message threads of one type, read through DbAdapter.fetchThreads(type) and bound
 * to rows by a SimpleCursorAdapter whose MyViewBinder fills the avatar, presence, name, date and
 * last-message views. onResume opens a fresh DbAdapter and calls fillData, which builds a new
 * adapter; later refreshes come from an SMS-get broadcast receiver registered in onCreateView and
 * from PresenceData events received between onStart and onStop. Tapping a row replaces this
 * fragment with a MessagesScreenFragment on the back stack. The context menu deletes one thread,
 * and the options menu deletes all threads of the type, starts a new message or logs out.
 */
package si.evberen.sip.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.doubango.ngn.sip.NgnSubscriptionSession;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.ChooseContactNumbersActivity;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.Chat;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.TimeAndDateUtils;

public class MessagesHistoryFragment extends ListFragment {

	/**
	 * Item id of the single context-menu entry, matched again in onContextItemSelected.
	 */
	private final static int DELETE_ID = Menu.FIRST;
	final private static String TAG = MessagesHistoryFragment.class.getCanonicalName();
	/**
	 * Passed to fetchThreads and deleteAllThreads; onResume sets a title only for 1 (SMS) and 2
	 * (IM).
	 */
	private int type;
	private ListView listView;
	private BroadcastReceiver mSmsGet;
	/**
	 * Replaced on every resume and closed in onDestroy; fillData and the menu handlers assume it
	 * is already set.
	 */
	private DbAdapter dbAdapter;
	/**
	 * Rebuilt by each fillData call; the broadcast receiver and presence handler refresh whichever
	 * adapter is current.
	 */
	private SimpleCursorAdapter threadsAdapter;
	
	/**
	 * Registered only between onStart and onStop, so presence events reach a started fragment
	 * only.
	 */
	private EventBus bus = EventBus.getDefault();
	
	

	// the fields from the database adapter we want to use
	String[] from = new String[] { 
									"contact_num", 
									"contact_num", 
									"chat_name", 
									"contact_name", 
									"content", 
									"created_date",
									"com_result" 
	};

	/**
	 * The from and to arrays below pair up by position: contact_num feeds both avatar and
	 * presence_icon, chat_name and contact_name both feed the remote view, and content and
	 * com_result both feed the last-message view.
	 */
	private final Engine engine = Engine.getInstance();

	// fields from the database to the layout views
	int[] to = new int[] {
								R.id.avatar, 
								R.id.presence_icon, 
								R.id.screen_tab_messages_item_textView_remote,
								R.id.screen_tab_messages_item_textView_remote,
								R.id.screen_tab_messages_item_textView_lastMessage,
								R.id.screen_tab_messages_item_textView_date,
								R.id.screen_tab_messages_item_textView_lastMessage,
	};

	/**
	 * setType stores the type in the arguments, which onCreateView reads back, so instances should
	 * be built here rather than with the bare constructor.
	 */
	public static MessagesHistoryFragment newInstance(int type) {
		MessagesHistoryFragment messagesHistoryFragment = new MessagesHistoryFragment();
		messagesHistoryFragment.setHasOptionsMenu(true);
		messagesHistoryFragment.setType(type);
		return messagesHistoryFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_messages_history_screen,
				container, false);
		// Read from the arguments rather than trusting the field, so a fragment the system
		// recreates keeps its type.
		type = getArguments().getInt("type");
		listView = (ListView) v.findViewById(android.R.id.list);

		// LocalBroadcast receiver
		mSmsGet = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				// Vibrates on every broadcast; the list refresh below happens only while the
				// fragment is visible.
				EvberenSipClient.vibrateNotification();

				if (isVisible()) {
					
					if(EvberenSipClient.isAppVisible) {															// if we are waiting at the messages screen, there is no need for notification
						Engine.getInstance().cancelAllNotif();
					}

					// Refetches the threads of this fragment's own type.
					Cursor cursor = dbAdapter.fetchThreads(type);
					// changeCursor closes the cursor it replaces, so the old query result is not
					// left open.
					threadsAdapter.changeCursor(cursor);
					threadsAdapter.notifyDataSetChanged();
					setListAdapter(threadsAdapter);
				}
			}
		};

		// Registered on the activity for each created view and unregistered in onDestroyView, so
		// registrations stay paired with views.
		IntentFilter intentFilterGet = new IntentFilter();
		intentFilterGet.addAction(MainService.CUSTOM_INTENT_SMSGET);
		getActivity().registerReceiver(mSmsGet, intentFilterGet);

		super.onCreateView(inflater, container, savedInstanceState);
		return v;
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  bus.register(this);
	}
	
	@Override
	public void onStop() {
	  bus.unregister(this);
	  super.onStop();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Long-pressing a row then opens the menu built in onCreateContextMenu.
		registerForContextMenu(getListView());
	}

	private void fillData() {

		// Reopens the database when the current adapter's connection has been closed; this needs
		// dbAdapter to be non-null, as onResume ensures.
		if ((dbAdapter.getDatabase()).isOpen() == false) {
			dbAdapter = new DbAdapter();
			dbAdapter.open();
		}

		// get all threads
		Cursor cursor = dbAdapter.fetchThreads(type);
		Log.i(TAG, "MessageHistoryFragment|fillData: cursor count = " + cursor.getCount());

		// The adapter being replaced closes its cursor.
		if (threadsAdapter != null)
			threadsAdapter.changeCursor(null);

		// Flags 0 register no content observer, so the list changes only when fillData runs again
		// or the receiver swaps the cursor.
		threadsAdapter = new SimpleCursorAdapter(	getActivity(), // context
											R.layout.fragment_messages_history_screen_chat_item, // row layout template
											cursor, // cursor,
											from, // Cursor columns to use
											to, // layout fields to use
											0); // flags                                         // (no auto-requery)

		threadsAdapter.setViewBinder(new MyViewBinder());

		setListAdapter(threadsAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
		getActivity().setProgressBarIndeterminateVisibility(false);

		// Any other type value leaves the activity title unchanged.
		if (type == 1) {
			getActivity().setTitle(getString(R.string.messages_sms_tab));
		}
		else if (type == 2) {
			getActivity().setTitle(getString(R.string.messages_im_tab));
		}

		engine.cancelSMSNotif();

		// A new DbAdapter is opened on every resume, after the previous one is closed. onDestroy
		// closes whichever one is current then.
		if (dbAdapter != null)
			dbAdapter.close();
		dbAdapter = new DbAdapter();
		dbAdapter.open();
		fillData();
	}

	/* Binder with custom handling for the avatar, presence, contact, date and message fields.
	 */
	private class MyViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Chooses the handling by target view id and returns true for every view, so the default
		 * binding never runs. Shared views are bound once per column in 'to' order, so a single
		 * row passes here several times.
		 */
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

			int id = view.getId();

			//
			// Change image
			//
			if (id == R.id.avatar) {
				ImageView imageView = (ImageView) view;
				// The column for this view is contact_num.
				String number = cursor.getString(columnIndex);
				EvberenSipClient.setContactAvatar(getActivity(), number, imageView);
			}

			if (id == R.id.presence_icon) {

				String number = cursor.getString(columnIndex);
				// Subscribes to the contact's presence each time the row is bound, then shows the
				// cached status; 0 clears the icon when no status is known yet.
				MySubscriptionSession.getInstance().subscribe(
						StringUtils.makeImpu(number),
						NgnSubscriptionSession.EventPackageType.Presence);
				ImageView icon = (ImageView) view.findViewById(R.id.presence_icon);
				String status = PresenceManager.getInstance().getStatus(number);
				if (status != null) {
					icon.setBackgroundResource(Presence.getStatusIcon(status));
				} else {
					icon.setBackgroundResource(0);
				}
			}
			
			// if we have a remote party
			if (id == R.id.screen_tab_messages_item_textView_remote) {
				// This view is bound twice per row on the same TextView, first with chat_name and
				// then with contact_name.
				TextView contact = (TextView) view;
				EvberenSipClient.setTypeface(contact);
				if (contact != null) {
					//
					// Change contact name
					//
					String contactId = cursor.getString(columnIndex);
					// check if this a number
					if (TextUtils.isDigitsOnly(contactId)) {
						// check if contact id is in resolver
						if (MainService.phoneNumberResolver
								.containsKey(contactId)) {
							String displayName = MainService.phoneNumberResolver
									.get(contactId);
							contact.setText(displayName);
						} else {
							// ask query for information
							EvberenSipClient.queryLdapForDisplayName(getActivity(), contactId, contact);
						}
					} else {
						// sanity check for human readable strings
						String contactNumber = cursor.getString(columnIndex);
						contact.setText(contactNumber);
					}
				}
			}

			// formatDateForDisplay receives the localised today and yesterday labels to use for
			// recent dates.
			if (id == R.id.screen_tab_messages_item_textView_date) {

				Log.i(TAG, Integer.toString(columnIndex));

				TextView date = (TextView) view;
				EvberenSipClient.setTypeface(date);
				String messageDate = cursor.getString(columnIndex);
				date.setText(TimeAndDateUtils.formatDateForDisplay(	messageDate,
																	getString(R.string.today),
																	getString(R.string.yesterday)));
			}

			// Column 5 must be content and column 7 com_result in the fetchThreads cursor. For a
			// row whose com_result is "incoming-fresh", the content pass sets grey normal text and
			// the later com_result pass turns it bold without replacing the text.
			if (id == R.id.screen_tab_messages_item_textView_lastMessage) {

				TextView content = (TextView) view;
				EvberenSipClient.setTypeface(content);
				String text = null;

				// A null column becomes an empty string, so the emotion replacement and the equals
				// check below get a non-null value.
				if (cursor.getString(columnIndex) == null) {
					text = "";
				} else {
					text = cursor.getString(columnIndex);
				}
				
				if (columnIndex == 5) {
					String finalText = Chat.getInstance().replaceEmotionTextWithEmotionIcons(text);
					content.setText(finalText);
					content.setTypeface(null, Typeface.NORMAL);
					content.setTextColor(getResources().getColor(R.color.grey_font));
				}
				
				// For any other com_result the content pass's normal style stays.
				if (columnIndex == 7 && text.equals("incoming-fresh")) {
					content.setTypeface(null, Typeface.BOLD);
				}
			}

			return true;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Registered in onCreateView, so a view rebuilt on return from a thread registers afresh.
		getActivity().unregisterReceiver(mSmsGet);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Closes whichever DbAdapter the last onResume opened.
		dbAdapter.close();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// id is the adapter's row id. The column reads below use the cursor without moving it, so
		// they rely on fetchThreadFromRow returning it positioned on that row.
		Cursor cursor = dbAdapter.fetchThreadFromRow(id);
		int chatId = cursor.getInt(cursor.getColumnIndexOrThrow("chat_id"));
		String chatName = cursor.getString(cursor.getColumnIndexOrThrow("chat_name"));
		String contactNumber = cursor.getString(cursor.getColumnIndexOrThrow("contact_num"));
		String contactName = cursor.getString(cursor.getColumnIndexOrThrow("contact_name"));
		// This local shadows the field: the thread's own com_type is passed on, not this list's
		// type.
		int type = cursor.getInt(cursor.getColumnIndexOrThrow("com_type"));
		int group = cursor.getInt(cursor.getColumnIndexOrThrow("group_chat"));
		cursor.close();

	
		MessagesScreenFragment messagesScreenFragment = MessagesScreenFragment.newInstance(Integer.valueOf(chatId), chatName, 
																							contactNumber, contactName, type, group);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// On the back stack, so Back returns here; this view is destroyed and rebuilt meanwhile,
		// which re-registers the receiver.
		ft.replace(R.id.fragment_container, messagesScreenFragment, "sms_thread_screen");
		ft.addToBackStack(null);
		ft.commit();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.history_msg_entry_option));
		menu.add(0, DELETE_ID, 0, getString(R.string.delete_msg_history_entry));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean b = true;

		switch (item.getItemId()) {
		case DELETE_ID:
			// info.id is the row id of the long-pressed item; the thread is deleted by chat_id and
			// fillData rebuilds the list.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			Cursor cursor = dbAdapter.fetchThreadFromRow(info.id);
			int chatId = cursor.getInt(cursor.getColumnIndexOrThrow("chat_id"));
			cursor.close();
			dbAdapter.deleteThread(chatId);
			fillData();
			break;
		default:
			b = super.onContextItemSelected(item);
			break;
		}

		return b;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Cleared first so only this screen's chat menu items are shown.
		menu.clear();

		getActivity().getMenuInflater().inflate(R.menu.menu_chat_screen, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

		case R.id.delete_messages_history:
			// Deletes only threads of this fragment's type, then requeries.
			dbAdapter.deleteAllThreads(type);
			fillData();
			return true;

		case R.id.new_message:
			Intent intent = new Intent(EvberenSipClient.getContext(), ChooseContactNumbersActivity.class);
			// The chooser is told the chat type and that a single number is to be picked.
			intent.putExtra("chatType", type);
			intent.putExtra("isOneNumber", true);
			// Started on the activity, so the result arrives in the activity's onActivityResult,
			// not this fragment's.
			getActivity().startActivityForResult(intent,
					MainActivity.CHOOSE_CONTACT_REQUEST);

			return true;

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
	 * setArguments replaces any earlier bundle; call this before the fragment is added, as
	 * newInstance does.
	 */
	public void setType(int type) {
		this.type = type;
		// Kept in the arguments as well, so a list recreated by the system shows the same type.
		Bundle arguments = new Bundle();
		arguments.putInt("type", type);
		setArguments(arguments);
	}
	
	@Subscribe
	public void onNewPresenceData(PresenceData presence) {
		// Rebinding the visible rows makes each presence icon read PresenceManager's status again.
		if(isVisible()) {
			threadsAdapter.notifyDataSetChanged();
		}
	}
}
