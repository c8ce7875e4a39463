/* Stand-in for the doubango NGN library's NgnHistoryService: written from this project's callers.
 * Keeps the ended calls, newest first, in a file of the app's files folder, so they outlive the engine. */
package org.doubango.ngn.services.impl;

import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.utils.NgnObservableList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NgnHistoryService {
    private static NgnHistoryService sCurrent;

    private final NgnObservableList<NgnHistoryEvent> mEvents = new NgnObservableList<NgnHistoryEvent>();
    private File mFile;

    /** Loads what was kept; from now on ended calls are recorded here. */
    public synchronized boolean start() {
        mFile = null;
        check();
        sCurrent = this;
        return true;
    }

    /** An ended call: into the started service, or into the kept history when none is started. */
    public static void record(NgnHistoryEvent event) {
        final NgnHistoryService service = sCurrent != null ? sCurrent : new NgnHistoryService();
        synchronized (service) {
            service.check();
            service.mEvents.add(0, event);
            service.save();
        }
    }

    public static void saveCurrent() {
        if (sCurrent != null) {
            sCurrent.save();
        }
    }

    /** The live list, newest first: a view holding it follows every change. */
    public synchronized List<NgnHistoryEvent> getEvents() {
        check();
        return mEvents.getList();
    }

    public NgnObservableList<NgnHistoryEvent> getObservableEvents() {
        return mEvents;
    }

    public synchronized void deleteEvent(NgnHistoryEvent event) {
        check();
        mEvents.remove(event);
        save();
    }

    public synchronized void clear() {
        check();
        mEvents.clear();
        save();
    }

    /** Reads the history of the running app (another app instance has another files folder). */
    private void check() {
        final File file = new File(NgnApplication.getContext().getFilesDir(), "ngn-history.dat");
        if (file.equals(mFile)) {
            return;
        }
        mFile = file;
        final List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>();
        if (file.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                for (int n = in.readInt(); n > 0; n--) {
                    events.add(new NgnHistoryEvent(in.readUTF(), NgnHistoryEvent.StatusType.valueOf(in.readUTF()),
                            in.readLong(), in.readLong(), in.readBoolean()));
                }
            } catch (Exception e) {
                Log.e("NgnHistoryService", "Cannot read the history", e);
            }
        }
        mEvents.clear();
        mEvents.addAll(events);
    }

    private synchronized void save() {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mFile))) {
            out.writeInt(mEvents.getList().size());
            for (NgnHistoryEvent event : mEvents.getList()) {
                out.writeUTF(event.getRemoteParty() == null ? "" : event.getRemoteParty());
                out.writeUTF(event.getStatus().name());
                out.writeLong(event.getStartTime());
                out.writeLong(event.getEndTime());
                out.writeBoolean(event.isSeen());
            }
        } catch (Exception e) {
            Log.e("NgnHistoryService", "Cannot keep the history", e);
        }
    }
}
