/* Stand-in for the doubango NGN library's NgnUriUtils: written from this project's callers. */
package org.doubango.ngn.utils;

public class NgnUriUtils {

    /**
     * The user part of a SIP or tel URI ("Name" &lt;sip:123@realm&gt; gives 123); a plain number is
     * returned as it is; null gives null.
     */
    public static String getDisplayName(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        final int lt = s.indexOf('<');
        if (lt >= 0) {
            final int gt = s.indexOf('>', lt);
            s = s.substring(lt + 1, gt > lt ? gt : s.length());
        }
        if (s.startsWith("sip:") || s.startsWith("tel:")) {
            s = s.substring(4);
        } else if (s.startsWith("sips:")) {
            s = s.substring(5);
        }
        final int at = s.indexOf('@');
        if (at >= 0) {
            s = s.substring(0, at);
        }
        final int semi = s.indexOf(';');
        return semi >= 0 ? s.substring(0, semi) : s;
    }
}
