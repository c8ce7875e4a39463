/* Stand-in for the doubango NGN library's invite event types: written from this project's callers. */
package org.doubango.ngn.events;

public enum NgnInviteEventTypes {
    INCOMING,
    INPROGRESS,
    RINGING,
    EARLY_MEDIA,
    CONNECTED,
    TERMWAIT,
    TERMINATED,
    LOCAL_HOLD_OK,
    LOCAL_HOLD_NOK,
    LOCAL_RESUME_OK,
    LOCAL_RESUME_NOK,
    REMOTE_HOLD,
    LOCAL_TRANSFER_ACCEPTED,
    LOCAL_TRANSFER_FAILED,
    LOCAL_TRANSFER_COMPLETED,
    REMOTE_DEVICE_INFO_CHANGED,
    SIP_RESPONSE
}
