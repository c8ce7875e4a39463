package org.doubango.ngn.services.impl;

public class NgnSipService {
}
