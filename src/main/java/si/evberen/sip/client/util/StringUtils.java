/*
 * String helpers for the SIP client. They reduce SIP or tel URIs and directory phone values to
 * bare numbers and build URIs back in the provisioned realm. They also compose contact names from
 * LDAP entries, using attribute names taken from the general account preferences, and pull the
 * text out of SIP Reason headers. Comma-separated party lists are converted to and from lists, and
 * makeAliases fills MainService's shared number resolver with the account display names.
 */
package si.evberen.sip.client.util;

import android.text.TextUtils;

import com.unboundid.ldap.sdk.Entry;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import si.evberen.sip.client.EvberenSipClient;
import si.evberen.sip.client.MainService;
import si.evberen.sip.client.data.Account;
import si.evberen.sip.client.data.GeneralAccount;

public class StringUtils {
    /**
     * Captures the quoted text after text= up to the next double quote, e.g. cause=486;text="Busy
     * Here" gives Busy Here.
     */
    private static final Pattern REASON_TEXT = Pattern.compile("text=\"([^\"]*)\"");

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNumeric(String s) {
        // matches() must cover the whole string: an optional leading plus, then at least one
        // digit. "+386123" passes; "" and "12 3" fail.
        return s != null && s.matches("\\+?\\d+");
    }

    /** Joins the non-empty parts with single spaces. */
    public static String glue(String first, String middle, String last) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[] { first, middle, last }) {
            // Null or empty parts add no separator, and each kept part is trimmed. glue("First",
            // null, " Last ") gives "First Last"; three nulls give "".
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    /** "sip:123@realm" or "tel:123" -> "123". */
    public static String getNumberFromImpu(String impu) {
        if (impu == null) {
            return null;
        }
        String number = impu.trim();
        // The scheme is cut at the first colon and the host at the first '@'. Input with neither
        // comes back trimmed but otherwise unchanged.
        int colon = number.indexOf(':');
        if (colon >= 0) {
            number = number.substring(colon + 1);
        }
        int at = number.indexOf('@');
        if (at >= 0) {
            number = number.substring(0, at);
        }
        return number;
    }

    /** The number as a SIP URI in the provisioned realm. */
    public static String makeImpu(String number) {
        // The realm is read from the general account preferences on every call, and the argument
        // is used exactly as given.
        return "sip:" + number + "@" + EvberenSipClient.getGeneralAccountPreferences().getSipRealm();
    }

    /** A directory phone value without its separators ("+386 1 234-56" -> "+386123456"). */
    public static String getNumberFromLdapString(String s) {
        if (s == null) {
            return null;
        }
        // Removes whitespace, hyphens, parentheses, slashes and dots; a leading plus is kept.
        return s.replaceAll("[\\s\\-()/.]", "");
    }

    /** First, middle and last name of the entry, else its display name. */
    public static String getLdapContactName(Entry entry) {
        GeneralAccount generalAccount = EvberenSipClient.getGeneralAccountPreferences();
        String name = glue(entry.getAttributeValue(generalAccount.getLdapFirstNameField()),
                entry.getAttributeValue(generalAccount.getLdapMiddleNameField()),
                entry.getAttributeValue(generalAccount.getLdapLastNameField()));
        // The display-name attribute is tried only when all three name parts gave nothing and a
        // display-name field is configured. An entry lacking that attribute yields "".
        if (name.length() == 0 && !TextUtils.isEmpty(generalAccount.getLdapDisplayNameField())) {
            String displayName = entry.getAttributeValue(generalAccount.getLdapDisplayNameField());
            name = displayName != null ? displayName : "";
        }
        return name;
    }

    /** The text of a SIP Reason header (cause=...;text="...") or the whole value when it has none. */
    public static String parseSipReasonErrorMessage(String reason) {
        Matcher m = REASON_TEXT.matcher(reason);
        // Without a text parameter, the whole header value is returned unchanged.
        return m.find() ? m.group(1) : reason;
    }

    public static String decodeUrlCharacters(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    /** Splits a comma separated list of parties. */
    public static ArrayList<String> GetArrayFromString(String s) {
        ArrayList<String> list = new ArrayList<String>();
        // Blank entries are dropped and the others trimmed, so " a, ,b" gives [a, b]; an empty
        // string gives an empty list.
        for (String part : s.split(",")) {
            if (part.trim().length() > 0) {
                list.add(part.trim());
            }
        }
        return list;
    }

    /** The user part (number) of each URI. */
    public static ArrayList<String> GetArrayNamesFromUris(ArrayList<String> uris) {
        ArrayList<String> names = new ArrayList<String>();
        for (String uri : uris) {
            // Keeps the input order, passing each entry through getNumberFromImpu.
            names.add(getNumberFromImpu(uri));
        }
        return names;
    }

    public static String GetStringFromArray(ArrayList<String> list) {
        // Joins with bare commas, so GetArrayFromString splits the result back into the same
        // entries when none of them contains a comma.
        return TextUtils.join(",", list);
    }

    /** Own account numbers resolve to the account display names. */
    public static void makeAliases() {
        for (Account account : EvberenSipClient.getAllAccountPreferences()) {
            // Accounts missing a user name or a display name are skipped. A later account with the
            // same user name replaces the earlier mapping.
            if (!TextUtils.isEmpty(account.getUserName()) && !TextUtils.isEmpty(account.getDisplayName())) {
                MainService.phoneNumberResolver.put(account.getUserName(), account.getDisplayName());
            }
        }
    }
}
