package si.evberen.sip.client.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.ldap.LdapMain;
import si.evberen.sip.client.util.StringUtils;

/**
 * Picks numbers from the directory, or a typed one. Extras: "chatType" (given back) and
 * "isOneNumber" (the first number chosen is the result). The result carries the chosen numbers,
 * joined, under "number".
 */
public class ChooseContactNumbersActivity extends Activity {

	private final ArrayList<String> chosenNumbers = new ArrayList<>();
	private boolean isOneNumber;
	private TextView chosenView;
	private NumbersAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_contact_numbers);
		setTitle(R.string.chooseContactsActivity);
		isOneNumber = getIntent().getBooleanExtra("isOneNumber", false);

		chosenView = (TextView) findViewById(R.id.activity_choose_contact_numbers_choosen_numbers);
		adapter = new NumbersAdapter(this);
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				choose(adapter.getItem(position)[2]);
			}
		});

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				done();
			}
		});
		findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		new LoadNumbers().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_choose_contact_numbers_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add_number:
			showAddNumberDialog();
			return true;
		case R.id.clear:
			chosenNumbers.clear();
			chosenView.setText("");
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void showAddNumberDialog() {
		View v = LayoutInflater.from(this).inflate(R.layout.activity_choose_contact_numbers_dialog, null);
		((TextView) v.findViewById(R.id.dialog_title)).setText(R.string.action_Add_Number);
		final EditText number = (EditText) v.findViewById(R.id.action_add_number);
		new AlertDialog.Builder(this)
				.setView(v)
				.setPositiveButton(R.string.done_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String typed = number.getText().toString().trim();
						if (!TextUtils.isEmpty(typed)) {
							choose(typed);
						}
					}
				})
				.setNegativeButton(R.string.cancel_button, null)
				.show();
	}

	private void choose(String number) {
		if (!chosenNumbers.contains(number)) {
			chosenNumbers.add(number);
		}
		chosenView.setText(StringUtils.GetStringFromArray(chosenNumbers));
		if (isOneNumber) {
			done();
		}
	}

	private void done() {
		if (chosenNumbers.isEmpty()) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("number", StringUtils.GetStringFromArray(chosenNumbers));
			data.putExtra("chatType", getIntent().getIntExtra("chatType", 0));
			setResult(RESULT_OK, data);
		}
		finish();
	}

	/**
	 * Rows of {name, label: number, number, photo}, one for each number of each directory entry,
	 * by name.
	 */
	private class LoadNumbers extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(Void... params) {
			List<String[]> rows = new ArrayList<>();
			GeneralAccount ga = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
			Filter filter = LdapMain.createLdapFilter("*", 0);
			if (filter == null) {
				return rows;
			}
			SearchResult result = LdapMain.getInstance().search(filter, ga.getLdapMaxHits(), false);
			if (result == null || result.getSearchEntries() == null) {
				return rows;
			}
			String[][] fields = {
					{ga.getLdapPhoneNumberField(), getString(R.string.ldap_phone_number)},
					{ga.getLdapShortNumberField(), getString(R.string.ldap_short_number)},
					{ga.getLdapMobileNumberField(), getString(R.string.ldap_mobile_number)},
					{ga.getLdapShortMobileNumberField(), getString(R.string.ldap_short_mobile_number)}};
			List<Entry> entries = new ArrayList<Entry>(result.getSearchEntries());
			Collections.sort(entries, new Comparator<Entry>() {
				@Override
				public int compare(Entry a, Entry b) {
					return StringUtils.getLdapContactName(a).compareToIgnoreCase(StringUtils.getLdapContactName(b));
				}
			});
			for (Entry entry : entries) {
				String name = StringUtils.getLdapContactName(entry);
				for (String[] field : fields) {
					String number = entry.getAttributeValue(field[0]);
					if (!TextUtils.isEmpty(number)) {
						rows.add(new String[] {name, field[1] + ": " + number, number,
								entry.getAttributeValue(ga.getLdapPhotoField())});
					}
				}
			}
			return rows;
		}

		@Override
		protected void onPostExecute(List<String[]> rows) {
			adapter.clear();
			adapter.addAll(rows);
		}
	}

	private class NumbersAdapter extends ArrayAdapter<String[]> {

		NumbersAdapter(Context context) {
			super(context, R.layout.activity_choose_contact_numbers_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.activity_choose_contact_numbers_item, parent, false);
			}
			String[] row = getItem(position);
			// the capital letter heads the first row of each letter
			String letter = row[0].isEmpty() ? "" : row[0].substring(0, 1).toUpperCase();
			TextView capital = (TextView) v.findViewById(R.id.activity_choose_contact_numbers_item_textView_capital);
			capital.setText(letter);
			capital.setVisibility(position > 0 && getItem(position - 1)[0].toUpperCase().startsWith(letter)
					? View.GONE : View.VISIBLE);
			EvberenSipClient.setAvatar(row[3], (ImageView) v.findViewById(R.id.activity_choose_contact_numbers_item_imageView_avatar));
			TextView name = (TextView) v.findViewById(R.id.activity_choose_contact_numbers_item_textView_displayname);
			EvberenSipClient.setTypeface(name);
			name.setText(row[0] + "\n" + row[1]);
			return v;
		}
	}
}
