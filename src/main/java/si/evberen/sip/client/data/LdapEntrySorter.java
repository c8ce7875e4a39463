/*
 * Orders directory entries for display, using attribute names from the general account saved under
 * index 1. Department or Title compares that attribute first and breaks ties by display name; any
 * other option compares display names only. Comparison ignores case, and entries without a value
 * go after those that have one.
 */
package si.evberen.sip.client.data;

import com.unboundid.ldap.sdk.Entry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.evberen.sip.client.EvberenSipClient;

/**
 * Sorts directory entries by display name, or by department or title and then display name, so
 * that equal keys lie next to each other under one section header.
 */
public class LdapEntrySorter {

    private static LdapEntrySorter instance;

    public static LdapEntrySorter getInstance() {
        if (instance == null) {
            instance = new LdapEntrySorter();
        }
        return instance;
    }

    public List<Entry> sortEntries(LdapSortOptions sortOptions, List<Entry> entries) {
        // Read on each call, so changed attribute names apply to the next sort.
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences(GeneralAccount.getPreferencesTag(1));
        final String nameField = generalAccount.getLdapDisplayNameField();
        final String keyField;
        if (sortOptions == LdapSortOptions.Department) {
            keyField = generalAccount.getLdapDepartmentField();
        } else if (sortOptions == LdapSortOptions.Title) {
            keyField = generalAccount.getLdapTitleField();
        } else {
            keyField = null;
        }

        // Sorts a copy and leaves the caller's list as it was. The sort is stable, so entries
        // equal on both keys keep their input order.
        List<Entry> sorted = new ArrayList<Entry>(entries);
        Collections.sort(sorted, new Comparator<Entry>() {
            @Override
            public int compare(Entry e1, Entry e2) {
                int result = 0;
                if (keyField != null) {
                    result = compareValues(e1.getAttributeValue(keyField), e2.getAttributeValue(keyField));
                }
                if (result == 0) {
                    result = compareValues(e1.getAttributeValue(nameField), e2.getAttributeValue(nameField));
                }
                return result;
            }
        });
        return sorted;
    }

    // Missing or empty values go last
    private static int compareValues(String a, String b) {
        boolean aEmpty = a == null || a.isEmpty();
        boolean bEmpty = b == null || b.isEmpty();
        if (aEmpty || bEmpty) {
            // Example: null against "Sales" gives 1, so the null entry goes after; two empty
            // values give 0.
            return aEmpty == bEmpty ? 0 : (aEmpty ? 1 : -1);
        }
        return a.compareToIgnoreCase(b);
    }
}
