/* Stand-in for the doubango NGN library's NgnRegistrationEventArgs: written from this project's callers. */
package org.doubango.ngn.events;

import android.os.Parcel;

public class NgnRegistrationEventArgs extends NgnEventArgs {
    public static final String ACTION_REGISTRATION_EVENT = "org.doubango.ngn.events.NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";

    private final NgnRegistrationEventTypes mType;
    private final short mSipCode;
    private final String mDefaultIdentity;
    private final String mErrorReason;

    public NgnRegistrationEventArgs(long sessionId, NgnRegistrationEventTypes type, short sipCode, String phrase,
                                    String defaultIdentity, String errorReason) {
        super(sessionId, phrase);
        mType = type;
        mSipCode = sipCode;
        mDefaultIdentity = defaultIdentity;
        mErrorReason = errorReason;
    }

    private NgnRegistrationEventArgs(Parcel in) {
        super(in);
        mType = NgnRegistrationEventTypes.values()[in.readInt()];
        mSipCode = (short) in.readInt();
        mDefaultIdentity = in.readString();
        mErrorReason = in.readString();
    }

    public NgnRegistrationEventTypes getEventType() {
        return mType;
    }

    public short getSipCode() {
        return mSipCode;
    }

    /** The identity (IMPU) the REGISTER was sent for. */
    public String getDefaultIdentity() {
        return mDefaultIdentity;
    }

    /** The Reason header of the final answer, or null. */
    public String getErrorReason() {
        return mErrorReason;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mType.ordinal());
        dest.writeInt(mSipCode);
        dest.writeString(mDefaultIdentity);
        dest.writeString(mErrorReason);
    }

    public static final Creator<NgnRegistrationEventArgs> CREATOR = new Creator<NgnRegistrationEventArgs>() {
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(in);
        }

        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };
}
