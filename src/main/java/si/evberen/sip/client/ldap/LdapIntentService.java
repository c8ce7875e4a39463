package si.evberen.sip.client.ldap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.SearchResult;

import org.greenrobot.eventbus.EventBus;

/**
 * Looks a number up in the directory off the main thread. The found Entry is posted on EventBus;
 * a number the directory lacks is posted as an EntryNotFound.
 */
public class LdapIntentService extends IntentService {

    private static final String ACTION_GET_LDAP_ENTRY = "si.evberen.sip.client.ldap.action.GET_LDAP_ENTRY";
    private static final String EXTRA_NUMBER = "si.evberen.sip.client.ldap.extra.NUMBER";

    /** Posted when the directory holds no entry for the number. */
    public static class EntryNotFound {
        public final String number;

        public EntryNotFound(String number) {
            this.number = number;
        }
    }

    public LdapIntentService() {
        super("LdapIntentService");
    }

    public static void startActionGetLdapEntry(Context context, String number) {
        Intent intent = new Intent(context, LdapIntentService.class);
        intent.setAction(ACTION_GET_LDAP_ENTRY);
        intent.putExtra(EXTRA_NUMBER, number);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_GET_LDAP_ENTRY.equals(intent.getAction())) {
            return;
        }
        final String number = intent.getStringExtra(EXTRA_NUMBER);
        final Filter filter = LdapMain.createLdapFilter(number, LdapMain.SEARCH_BY_PHONE_NUMBER);
        final SearchResult result = filter == null ? null : LdapMain.getInstance().search(filter, 1, false);

        if (result != null && result.getEntryCount() > 0) {
            EventBus.getDefault().post(result.getSearchEntries().get(0));
        } else {
            EventBus.getDefault().post(new EntryNotFound(number));
        }
    }
}
