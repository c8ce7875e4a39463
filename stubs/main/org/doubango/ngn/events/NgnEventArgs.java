/* Stand-in for the doubango NGN library's NgnEventArgs: written from this project's callers. */
package org.doubango.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/** Base of the event args the stand-in engine broadcasts under {@link #EXTRA_EMBEDDED}. */
public abstract class NgnEventArgs implements Parcelable {
    public static final String EXTRA_EMBEDDED = "org.doubango.ngn.EXTRA_EMBEDDED";

    protected long mSessionId;
    protected String mPhrase;

    protected NgnEventArgs(long sessionId, String phrase) {
        mSessionId = sessionId;
        mPhrase = phrase;
    }

    protected NgnEventArgs(Parcel in) {
        mSessionId = in.readLong();
        mPhrase = in.readString();
    }

    public long getSessionId() {
        return mSessionId;
    }

    public String getPhrase() {
        return mPhrase;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mSessionId);
        dest.writeString(mPhrase);
    }
}
