/* Stand-in for the doubango NGN library's NgnMsrpEventArgs: written from this project's callers
 * (only its action is listened for; the stand-in network carries no MSRP). */
package org.doubango.ngn.events;

public class NgnMsrpEventArgs {
    public static final String ACTION_MSRP_EVENT = "org.doubango.ngn.events.NgnMsrpEventArgs.ACTION_MSRP_EVENT";
}
