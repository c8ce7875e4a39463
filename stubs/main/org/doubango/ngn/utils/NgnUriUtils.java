package org.doubango.ngn.utils;

public class NgnUriUtils {
}
