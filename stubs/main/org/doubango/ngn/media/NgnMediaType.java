package org.doubango.ngn.media;

public class NgnMediaType {
}
