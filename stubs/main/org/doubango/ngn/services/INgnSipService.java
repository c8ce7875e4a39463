package org.doubango.ngn.services;

public interface INgnSipService {
}
