/* Stand-in for the doubango NGN library's NgnSubscriptionEventTypes: written from this project's callers. */
package org.doubango.ngn.events;

public enum NgnSubscriptionEventTypes {
    SUBSCRIPTION_OK,
    SUBSCRIPTION_NOK,
    UNSUBSCRIPTION_OK,
    INCOMING_NOTIFY
}
