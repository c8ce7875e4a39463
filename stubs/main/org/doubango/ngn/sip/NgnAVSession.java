package org.doubango.ngn.sip;

public class NgnAVSession {
}
