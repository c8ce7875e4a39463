/*
 * Shows the messages of one chat and sends new ones. onCreate copies the newInstance arguments
 * into fields. onResume opens the database, registers a receiver for the service's sent and
 * received broadcasts and calls refresh, which settles the chat id and loads the thread into
 * ChatAdapter; onPause undoes all of this. send stores the outgoing row before handing the text to
 * the engine and queues its id in pendingRows. Each sent confirmation for the same chat type takes
 * the oldest queued id and marks that row sent.
 */
package si.evberen.sip.client.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.LinkedList;
import java.util.Random;

import si.evberen.sip.client.EmotionIconsGridAdapter;
import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.R;
import si.evberen.sip.client.db.DbAdapter;
import si.evberen.sip.client.listener.OnGridViewClickListener;
import si.evberen.sip.client.util.Chat;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.TimeAndDateUtils;

/**
 * One chat (type 1 SMS, 2 IM): its messages as bubbles, the compose field with the emoticon popup,
 * and sending through the engine on the active account.
 */
public class MessagesScreenFragment extends Fragment {

	/**
	 * 0 until refresh finds the thread or picks a random id; send stores new messages under it.
	 */
	private int chatId;
	private String chatName;
	private String contactNumber;
	private String contactName;
	private int type;
	/**
	 * Stored as group_chat and used with number and type to find the thread.
	 */
	private int group;

	private final Engine engine = Engine.getInstance();
	/**
	 * Opened in onResume and closed in onPause, so usable only while the fragment is resumed.
	 */
	private DbAdapter dbAdapter;
	private ChatAdapter adapter;
	private View parent;
	private View footer;
	private EditText compose;
	private PopupWindow emotionIconsPopup;
	private EmotionIconsGridAdapter emotionIconsAdapter;
	/**
	 * A new receiver is created on each resume and unregistered on pause; the two calls must stay
	 * paired.
	 */
	private BroadcastReceiver mSmsReceiver;
	// rows sent and not yet confirmed by si.evberen.sip.smsok, oldest first
	private final LinkedList<Long> pendingRows = new LinkedList<>();

	/**
	 * A chat with a number; its thread is looked up by number, type and group.
	 */
	public static MessagesScreenFragment newInstance(String number, String displayName, int type, int group) {
		// Chat id 0 makes refresh look the thread up; the display name serves as both chat name
		// and contact name.
		return newInstance(0, displayName, number, displayName, type, group);
	}

	/**
	 * A chat as a stored thread gives it (chat id 0: look it up by number).
	 */
	public static MessagesScreenFragment newInstance(Integer chatId, String chatName, String contactNumber,
			String contactName, int type, int group) {
		MessagesScreenFragment fragment = new MessagesScreenFragment();
		Bundle args = new Bundle();
		args.putInt("chatId", chatId);
		args.putString("chatName", chatName);
		args.putString("contactNumber", contactNumber);
		args.putString("contactName", contactName);
		args.putInt("type", type);
		args.putInt("group", group);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		chatId = args.getInt("chatId");
		chatName = args.getString("chatName");
		contactNumber = args.getString("contactNumber");
		contactName = args.getString("contactName");
		type = args.getInt("type");
		group = args.getInt("group");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_messages_screen, container, false);
		parent = v.findViewById(R.id.messages_screen_parent);
		footer = v.findViewById(R.id.emotion_icons_footer);
		compose = (EditText) v.findViewById(R.id.screen_chat_editText_compose);
		EvberenSipClient.setTypeface(compose);

		TextView title = (TextView) v.findViewById(R.id.chat_screen_title);
		EvberenSipClient.setTypeface(title);
		// A digits-only name is a number: it is shown through the service's resolver map when that
		// knows it; otherwise it is shown as is and handed, with the title view, to
		// queryLdapForDisplayName.
		if (TextUtils.isDigitsOnly(contactName) && MainService.phoneNumberResolver.containsKey(contactName)) {
			title.setText(MainService.phoneNumberResolver.get(contactName));
		} else if (TextUtils.isDigitsOnly(contactName)) {
			title.setText(contactName);
			EvberenSipClient.queryLdapForDisplayName(getActivity(), contactName, title);
		} else {
			title.setText(contactName);
		}

		adapter = new ChatAdapter(getActivity());
		((ListView) v.findViewById(android.R.id.list)).setAdapter(adapter);

		v.findViewById(R.id.screen_chat_button_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send();
			}
		});
		v.findViewById(R.id.emoji_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The emoji button toggles: a showing popup is closed, otherwise a new one is
				// built.
				if (emotionIconsPopup != null && emotionIconsPopup.isShowing()) {
					emotionIconsPopup.dismiss();
				} else {
					showEmotionIcons();
				}
			}
		});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		dbAdapter = new DbAdapter();
		dbAdapter.open();
		engine.cancelSMSNotif();

		mSmsReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Broadcasts for the other chat type are ignored; an intent without chatType reads
				// as 0 and is ignored as well.
				if (intent.getIntExtra("chatType", 0) != type) {
					return;
				}
				if (MainService.CUSTOM_INTENT_SMSOK.equals(intent.getAction())) {
					// Confirmations are matched to rows only by order, the oldest queued row being
					// marked sent; with nothing queued the broadcast just refreshes.
					Long row = pendingRows.poll();
					if (row != null) {
						dbAdapter.updateResult(row, "outgoing-sent");
					}
				}
				// Both actions refresh, so a received message appears and is marked read while the
				// screen is open.
				refresh();
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainService.CUSTOM_INTENT_SMSOK);
		filter.addAction(MainService.CUSTOM_INTENT_SMSGET);
		getActivity().registerReceiver(mSmsReceiver, filter);

		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		if (emotionIconsPopup != null) {
			emotionIconsPopup.dismiss();
		}
		getActivity().unregisterReceiver(mSmsReceiver);
		// Dropping the cursor closes it before the database closes under it.
		adapter.changeCursor(null);
		dbAdapter.close();
	}

	/**
	 * Finds the chat's thread (an incoming message may have started it meanwhile), marks its
	 * incoming messages read and shows them.
	 */
	private void refresh() {
		Cursor thread = dbAdapter.fetchThreadIdentify(contactNumber, type, group);
		// Example: opened from a number with chat id 0, a stored thread with chat_id 42 for that
		// number, type and group makes chatId 42.
		if (thread.moveToFirst()) {
			chatId = thread.getInt(thread.getColumnIndex("chat_id"));
		} else if (chatId == 0) {
			// With no thread and no id a random int becomes the id; it then stays, and later
			// refreshes keep it until a stored thread replaces it.
			chatId = new Random().nextInt();
		}
		thread.close();
		dbAdapter.markThreadRead(chatId);
		adapter.changeCursor(dbAdapter.fetchMessages(chatId));
	}

	private void send() {
		// Surrounding spaces are removed; a blank text sends nothing and leaves the field as it
		// is.
		String text = compose.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		// Type 1 goes out as a 3GPP SMS body, any other type as plain text.
		String contentType = (type == 1) ? "application/vnd.3gpp.sms" : "text/plain";
		int account = EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount();

		// The row is stored once, as outgoing, before any send, so it is shown even when sending
		// fails.
		long row = dbAdapter.createEntry(chatId, chatName, contactNumber, contactName, type, "outgoing", text, group);
		// Each number the helper takes from contactNumber gets its own send, and the row id is
		// queued once per accepted send; with two numbers two confirmations empty the queue,
		// though the first already marks the row sent.
		for (String number : StringUtils.GetArrayFromString(contactNumber)) {
			if (engine.sendMessage(number, text, contentType, account)) {
				pendingRows.add(row);
			} else {
				// A refused send shows a toast and queues nothing, so its row stays outgoing.
				Toast.makeText(getActivity(), R.string.message_not_sent, Toast.LENGTH_LONG).show();
			}
		}
		compose.setText("");
		refresh();
	}

	private void showEmotionIcons() {
		View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.emotion_icons_popup, null);
		emotionIconsAdapter = new EmotionIconsGridAdapter(new OnGridViewClickListener() {
			@Override
			public void click(int position) {
				String emoticon = emotionIconsAdapter.getItem(position);
				// getSelectionStart and getSelectionEnd give -1 with no selection, hence the clamp
				// to 0; min and max order a backwards selection, e.g. start 7 and end 3 replace 3
				// to 7, and equal values insert at the cursor.
				int start = Math.max(compose.getSelectionStart(), 0);
				int end = Math.max(compose.getSelectionEnd(), 0);
				compose.getText().replace(Math.min(start, end), Math.max(start, end), emoticon);
			}
		});
		((GridView) popupView.findViewById(R.id.emotion_icons_grid)).setAdapter(emotionIconsAdapter);
		// the popup's delete key works on the compose field like the keyboard's
		popupView.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A down and an up event together count as one key press, deleting one character.
				compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
				compose.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
			}
		});

		// Not focusable, so the compose field keeps focus while the popup is up; its height is the
		// keyboard_height dimension.
		emotionIconsPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.keyboard_height), false);
		emotionIconsPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// However the popup is dismissed, the footer is hidden again.
				footer.setVisibility(View.GONE);
			}
		});
		// the footer keeps the popup's room free under the compose field
		footer.setVisibility(View.VISIBLE);
		emotionIconsPopup.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Messages as bubbles: incoming on the left, outgoing on the right with their sent mark.
	 */
	private class ChatAdapter extends CursorAdapter {

		ChatAdapter(Context context) {
			// No cursor and flags 0, so the adapter neither requeries nor watches for changes; new
			// data comes only through changeCursor.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.fragment_messages_screen_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			String result = cursor.getString(cursor.getColumnIndex("com_result"));
			// Both incoming and incoming-fresh count as incoming; every other value, null
			// included, is drawn as outgoing.
			boolean incoming = result != null && result.startsWith("incoming");

			((LinearLayout) view.findViewById(R.id.chat_screen_bubble_all)).setGravity(incoming ? Gravity.LEFT : Gravity.RIGHT);
			view.findViewById(R.id.chat_screen_bubble).setBackgroundResource(incoming ? R.drawable.bubble_inc : R.drawable.bubble_out);

			TextView message = (TextView) view.findViewById(R.id.chat_screen_item_viewText_message);
			EvberenSipClient.setTypeface(message);
			message.setText(Chat.getInstance().replaceEmotionTextWithEmotionIcons(cursor.getString(cursor.getColumnIndex("content"))));

			TextView date = (TextView) view.findViewById(R.id.chat_screen_item_viewText_date);
			// The stored epoch text is formatted using the localised words for today and
			// yesterday.
			date.setText(TimeAndDateUtils.formatDateForDisplay(cursor.getString(cursor.getColumnIndex("created_date")),
					getString(R.string.today), getString(R.string.yesterday)));

			((TextView) view.findViewById(R.id.chat_screen_item_viewText_status)).setText("outgoing-sent".equals(result) ? "\u2713" : "");
		}
	}
}
