/* Stand-in for the doubango NGN library's NgnSubscriptionEventArgs: written from this project's callers. */
package org.doubango.ngn.events;

import android.os.Parcel;

import org.doubango.ngn.sip.NgnSubscriptionSession.EventPackageType;

public class NgnSubscriptionEventArgs extends NgnEventArgs {
    public static final String ACTION_SUBSCRIBTION_EVENT = "org.doubango.ngn.events.NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";

    private final NgnSubscriptionEventTypes mType;
    private final short mSipCode;
    private final byte[] mContent;
    private final String mContentType;
    private final EventPackageType mEventPackage;

    public NgnSubscriptionEventArgs(long sessionId, NgnSubscriptionEventTypes type, short sipCode, String phrase,
                                    byte[] content, String contentType, EventPackageType eventPackage) {
        super(sessionId, phrase);
        mType = type;
        mSipCode = sipCode;
        mContent = content;
        mContentType = contentType;
        mEventPackage = eventPackage;
    }

    private NgnSubscriptionEventArgs(Parcel in) {
        super(in);
        mType = NgnSubscriptionEventTypes.values()[in.readInt()];
        mSipCode = (short) in.readInt();
        mContent = in.createByteArray();
        mContentType = in.readString();
        mEventPackage = EventPackageType.values()[in.readInt()];
    }

    public NgnSubscriptionEventTypes getEventType() {
        return mType;
    }

    public short getSipCode() {
        return mSipCode;
    }

    /** The reason phrase of the answer or of the NOTIFY's Subscription-State. */
    public String getReason() {
        return mPhrase;
    }

    public byte[] getContent() {
        return mContent;
    }

    public String getContentType() {
        return mContentType;
    }

    public EventPackageType getEventPackage() {
        return mEventPackage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mSipCode);
        dest.writeByteArray(mContent);
        dest.writeString(mContentType);
        dest.writeInt(mEventPackage.ordinal());
    }

    public static final Creator<NgnSubscriptionEventArgs> CREATOR = new Creator<NgnSubscriptionEventArgs>() {
        public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
            return new NgnSubscriptionEventArgs(in);
        }

        public NgnSubscriptionEventArgs[] newArray(int size) {
            return new NgnSubscriptionEventArgs[size];
        }
    };
}
