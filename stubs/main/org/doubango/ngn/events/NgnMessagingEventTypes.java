/* Stand-in for the doubango NGN library's messaging event types: written from this project's callers. */
package org.doubango.ngn.events;

public enum NgnMessagingEventTypes {
    INCOMING,
    OUTGOING,
    SUCCESS,
    FAILURE
}
