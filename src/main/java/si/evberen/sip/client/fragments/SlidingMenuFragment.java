/*
 * Builds the drawer menu for whichever SIP account is active. onActivityCreated adds the account
 * drop-down as a list header, wires the presence spinner, the note and the do-not-disturb switch,
 * then calls refresh. refresh rebuilds the rows, shows or hides each control by the account's
 * flags and calls fillAccounts. Picking another account saves it as active and refreshes; picking
 * a status or note publishes it through Presence. Presence events from EventBus, received only
 * between onStart and onStop, update the own status shown.
 */
package si.evberen.sip.client.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import si.evberen.sip.client.Engine;
import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.Presence;
import si.evberen.sip.client.R;
import si.evberen.sip.client.activities.MainActivity;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.data.PresenceData;
import si.evberen.sip.client.util.StringUtils;
import si.evberen.sip.client.util.Ussd;

/**
 * The menu in the drawer: the active-account drop-down, the presence spinner and note (RCS
 * accounts), the do-not-disturb switch (non-PBX accounts) and a row for each screen the account
 * may use.
 */
public class SlidingMenuFragment extends ListFragment {

    /**
     * The menu on screen; the login screen refreshes its account drop-down through it.
     */
    private static SlidingMenuFragment current;

    /**
     * Rows in display order; refresh clears and refills this list, and itemAdapter reads it
     * directly.
     */
    private final List<MenuItems> items = new ArrayList<>();
    private ItemAdapter itemAdapter;
    /**
     * Maps a drop-down position to an index in the full account list, since only registered
     * accounts are listed.
     */
    private final List<Integer> accountIndexes = new ArrayList<>();
    private ArrayAdapter<String> accountAdapter;
    private Spinner accountSpinner;
    private Spinner presenceSpinner;
    private TextView presenceNote;
    private View presenceNoteContainer;
    private View dndLayout;
    private Switch dndSwitch;

    /**
     * Spinner order of the statuses a user may choose.
     */
    private static final Presence.Status[] CHOOSABLE = {Presence.Status.Available, Presence.Status.Away,
            Presence.Status.Busy, Presence.Status.DND, Presence.Status.ClientDefinedOffline};

    /**
     * Does nothing while no menu view exists, before onActivityCreated or after onDestroyView.
     */
    public static void refreshSipAccountDropDown() {
        if (current != null)
            current.fillAccounts();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.sliding_menu_list, container, false);
        presenceSpinner = (Spinner) v.findViewById(R.id.presenceSpinner);
        presenceNote = (TextView) v.findViewById(R.id.presenceNote);
        presenceNoteContainer = v.findViewById(R.id.presence_note_container);
        dndLayout = v.findViewById(R.id.dnd_switch_layout);
        dndSwitch = (Switch) v.findViewById(R.id.enableDND);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set before refresh, so refreshSipAccountDropDown reaches this instance from here on.
        current = this;

        // The drop-down is made in code and added as a list header, so list position 0 is not a
        // menu row; it is added before setListAdapter, which older platform versions require.
        accountSpinner = new Spinner(getActivity());
        accountAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<String>());
        accountAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(accountAdapter);
        getListView().addHeaderView(accountSpinner);
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
                int index = accountIndexes.get(position);
                // onItemSelected also fires for the setSelection calls in fillAccounts; comparing
                // with the active index keeps those from saving again and from refreshing in a
                // loop.
                if (generalAccount.getActiveSipAccount() != index) {
                    generalAccount.setActiveSipAccount(index);
                    // Saved under preference tag 1 before refresh runs, so refresh reads the new
                    // active account.
                    EvberenSipClient.saveGeneralAccountPreferences(generalAccount, GeneralAccount.getPreferencesTag(1));
                    refresh();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        presenceSpinner.setAdapter(new PresenceAdapter(getActivity()));
        presenceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignored while the spinner is hidden, i.e. for accounts without RCS.
                if (presenceSpinner.getVisibility() != View.VISIBLE)
                    return;
                Presence presence = Presence.getInstance();
                // Publishing only on change stops the setSelection in showOwnPresence from
                // republishing the same status; the current note goes along unchanged.
                if (CHOOSABLE[position] != presence.getStatus())
                    presence.publish(CHOOSABLE[position], presence.getNote());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        presenceNoteContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNoteDialog();
            }
        });

        dndSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The setChecked call in refresh also triggers this, saving back the value it just
                // read.
                EvberenSipClient.saveDoNotDisturbSwitch(isChecked);
            }
        });

        itemAdapter = new ItemAdapter(getActivity(), items);
        setListAdapter(itemAdapter);
        refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // EventBus delivers onNewPresenceData only while registered, from onStart to onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // A newer instance may already hold the static slot, so it is cleared only if it still
        // points here.
        if (current == this)
            current = null;
        super.onDestroyView();
    }

    /**
     * Rebuilds the menu for the active account.
     */
    public void refresh() {
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        // Before the first login there is no account yet.
        Account account = EvberenSipClient.getAllAccountPreferences().isEmpty() ? null : EvberenSipClient.getActiveSipAccount();
        // PBX accounts get the Services row and lose the do-not-disturb switch.
        boolean pbx = account != null && account.isPbxEnabled();

        // Example: an RCS account without SMS or PBX, with a balance number set, gives History,
        // Directory, Im, Settings, Help, Balance, Logout.
        items.clear();
        items.add(MenuItems.History);
        items.add(MenuItems.Directory);
        if (account != null && account.isSmsEnabled())
            items.add(MenuItems.Sms);
        if (account != null && account.isRcsEnabled())
            items.add(MenuItems.Im);
        if (pbx)
            items.add(MenuItems.Services);
        items.add(MenuItems.Settings);
        items.add(MenuItems.Help);
        // Balance and remaining-minutes rows depend on the general settings, not the account, so
        // they appear even before the first login when a number is set.
        if (!TextUtils.isEmpty(generalAccount.getBalanceNumber()))
            items.add(MenuItems.Balance);
        if (!TextUtils.isEmpty(generalAccount.getRemainingMinutesNumber()))
            items.add(MenuItems.RemainingMinutes);
        items.add(MenuItems.Logout);
        itemAdapter.notifyDataSetChanged();

        boolean rcs = account != null && account.isRcsEnabled();
        presenceSpinner.setVisibility(rcs ? View.VISIBLE : View.GONE);
        presenceNoteContainer.setVisibility(rcs ? View.VISIBLE : View.GONE);
        // The own status is shown only when Engine.isRegisteredCollection is true; otherwise the
        // spinner keeps its previous selection.
        if (rcs && Engine.getInstance().isRegisteredCollection())
            showOwnPresence();

        dndLayout.setVisibility(pbx ? View.GONE : View.VISIBLE);
        dndSwitch.setChecked(EvberenSipClient.isDoNotDisturbEnabled());

        // The drop-down is refilled last, so accounts registered since the last call appear.
        fillAccounts();
    }

    /**
     * The drop-down lists the registered accounts; choosing one makes it the active account.
     */
    private void fillAccounts() {
        List<Account> accounts = EvberenSipClient.getAllAccountPreferences();
        int active = EvberenSipClient.getGeneralAccountPreferences().getActiveSipAccount();
        // Stays 0 when the active account is not registered, selecting the first listed one.
        // Example: A unregistered, B and C registered, C active give accountIndexes [1, 2] and
        // selection 1.
        int selection = 0;
        accountIndexes.clear();
        accountAdapter.clear();
        for (int i = 0; i < accounts.size(); i++) {
            if (accounts.get(i).isAccountRegistered()) {
                if (i == active)
                    selection = accountIndexes.size();
                accountIndexes.add(i);
                accountAdapter.add(accounts.get(i).getDisplayName());
            }
        }
        // With no registered account the drop-down is hidden and nothing is selected.
        accountSpinner.setVisibility(accountIndexes.isEmpty() ? View.GONE : View.VISIBLE);
        if (!accountIndexes.isEmpty())
            accountSpinner.setSelection(selection);
    }

    private void showOwnPresence() {
        Presence presence = Presence.getInstance();
        // The CHOOSABLE index is the spinner position; a status outside CHOOSABLE leaves the
        // selection as it is.
        for (int i = 0; i < CHOOSABLE.length; i++) {
            if (CHOOSABLE[i] == presence.getStatus())
                presenceSpinner.setSelection(i);
        }
        // An empty note shows the edit_mood_note prompt instead.
        presenceNote.setText(TextUtils.isEmpty(presence.getNote()) ? getString(R.string.edit_mood_note) : presence.getNote());
    }

    private void showNoteDialog() {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.presence_note_dialog, null);
        final EditText noteText = (EditText) v.findViewById(R.id.presenceNote);
        // Prefilled with the current note; Cancel changes nothing.
        noteText.setText(Presence.getInstance().getNote());
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.presence_note_dialog_title)
                .setView(v)
                .setPositiveButton(R.string.presence_note_dialog_update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Presence presence = Presence.getInstance();
                        // The status stays; only the note is republished, then shown.
                        presence.publish(presence.getStatus(), noteText.getText().toString());
                        showOwnPresence();
                    }
                })
                .setNegativeButton(R.string.cancel_button, null)
                .show();
    }

    /**
     * The own-status subscription reports what the network holds for the user.
     */
    @Subscribe
    public void onNewPresenceData(PresenceData presenceData) {
        // Only events for the user's own number, taken from the engine's IMPU, are used; presence
        // of other contacts is ignored here.
        if (presenceData.getNumber().equals(StringUtils.getNumberFromImpu(Engine.getInstance().getImpu()))) {
            // The reported status text is matched against STATUS_NAMES, whose positions are the
            // spinner's; an unknown text changes nothing, and an empty note keeps the text shown.
            for (int i = 0; i < STATUS_NAMES.length; i++) {
                if (STATUS_NAMES[i].equals(presenceData.getStatus()))
                    presenceSpinner.setSelection(i);
            }
            if (!TextUtils.isEmpty(presenceData.getNote()))
                presenceNote.setText(presenceData.getNote());
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the account header, added without data, so its item is null and the click
        // is ignored.
        MenuItems item = (MenuItems) l.getItemAtPosition(position);
        if (item == null)
            return;
        MainActivity activity = (MainActivity) getActivity();

        switch (item) {
            case History:
                activity.showScreen(HistoryScreenFragment.newInstance());
                break;
            case Directory:
                activity.showScreen(LdapScreenFragment.newInstance());
                break;
            case Sms:
                // 1 and 2 are the com_type values messages are stored under.
                activity.showScreen(MessagesHistoryFragment.newInstance(1));
                break;
            case Im:
                activity.showScreen(MessagesHistoryFragment.newInstance(2));
                break;
            case Services:
                activity.showScreen(ServicesFragment.newInstance());
                break;
            case Settings:
                activity.showScreen(MyPreferencesFragment.newInstance());
                break;
            case Help:
                activity.showScreen(HelpScreenFragment.newInstance());
                break;
            case Balance:
                Ussd.getInstance().callBalance(activity);
                break;
            case RemainingMinutes:
                Ussd.getInstance().callMinuteBalance(activity);
                break;
            case Logout:
                activity.onLogout();
                break;
        }
    }

    private class ItemAdapter extends ArrayAdapter<MenuItems> {

        public ItemAdapter(Context context, List<MenuItems> objects) {
            super(context, R.layout.sliding_menu_list_row, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuItems item = getItem(position);

            // Rows are recycled; a new one is inflated only when none is offered.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.sliding_menu_list_row, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
            TextView title = (TextView) convertView.findViewById(R.id.row_title);

            icon.setImageResource(item.iconId);
            title.setText(getString(item.textId));
            EvberenSipClient.setTypeface(title);

            return convertView;
        }
    }

    private class PresenceAdapter extends ArrayAdapter<Presence.Status> {

        public PresenceAdapter(Context context) {
            // The spinner's items are CHOOSABLE itself, so position i is CHOOSABLE[i] and also
            // indexes STATUS_NAMES and STATUS_TEXTS.
            super(context, R.layout.presence_spinner_row, CHOOSABLE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return bind(position, convertView, parent, R.layout.presence_spinner_row);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return bind(position, convertView, parent, R.layout.presence_dropdown_item);
        }

        private View bind(int position, View convertView, ViewGroup parent, int layout) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
            }
            ImageView icon = (ImageView) convertView.findViewById(R.id.presence_icon);
            TextView title = (TextView) convertView.findViewById(R.id.spinner_menu_title);
            // Icon by status name and label by resource id, both by position.
            icon.setImageResource(Presence.getStatusIcon(STATUS_NAMES[position]));
            title.setText(getString(STATUS_TEXTS[position]));
            return convertView;
        }
    }

    /**
     * Per CHOOSABLE entry: the status as Notify reports it (for the icon) and the label.
     */
    private static final String[] STATUS_NAMES = {"available", "away", "busy", "dnd", "offline"};
    /**
     * Needs one entry per CHOOSABLE status, in the same order; the last status is labelled with
     * the invisible string.
     */
    private static final int[] STATUS_TEXTS = {R.string.available, R.string.away, R.string.busy, R.string.dnd,
            R.string.invisible};

    /**
     * Each row's label and icon; refresh decides which rows appear, adding them in this declared
     * order.
     */
    public enum MenuItems {
        History(R.string.history_tab, R.drawable.ic_menu_log_all_calls),
        Directory(R.string.ldap_tab, R.drawable.ic_action_enterprise),
        Sms(R.string.messages_sms_tab, R.drawable.ic_textsms_black_24dp),
        Im(R.string.messages_im_tab, R.drawable.ic_action_instantmessage),
        Services(R.string.services, R.drawable.ic_action_services),
        Settings(R.string.settings, R.drawable.ic_action_settings),
        Help(R.string.help, R.drawable.ic_help_black_24dp),
        Balance(R.string.balance_button, R.drawable.ic_action_balance),
        RemainingMinutes(R.string.balance_minutes, R.drawable.ic_action_icon_minut_balance),
        Logout(R.string.exit_option, R.drawable.ic_action_logout);

        private final int textId;
        private final int iconId;

        MenuItems(int textId, int iconId) {
            this.textId = textId;
            this.iconId = iconId;
        }
    }
}
