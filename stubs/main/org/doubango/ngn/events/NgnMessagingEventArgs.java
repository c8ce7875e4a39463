/* Stand-in for the doubango NGN library's NgnMessagingEventArgs: written from this project's callers. */
package org.doubango.ngn.events;

import android.os.Parcel;

/** Broadcast with the extras EXTRA_REMOTE_PARTY (the other side's URI) and EXTRA_RECEIVE_PARTY (ours). */
public class NgnMessagingEventArgs extends NgnEventArgs {
    public static final String ACTION_MESSAGING_EVENT = "org.doubango.ngn.events.NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";
    public static final String EXTRA_REMOTE_PARTY = "org.doubango.ngn.events.NgnMessagingEventArgs.EXTRA_REMOTE_PARTY";
    public static final String EXTRA_RECEIVE_PARTY = "org.doubango.ngn.events.NgnMessagingEventArgs.EXTRA_RECEIVE_PARTY";

    private final NgnMessagingEventTypes mType;
    private final byte[] mPayload;
    private final String mContentType;

    public NgnMessagingEventArgs(long sessionId, NgnMessagingEventTypes type, String phrase, byte[] payload, String contentType) {
        super(sessionId, phrase);
        mType = type;
        mPayload = payload;
        mContentType = contentType;
    }

    private NgnMessagingEventArgs(Parcel in) {
        super(in);
        mType = NgnMessagingEventTypes.values()[in.readInt()];
        mPayload = in.createByteArray();
        mContentType = in.readString();
    }

    public NgnMessagingEventTypes getEventType() {
        return mType;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public String getContentType() {
        return mContentType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType.ordinal());
        dest.writeByteArray(mPayload);
        dest.writeString(mContentType);
    }

    public static final Creator<NgnMessagingEventArgs> CREATOR = new Creator<NgnMessagingEventArgs>() {
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            return new NgnMessagingEventArgs(in);
        }

        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };
}
