/* Stand-in for the doubango NGN library's NgnHistoryService: written from this project's callers.
 * Keeps the ended calls, newest first, in a file of the app's files folder, so they outlive the engine. */
package org.doubango.ngn.services.impl;

import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.services.INgnHistoryService;
import org.doubango.ngn.utils.NgnObservableList;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NgnHistoryService implements INgnHistoryService {
    private static final String TAG = NgnHistoryService.class.getCanonicalName();
    private static final String FILE_NAME = "ngn-history.dat";
    private static NgnHistoryService sCurrent;

    private final NgnObservableList<NgnHistoryEvent> mEvents = new NgnObservableList<NgnHistoryEvent>();
    private File mFile;

    /** Loads what was kept; from now on ended calls are recorded here. */
    @Override
    public synchronized boolean start() {
        load();
        sCurrent = this;
        return true;
    }

    /** Where ended calls go: the started service, or the kept history itself when none is. */
    public static void record(NgnHistoryEvent event) {
        NgnHistoryService service = sCurrent;
        if (service == null) {
            service = new NgnHistoryService();
            service.load();
        }
        service.addEvent(event);
    }

    public static void saveCurrent() {
        if (sCurrent != null) {
            sCurrent.save();
        }
    }

    /** The kept calls, newest first: the live list, so a view holding it follows every change. */
    @Override
    public synchronized List<NgnHistoryEvent> getEvents() {
        check();
        return mEvents.getList();
    }

    @Override
    public NgnObservableList<NgnHistoryEvent> getObservableEvents() {
        return mEvents;
    }

    @Override
    public synchronized void addEvent(NgnHistoryEvent event) {
        check();
        mEvents.add(0, event);
        save();
    }

    @Override
    public synchronized void deleteEvent(NgnHistoryEvent event) {
        check();
        if (mEvents.remove(event)) {
            save();
        }
    }

    @Override
    public synchronized void clear() {
        check();
        mEvents.clear();
        save();
    }

    private static File file() {
        return new File(NgnApplication.getContext().getFilesDir(), FILE_NAME);
    }

    /** Another app instance (another files folder) reads its own history. */
    private void check() {
        if (mFile == null || !mFile.equals(file())) {
            load();
        }
    }

    private synchronized void load() {
        mFile = file();
        final List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>();
        if (mFile.exists()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(mFile))) {
                for (int n = in.readInt(); n > 0; n--) {
                    events.add(new NgnHistoryEvent(in.readUTF(), NgnMediaType.valueOf(in.readUTF()),
                            NgnHistoryEvent.StatusType.valueOf(in.readUTF()), in.readLong(), in.readLong(), in.readBoolean()));
                }
            } catch (IOException | IllegalArgumentException e) {
                Log.e(TAG, "Cannot read the history", e);
            }
        }
        mEvents.clear();
        mEvents.addAll(events);
    }

    private synchronized void save() {
        final List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>(mEvents.getList());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(mFile))) {
            out.writeInt(events.size());
            for (NgnHistoryEvent event : events) {
                out.writeUTF(event.getRemoteParty() == null ? "" : event.getRemoteParty());
                out.writeUTF(event.getMediaType().name());
                out.writeUTF(event.getStatus().name());
                out.writeLong(event.getStartTime());
                out.writeLong(event.getEndTime());
                out.writeBoolean(event.isSeen());
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot keep the history", e);
        }
    }
}
