package org.doubango.tinyWRAP;

public class tdav_codec_id_t {
}
