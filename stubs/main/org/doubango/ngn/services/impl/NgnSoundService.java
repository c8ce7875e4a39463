/* Stand-in for the doubango NGN library's NgnSoundService: written from this project's callers.
 * The loudspeaker is a device: the stand-in keeps which tone would sound. */
package org.doubango.ngn.services.impl;

public class NgnSoundService {
    private boolean mRingTone;
    private boolean mRingBackTone;

    public synchronized void startRingTone() {
        mRingTone = true;
    }

    /** Stops the ring tone or the call-waiting tone. */
    public synchronized void stopRingTone() {
        mRingTone = false;
    }

    public synchronized void startCallWaitingRingTone() {
        mRingTone = true;
    }

    public synchronized void startRingBackTone() {
        mRingBackTone = true;
    }

    public synchronized void stopRingBackTone() {
        mRingBackTone = false;
    }

    public synchronized boolean isRingTonePlaying() {
        return mRingTone;
    }

    public synchronized boolean isRingBackTonePlaying() {
        return mRingBackTone;
    }
}
