/* Stand-in for the doubango NGN library's NgnHistoryEvent (call entries): written from this project's callers. */
package org.doubango.ngn.model;

import org.doubango.ngn.services.impl.NgnHistoryService;
import org.doubango.ngn.utils.NgnUriUtils;

public class NgnHistoryEvent {
    public enum StatusType {
        Outgoing,
        Incoming,
        Missed,
        AnsweredElsewhere
    }

    private final String mRemoteParty;
    private final StatusType mStatus;
    private final long mStartTime;
    private final long mEndTime;
    private boolean mSeen;

    public NgnHistoryEvent(String remoteParty, StatusType status, long startTime, long endTime) {
        this(remoteParty, status, startTime, endTime, false);
    }

    public NgnHistoryEvent(String remoteParty, StatusType status, long startTime, long endTime, boolean seen) {
        mSeen = seen;
        mRemoteParty = remoteParty;
        mStatus = status;
        mStartTime = startTime;
        mEndTime = endTime;
    }

    /** The other party's URI. */
    public String getRemoteParty() {
        return mRemoteParty;
    }

    /** The other party's number (the user part of its URI). */
    public String getDisplayName() {
        return NgnUriUtils.getDisplayName(mRemoteParty);
    }

    public StatusType getStatus() {
        return mStatus;
    }

    /** Epoch millis: when the call was answered, or when it started ringing if it never was. */
    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public boolean isSeen() {
        return mSeen;
    }

    /** Kept with the history. */
    public void setSeen(boolean seen) {
        if (mSeen != seen) {
            mSeen = seen;
            NgnHistoryService.saveCurrent();
        }
    }
}
