/* Stand-in for the doubango NGN library's NgnSubscriptionEventArgs: written from this project's callers. */
package org.doubango.ngn.events;

import android.os.Parcel;

import org.doubango.ngn.sip.NgnSubscriptionSession.EventPackageType;

public class NgnSubscriptionEventArgs extends NgnEventArgs {
    public static final String ACTION_SUBSCRIBTION_EVENT = "org.doubango.ngn.events.NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";

    private final NgnSubscriptionEventTypes mType;
    private final byte[] mContent;
    private final EventPackageType mEventPackage;

    public NgnSubscriptionEventArgs(long sessionId, NgnSubscriptionEventTypes type, String phrase, byte[] content,
                                    EventPackageType eventPackage) {
        super(sessionId, phrase);
        mType = type;
        mContent = content;
        mEventPackage = eventPackage;
    }

    private NgnSubscriptionEventArgs(Parcel in) {
        super(in);
        mType = NgnSubscriptionEventTypes.values()[in.readInt()];
        mContent = in.createByteArray();
        mEventPackage = EventPackageType.values()[in.readInt()];
    }

    public NgnSubscriptionEventTypes getEventType() {
        return mType;
    }

    /** The reason phrase of the answer or of the NOTIFY's Subscription-State. */
    public String getReason() {
        return mPhrase;
    }

    public byte[] getContent() {
        return mContent;
    }

    public EventPackageType getEventPackage() {
        return mEventPackage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType.ordinal());
        dest.writeByteArray(mContent);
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
