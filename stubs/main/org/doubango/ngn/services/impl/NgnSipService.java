/* Stand-in for the doubango NGN library's NgnSipService: written from this project's callers.
 * One per SIP account; REGISTER goes to the stand-in network (farend.FarEnd) and its outcome is
 * broadcast as ACTION_REGISTRATION_EVENT. */
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession.ConnectionState;
import org.doubango.ngn.sip.NgnSipStack;

import farend.FarEnd;

public class NgnSipService implements INgnSipService {
    private final NgnSipStack mSipStack = new NgnSipStack();
    private ConnectionState mRegistrationState = ConnectionState.NONE;

    @Override
    public boolean start() {
        return mSipStack.start();
    }

    /** Stops the stack; its binding at the registrar lapses, and a registration held or under way ends (UNREGISTRATION_OK). */
    @Override
    public boolean stop() {
        FarEnd.get().drop(mSipStack);
        if (mRegistrationState == ConnectionState.CONNECTED || mRegistrationState == ConnectionState.CONNECTING) {
            event(NgnRegistrationEventTypes.UNREGISTRATION_OK, (short) 200, "Stack stopped", null);
        }
        mRegistrationState = ConnectionState.NONE;
        return mSipStack.stop();
    }

    @Override
    public void setConfiguration(String impi, String impu, String password, String realm, String registrarHost,
                                 int registrarPort, String transport, int expires) {
        mSipStack.setConfiguration(impi, impu, password, realm, transport);
    }

    @Override
    public boolean register(Context context) {
        if (mSipStack.getImpu() == null) {
            return false;
        }
        if (!mSipStack.isStarted()) {
            mSipStack.start();
        }
        mRegistrationState = ConnectionState.CONNECTING;
        event(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS, (short) 0, "Trying to register...", null);
        FarEnd.get().register(this);
        return true;
    }

    @Override
    public boolean unRegister() {
        if (mRegistrationState != ConnectionState.CONNECTED) {
            return false;
        }
        mRegistrationState = ConnectionState.TERMINATING;
        event(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS, (short) 0, "Trying to unregister...", null);
        FarEnd.get().unregister(this);
        return true;
    }

    @Override
    public boolean isRegistered() {
        return mRegistrationState == ConnectionState.CONNECTED;
    }

    @Override
    public NgnSipStack getSipStack() {
        return mSipStack;
    }

    @Override
    public String getDefaultIdentity() {
        return mSipStack.getImpu();
    }

    /**
     * From the stand-in network: the final answer to REGISTER. A refusal with a SIP code ends the
     * dialog: REGISTRATION_NOK, then UNREGISTRATION_OK with code, phrase and Reason. A failure
     * without one (code 0, e.g. a transport error) gives REGISTRATION_NOK only.
     */
    public void onRegisterAnswer(short code, String phrase, String reason) {
        if (mRegistrationState != ConnectionState.CONNECTING) {
            return;
        }
        if (code >= 200 && code < 300) {
            mRegistrationState = ConnectionState.CONNECTED;
            event(NgnRegistrationEventTypes.REGISTRATION_OK, code, phrase, null);
        } else {
            mRegistrationState = ConnectionState.NONE;
            event(NgnRegistrationEventTypes.REGISTRATION_NOK, code, phrase, reason);
            if (code > 0) {
                event(NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase, reason);
            }
        }
    }

    /** From the stand-in network: the answer to the un-REGISTER, or the registrar ending the binding. */
    public void onUnregistered(short code, String phrase, String reason) {
        if (mRegistrationState == ConnectionState.NONE) {
            return;
        }
        mRegistrationState = ConnectionState.NONE;
        event(NgnRegistrationEventTypes.UNREGISTRATION_OK, code, phrase, reason);
    }

    private void event(NgnRegistrationEventTypes type, short code, String phrase, String reason) {
        final Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
        intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(0, type, code, phrase, getDefaultIdentity(), reason));
        NgnSipStack.broadcast(intent, null);
    }
}
