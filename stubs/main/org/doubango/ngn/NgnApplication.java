package org.doubango.ngn;

public class NgnApplication {
}
