package org.doubango.ngn.events;

public class NgnRegistrationEventArgs {
}
