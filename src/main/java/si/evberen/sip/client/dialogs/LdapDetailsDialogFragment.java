/*
 * Shows one directory entry as a titled list of label and value rows and tells its owner when it
 * closes. The caller passes the entry and a handler to newInstance, which keeps them in fields.
 * onCreateView reads the attribute names from the general account under preference tag 1 and adds
 * a row for each of ten fields that has a value. onDismiss then posts an empty message to the
 * handler.
 */
package si.evberen.sip.client.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unboundid.ldap.sdk.Entry;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.R;
import si.evberen.sip.client.data.GeneralAccount;
import si.evberen.sip.client.util.StringUtils;

/**
 * Shows a directory entry's fields; on dismiss it sends a message to the handler it was given.
 */
public class LdapDetailsDialogFragment extends DialogFragment {

    private Entry entry;
    private Handler dismissHandler;

    /**
     * Entry and handler go only into fields, not into the arguments bundle, so the dialog must be
     * made through this factory.
     */
    public static LdapDetailsDialogFragment newInstance(Entry entry, Handler dismissHandler) {
        LdapDetailsDialogFragment dialog = new LdapDetailsDialogFragment();
        dialog.entry = entry;
        dialog.dismissHandler = dismissHandler;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ldap_screen_details_dialog, container, false);
        GeneralAccount ga = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        // The title is the name StringUtils derives from the entry.
        getDialog().setTitle(StringUtils.getLdapContactName(entry));

        LinearLayout list = (LinearLayout) v.findViewById(R.id.list);
        // Rows appear in this order, first name through email; display name, uid, presence id and
        // photo get no row.
        addItem(inflater, list, R.string.ldap_first_name, ga.getLdapFirstNameField());
        addItem(inflater, list, R.string.ldap_middle_name, ga.getLdapMiddleNameField());
        addItem(inflater, list, R.string.ldap_last_name, ga.getLdapLastNameField());
        addItem(inflater, list, R.string.ldap_title, ga.getLdapTitleField());
        addItem(inflater, list, R.string.ldap_department, ga.getLdapDepartmentField());
        addItem(inflater, list, R.string.ldap_phone_number, ga.getLdapPhoneNumberField());
        addItem(inflater, list, R.string.ldap_short_number, ga.getLdapShortNumberField());
        addItem(inflater, list, R.string.ldap_mobile_number, ga.getLdapMobileNumberField());
        addItem(inflater, list, R.string.ldap_short_mobile_number, ga.getLdapShortMobileNumberField());
        addItem(inflater, list, R.string.ldap_email_address, ga.getLdapMailField());
        return v;
    }

    // One row per field the entry has a value for
    private void addItem(LayoutInflater inflater, LinearLayout list, int descId, String attribute) {
        // A missing attribute gives null, which is skipped like an empty value, so the list can
        // end up with no rows.
        String value = entry.getAttributeValue(attribute);
        if (StringUtils.isNullOrEmpty(value)) {
            return;
        }
        View item = inflater.inflate(R.layout.fragment_ldap_screen_details_dialog_item, list, false);
        TextView desc = (TextView) item.findViewById(R.id.screen_tab_ldap_details_item_desc);
        TextView val = (TextView) item.findViewById(R.id.screen_tab_ldap_details_item_val);
        desc.setText(descId);
        val.setText(value);
        EvberenSipClient.setTypeface(desc);
        EvberenSipClient.setTypeface(val);
        list.addView(item);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Message code 0 with no payload, sent on every dismissal, whether by the back key, a
        // touch outside or code.
        dismissHandler.sendEmptyMessage(0);
    }
}
