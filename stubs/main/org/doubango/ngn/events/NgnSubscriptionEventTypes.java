/* Stand-in for the doubango NGN library's NgnSubscriptionEventTypes: written from this project's callers. */
package org.doubango.ngn.events;

public enum NgnSubscriptionEventTypes {
    SUBSCRIPTION_OK,
    SUBSCRIPTION_NOK,
    SUBSCRIPTION_INPROGRESS,
    UNSUBSCRIPTION_OK,
    UNSUBSCRIPTION_NOK,
    UNSUBSCRIPTION_INPROGRESS,
    INCOMING_NOTIFY
}
