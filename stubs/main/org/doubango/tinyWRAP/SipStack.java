/* Stand-in for the doubango tinyWRAP SipStack: written from this project's callers (codec priorities only). */
package org.doubango.tinyWRAP;

import java.util.ArrayList;
import java.util.List;

public class SipStack {
    private static final List<tdav_codec_id_t> sCodecs = new ArrayList<tdav_codec_id_t>();

    /** Puts the codec at the given place in the offer order (0 first); the others keep their order. */
    public static synchronized boolean setCodecPriority(tdav_codec_id_t codec, int priority) {
        sCodecs.remove(codec);
        sCodecs.add(Math.max(0, Math.min(priority, sCodecs.size())), codec);
        return true;
    }
}
