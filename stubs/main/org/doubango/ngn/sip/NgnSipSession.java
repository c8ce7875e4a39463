/* Stand-in for the doubango NGN library's NgnSipSession: written from this project's callers. */
package org.doubango.ngn.sip;

import android.content.Context;

import org.doubango.ngn.NgnApplication;

import java.util.ArrayList;
import java.util.List;

public class NgnSipSession {
    public enum ConnectionState {
        NONE,
        CONNECTING,
        CONNECTED,
        TERMINATING,
        TERMINATED
    }

    private static long sNextId = 1;
    private static Context sProcess;
    private static final List<Runnable> sResets = new ArrayList<Runnable>();

    protected final long mId;
    protected final NgnSipStack mSipStack;
    protected String mFromUri;
    protected String mToUri;
    protected ConnectionState mConnectionState = ConnectionState.NONE;

    protected NgnSipSession(NgnSipStack sipStack) {
        synchronized (NgnSipSession.class) {
            mId = sNextId++;
        }
        mSipStack = sipStack;
        mFromUri = sipStack == null ? null : sipStack.getImpu();
    }

    /**
     * Session maps are process state: when another application instance runs (a new process, as
     * each test run gets), the maps registered here are emptied.
     */
    protected static synchronized void checkProcess(Runnable reset) {
        if (!sResets.contains(reset)) {
            sResets.add(reset);
        }
        final Context app = NgnApplication.getContext();
        if (app != sProcess) {
            sProcess = app;
            for (Runnable r : sResets) {
                r.run();
            }
        }
    }

    public long getId() {
        return mId;
    }

    public NgnSipStack getStack() {
        return mSipStack;
    }

    public String getFromUri() {
        return mFromUri;
    }

    public void setFromUri(String uri) {
        mFromUri = uri;
    }

    public String getToUri() {
        return mToUri;
    }

    public ConnectionState getConnectionState() {
        return mConnectionState;
    }

    public boolean isConnected() {
        return mConnectionState == ConnectionState.CONNECTED;
    }
}
