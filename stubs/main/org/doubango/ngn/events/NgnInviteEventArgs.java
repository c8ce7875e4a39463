/* Stand-in for the doubango NGN library's NgnInviteEventArgs: written from this project's callers. */
package org.doubango.ngn.events;

import android.os.Parcel;

import org.doubango.ngn.media.NgnMediaType;

/** Broadcast with the extra "sipCode" (short) when the event carries a SIP answer. */
public class NgnInviteEventArgs extends NgnEventArgs {
    public static final String ACTION_INVITE_EVENT = "org.doubango.ngn.events.NgnInviteEventArgs.ACTION_INVITE_EVENT";
    public static final String EXTRA_SIPCODE = "sipCode";

    private final NgnInviteEventTypes mType;
    private final NgnMediaType mMediaType;

    public NgnInviteEventArgs(long sessionId, NgnInviteEventTypes type, NgnMediaType mediaType, String phrase) {
        super(sessionId, phrase);
        mType = type;
        mMediaType = mediaType;
    }

    private NgnInviteEventArgs(Parcel in) {
        super(in);
        mType = NgnInviteEventTypes.values()[in.readInt()];
        mMediaType = NgnMediaType.values()[in.readInt()];
    }

    public NgnInviteEventTypes getEventType() {
        return mType;
    }

    public NgnMediaType getMediaType() {
        return mMediaType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mMediaType.ordinal());
    }

    public static final Creator<NgnInviteEventArgs> CREATOR = new Creator<NgnInviteEventArgs>() {
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in);
        }

        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };
}
