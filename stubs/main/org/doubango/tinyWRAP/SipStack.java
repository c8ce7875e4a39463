package org.doubango.tinyWRAP;

public class SipStack {
}
