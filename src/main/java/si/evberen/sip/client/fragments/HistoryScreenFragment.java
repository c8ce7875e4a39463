/*
 * Shows the call history as a searchable list. The rows are built from the engine's history
 * events, and events to or from the account's balance and remaining-minutes numbers are removed.
 * The fragment observes the history service between onResume and onPause, and each change redraws
 * the list on the UI thread. Between onStart and onStop it is registered on the EventBus, which
 * brings LDAP lookup results and presence changes. Tapping a row starts an LDAP lookup for that
 * number, and the reply opens either an LDAP dialog or a history dialog. The options menu offers
 * search, a popup to filter by call type, clearing all history and logout, and the context menu
 * deletes an entry or opens it in the contacts app.
 */
package si.evberen.sip.client.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SearchView;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.sip.NgnSubscriptionSession;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.PresenceManager;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.dialogs.LdapDialogFragment;
import si.evberen.sip.client.ldap.LdapIntentService;
import si.evberen.sip.client.session.MySubscriptionSession;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.TimeAndDateUtils;

public class HistoryScreenFragment extends ListFragment implements Observer {

    private static final String TAG = HistoryScreenFragment.class.getCanonicalName();
    /**
     * Maps each call-type popup item id to the history status it filters on; a popup item whose id
     * is not a key here makes the list show all events again.
     */
    private static final SparseArray<NgnHistoryEvent.StatusType> callTypes = new SparseArray<NgnHistoryEvent.StatusType>() {
        {
            put(R.id.type_dialed_calls, NgnHistoryEvent.StatusType.Outgoing);
            put(R.id.type_missed_calls, NgnHistoryEvent.StatusType.Missed);
            put(R.id.type_received_calls, NgnHistoryEvent.StatusType.Incoming);
        }
    };

    private List<NgnHistoryEvent> historyEvents;
    /**
     * Shared engine that supplies and deletes history events and provides the observable history
     * service.
     */
    private final Engine engine = Engine.getInstance();
    private CustomArrayAdapter customArrayAdapter;

    public static HistoryScreenFragment newInstance() {
        final HistoryScreenFragment historyScreen = new HistoryScreenFragment();
        historyScreen.setHasOptionsMenu(true);

        return historyScreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.fragment_history_screen, container, false);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Builds a fresh adapter over the whole history, with the balance numbers removed, and
     * installs it, which drops any search filter in effect. The list comes from
     * removeBalanceEventsFromHistory, which replaces historyEvents, so the engine list read on the
     * line before is overwritten.
     */
    private void fillData() {
        historyEvents = engine.getHistoryEvents();
        EvberenSipClient.getGeneralAccountPreferences();
        removeBalanceEventsFromHistory();
        customArrayAdapter = new CustomArrayAdapter(getActivity(), historyEvents);
        customArrayAdapter.setNotifyOnChange(true);
        setListAdapter(customArrayAdapter);

    }

    /**
     * Shows only events of one status. Balance-number events are not stripped on this path, and
     * the new adapter starts with no search filter.
     */
    private void fillData(NgnHistoryEvent.StatusType statusType) {
        historyEvents = engine.getHistoryEvents(statusType);
        customArrayAdapter = new CustomArrayAdapter(getActivity(), historyEvents);
        customArrayAdapter.setNotifyOnChange(true);
        setListAdapter(customArrayAdapter);
    }

    @Override
    public void update(Observable observable, Object data) {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                removeBalanceEventsFromHistory();
                customArrayAdapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getString(R.string.history_tab));
        // Paired with deleteObserver in onPause, so history changes are only handled while the
        // fragment is resumed.
        engine.getHistoryService().getObservableEvents().addObserver(this);
        if (this.logType != null) {
            this.logType.setIcon(R.drawable.ic_menu_log_all_calls);
            this.selectedCallType = null;
        }
        fillData();
        registerForContextMenu(getListView());
        getActivity().setProgressBarIndeterminateVisibility(false);
        engine.cancelMCNotif();
        // dismissDialog throws when no dialog with this id was shown through the activity, so any
        // exception here is ignored.
        try {
            getActivity().dismissDialog(DIALOG_SELECTION_ID);
        } catch (Exception e) {

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        engine.getHistoryService().getObservableEvents().deleteObserver(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so LDAP and presence events posted while
        // stopped do not reach this fragment.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (engine.checkConnectivity()) {
            selectedNumber = ((TextView) v.findViewById(R.id.screen_tab_history_item_av_textView_number)).getText()
                    .toString();
            try {
                selectedNumber = selectedNumber.replaceFirst("sip:", "").split("@")[0];
            } catch (final Exception e) {
                // do nothing
            }

            // The answer comes back through the EventBus to onLdapEntryLoaded or
            // onLdapEntryNotFound, which read selectedNumber, so this field must keep its value
            // until then.
            LdapIntentService.startActionGetLdapEntry(getActivity(), selectedNumber);
        }
    }

    /**
     * Context menu ids. DELETE_ID equals Menu.FIRST and ADD_EDIT_ID is the next value.
     */
    private static final int DELETE_ID = Menu.FIRST;
    private static final int ADD_EDIT_ID = Menu.FIRST + 1;
    private String selectedNumber;
    /**
     * Id of the popup item last chosen in the call-type menu, or null when the list shows all
     * calls.
     */
    private Integer selectedCallType;
    private static final int EDIT_CONTACT_REQUEST = 101;

    /**
     * Toolbar item whose icon shows the current call-type filter. It is set in
     * onPrepareOptionsMenu and is null until the menu has been prepared.
     */
    private MenuItem logType;

    private SearchView searchView;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.historyentryopt));
        menu.add(0, DELETE_ID, 0, getString(R.string.deletehistoryentry));
        menu.add(0, ADD_EDIT_ID, 1, getString(R.string.editcontact));
    }

    public static final int DIALOG_SELECTION_ID = 1;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case DELETE_ID:
                // Read when the menu item is chosen rather than when the dialog is confirmed, so
                // the event to delete is fixed even if the list changes while the dialog is open.
                final NgnHistoryEvent selectedEvent = customArrayAdapter.getItem(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.deletehistorydialogtitle)).setCancelable(false)
                        .setPositiveButton(getString(R.string.deletehistorydialogyes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes the call of the pressed row, taken from the adapter
                                // when the menu item was chosen. The list is then rebuilt from
                                // the engine without any type or search filter.
                                engine.removeHistoryEvent(selectedEvent);
                                fillData();

                            }
                        }).setNegativeButton(getString(R.string.deletehistorydialogno), null).show();
                return true;
            case ADD_EDIT_ID:
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                final NgnHistoryEvent event = customArrayAdapter.getItem(info.position);
                Intent iEdit;
                // A known contact is opened for editing through its contacts URI. Otherwise an
                // insert-or-edit intent is prefilled with the history number as phone and the
                // resolver's name for it as name. The extra asks the contacts editor to return
                // when saving is done.
                final String contactId = EvberenSipClient.getContactId(event.getDisplayName());
                if (contactId == null) {
                    iEdit = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                    iEdit.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    iEdit.putExtra("finishActivityOnSaveCompleted", true);
                    iEdit.putExtra(ContactsContract.Intents.Insert.PHONE, event.getDisplayName());
                    iEdit.putExtra(ContactsContract.Intents.Insert.NAME, MainService.phoneNumberResolver.get(event.getDisplayName()));
                } else {
                    final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);
                    iEdit = new Intent(Intent.ACTION_EDIT);
                    iEdit.setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                    iEdit.putExtra("finishActivityOnSaveCompleted", true);
                }
                startActivityForResult(iEdit, EDIT_CONTACT_REQUEST);
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onPrepareOptionsMenu(final Menu menu) {

        menu.clear();

        final MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.menu_history_screen, menu);

        final MenuItem searchItem = menu.findItem(R.id.searchhistory);
        searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                customArrayAdapter.getFilter().filter(newText);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting runs the same filter and clears focus so the soft keyboard closes.
                // Returning true marks the submit as handled.
                customArrayAdapter.getFilter().filter(query);
                searchView.clearFocus();
                return true;
            }
        });

        logType = menu.findItem(R.id.log_type);

    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.exit:
                // Assumes the host activity is a MainActivity. Logout runs before the activity is
                // finished.
                final MainActivity activity = (MainActivity) getActivity();
                activity.onLogout();
                getActivity().finish();
                return true;

            case R.id.delete_history:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.deleteentirehistorydialogtitle))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.deleteentirehistorydialogyes), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Deletes every history event in the engine and then rebuilds the
                                // list, which clears any type or search filter.
                                engine.removeAllHistory();
                                fillData();
                            }
                        }).setNegativeButton(getString(R.string.deleteentirehistorydialogno), null).show();
                return true;

            case R.id.log_type:
                // The popup is anchored to the toolbar view of the log_type item, so that view
                // must exist in the activity layout when this runs.
                final PopupMenu logTypeMenu = new PopupMenu(getActivity(), getActivity().findViewById(R.id.log_type));
                logTypeMenu.inflate(R.menu.menu_call_history_type);
                logTypeMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // Choosing the type already selected does nothing. Otherwise the toolbar
                        // icon takes the chosen item's icon, and the list is reloaded for the
                        // mapped status or in full.
                        if ((selectedCallType == null) || (item.getItemId() != selectedCallType)) {
                            logType.setIcon(item.getIcon());

                            if (callTypes.get(item.getItemId()) != null) {
                                HistoryScreenFragment.this.fillData(callTypes.get(item.getItemId()));
                            } else {
                                HistoryScreenFragment.this.fillData();
                            }

                            selectedCallType = item.getItemId();
                        }
                        return true;
                    }
                });

                // Force the popup menu to show icons
                try {
                    // PopupMenu does not show item icons by default. Reflection reaches its
                    // private mPopup helper and calls setForceShowIcon(true). Any failure, such as
                    // a missing field or method, is ignored and the popup opens without icons.
                    final Field menuFieldPopup = logTypeMenu.getClass().getDeclaredField("mPopup");
                    menuFieldPopup.setAccessible(true);
                    Object menuPopupHelper = menuFieldPopup.get(logTypeMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                } catch (final Exception e) {
                    // ignore
                }

                logTypeMenu.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reloads the full history from the engine into historyEvents and removes, through its
     * iterator, each event whose URL-decoded display name equals the account's balance number or
     * its remaining-minutes number. The do-while is guarded by the isEmpty check, so next() is
     * only called when at least one element exists.
     */
    private void removeBalanceEventsFromHistory() {
        historyEvents = engine.getHistoryEvents();
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        if (!historyEvents.isEmpty()) {
            Iterator<NgnHistoryEvent> iterator = historyEvents.iterator();
            do {
                NgnHistoryEvent event = iterator.next();
                String displayName = StringUtils.decodeUrlCharacters(event.getDisplayName());
                if (displayName != null && (displayName.equals(generalAccount.getBalanceNumber()) || displayName.equals(generalAccount.getRemainingMinutesNumber())))
                    iterator.remove();
            }
            while (iterator.hasNext());
        }

    }

    @Subscribe
    public void onLdapEntryLoaded(final Entry entry) {

        if (entry != null) {
            LdapDialogFragment ldapDialog = LdapDialogFragment.newInstance(entry, selectedNumber);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ldapDialog.show(ft, "LdapDialogFragment");
        }
    }

    @Subscribe
    public void onLdapEntryNotFound(final LdapIntentService.EntryNotFound notFound) {
        HistoryDialogFragment.newInstance(notFound.number).show(getFragmentManager(), "HistoryDialogFragment");
    }

    @Subscribe
    public void onNewPresenceStatus(final PresenceData presenceData) {
        if (isVisible()) {
            customArrayAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Keeps two lists. historyEvents is the full list given at construction and is the source for
     * filtering. objects is the list being shown, either the same list or a filtered copy.
     * getCount, getItem and getView all read objects, so positions always refer to the visible
     * rows.
     */
    private class CustomArrayAdapter extends ArrayAdapter<NgnHistoryEvent> implements Filterable {
        private final Context context;
        private final List<NgnHistoryEvent> historyEvents;
        private Filter filter;
        private List<NgnHistoryEvent> objects;

        public CustomArrayAdapter(Context context, List<NgnHistoryEvent> historyEvents) {

            super(context, R.layout.fragment_history_screen_history_item, historyEvents);
            this.context = context;
            this.historyEvents = historyEvents;
            objects = historyEvents;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.fragment_history_screen_history_item, parent, false);
                ViewHolder viewHolder = new ViewHolder();
                viewHolder.avatar = (ImageView) rowView.findViewById(R.id.avatar);
                viewHolder.presenceIcon = (ImageView) rowView.findViewById(R.id.presence_icon);
                viewHolder.remote = (TextView) rowView.findViewById(R.id.screen_tab_history_item_av_textView_remote);
                EvberenSipClient.setTypeface(viewHolder.remote);
                viewHolder.number = (TextView) rowView.findViewById(R.id.screen_tab_history_item_av_textView_number);
                EvberenSipClient.setTypeface(viewHolder.number);
                viewHolder.date = (TextView) rowView.findViewById(R.id.screen_tab_history_item_av_textView_date);
                EvberenSipClient.setTypeface(viewHolder.date);
                viewHolder.image = (ImageView) rowView.findViewById(R.id.screen_tab_history_item_av_imageView_type);
                EvberenSipClient.setTypeface(viewHolder.image);

                rowView.setTag(viewHolder);
            }

            ViewHolder holder = (ViewHolder) rowView.getTag();
            // The resolver maps a number to a contact name. A null result means no name is known,
            // and the raw number is shown instead.
            final String resolvedName = MainService.phoneNumberResolver.get(objects.get(position).getDisplayName());
            EvberenSipClient.setContactAvatar(getActivity(), resolvedName, holder.avatar);

            // Subscribes to the presence of each number as its row is drawn. The current status
            // sets the presence icon, and a null status clears it with background resource 0.
            MySubscriptionSession.getInstance().subscribe(StringUtils.makeImpu(objects.get(position).getDisplayName()), NgnSubscriptionSession.EventPackageType.Presence);
            final String status = PresenceManager.getInstance().getStatus(objects.get(position).getDisplayName());
            if (status != null) {
                holder.presenceIcon.setBackgroundResource(Presence.getStatusIcon(status));
            } else {
                holder.presenceIcon.setBackgroundResource(0);
            }
            // Display names may carry "%23", which is shown as "#". For example, "%23100" appears
            // as "#100" in both text views.
            holder.remote.setText(resolvedName == null ? objects.get(position).getDisplayName().replace("%23", "#") : resolvedName);
            holder.number.setText(objects.get(position).getDisplayName().replace("%23", "#"));

            // Shows the formatted start time, where today and yesterday use the given labels,
            // followed by the call duration in parentheses, for example "Today (00:42)".
            holder.date.setText(TimeAndDateUtils.formatDateForDisplay(objects.get(position).getStartTime(), getString(R.string.today),
                    getString(R.string.yesterday)) + " ("
                    + TimeAndDateUtils.calculateDuration(objects.get(position).getStartTime(), objects.get(position).getEndTime()) + ")");
            NgnHistoryEvent.StatusType callStatus = objects.get(position).getStatus();

            if (callStatus == NgnHistoryEvent.StatusType.Missed) {
                holder.image.setImageResource(R.drawable.sym_call_missed);
            }
            if (callStatus == NgnHistoryEvent.StatusType.AnsweredElsewhere) {
                holder.image.setImageResource(R.drawable.sym_call_incoming_blue);
            }
            if (callStatus == NgnHistoryEvent.StatusType.Incoming) {
                holder.image.setImageResource(R.drawable.sym_call_incoming);
            }
            if (callStatus == NgnHistoryEvent.StatusType.Outgoing) {
                holder.image.setImageResource(R.drawable.sym_call_outgoing);
            }
            return rowView;
        }

        @Override
        public int getCount() {
            return objects.size();
        }

        @Override
        public NgnHistoryEvent getItem(int position) {
            return objects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position in the visible list.
            return position;
        }

        @Override
        public Filter getFilter() {
            if (filter == null) {
                filter = new CustomFilter();
            }
            return filter;
        }

        private class CustomFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                String constraintStr = constraint.toString().toLowerCase(Locale.getDefault());
                if (constraint != null && constraint.length() != 0) {
                    List<NgnHistoryEvent> newValues = new ArrayList<NgnHistoryEvent>();
                    for (int i = 0; i < historyEvents.size(); i++) {
                        NgnHistoryEvent item = historyEvents.get(i);
                        if (item.getDisplayName().contains(constraint) || EvberenSipClient.resolveDisplayNameByNumber(item.getDisplayName())
                                .toLowerCase(Locale.getDefault()).contains(constraintStr)) {
                            newValues.add(item);
                        }
                    }
                    results.values = newValues;
                    results.count = newValues.size();
                } else {
                    results.values = historyEvents;
                    results.count = historyEvents.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                objects = (List<NgnHistoryEvent>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Holds the child views of one history row so that getView does not repeat findViewById on
     * recycled rows.
     */
    static class ViewHolder {
        private TextView remote;
        private TextView number;
        private TextView date;
        private ImageView image;
        private ImageView avatar;
        private ImageView presenceIcon;
    }
}
