/* Stand-in for the doubango NGN library's INgnSoundService: written from this project's callers. */
package org.doubango.ngn.services;

public interface INgnSoundService {
    void startRingTone();

    void stopRingTone();

    void startRingBackTone();

    void stopRingBackTone();

    void startCallWaitingRingTone();

    boolean isRingTonePlaying();

    boolean isRingBackTonePlaying();
}
