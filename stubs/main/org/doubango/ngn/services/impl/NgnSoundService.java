/* Stand-in for the doubango NGN library's NgnSoundService: written from this project's callers.
 * The loudspeaker is a device: the stand-in keeps which tone would sound. */
package org.doubango.ngn.services.impl;

import org.doubango.ngn.services.INgnSoundService;

public class NgnSoundService implements INgnSoundService {
    private enum Tone { NONE, RING, CALL_WAITING }

    private Tone mRingTone = Tone.NONE;
    private boolean mRingBackTone;

    @Override
    public synchronized void startRingTone() {
        mRingTone = Tone.RING;
    }

    /** Stops the ring tone or the call-waiting tone, whichever sounds. */
    @Override
    public synchronized void stopRingTone() {
        mRingTone = Tone.NONE;
    }

    @Override
    public synchronized void startRingBackTone() {
        mRingBackTone = true;
    }

    @Override
    public synchronized void stopRingBackTone() {
        mRingBackTone = false;
    }

    @Override
    public synchronized void startCallWaitingRingTone() {
        mRingTone = Tone.CALL_WAITING;
    }

    /** True while the ring tone or the call-waiting tone sounds. */
    @Override
    public synchronized boolean isRingTonePlaying() {
        return mRingTone != Tone.NONE;
    }

    @Override
    public synchronized boolean isRingBackTonePlaying() {
        return mRingBackTone;
    }
}
