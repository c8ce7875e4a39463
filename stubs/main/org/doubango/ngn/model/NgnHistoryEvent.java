package org.doubango.ngn.model;

public class NgnHistoryEvent {
}
