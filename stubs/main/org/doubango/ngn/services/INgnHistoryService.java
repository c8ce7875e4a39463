/* Stand-in for the doubango NGN library's INgnHistoryService: written from this project's callers. */
package org.doubango.ngn.services;

import org.doubango.ngn.model.NgnHistoryEvent;
import org.doubango.ngn.utils.NgnObservableList;

import java.util.List;

public interface INgnHistoryService {
    boolean start();

    List<NgnHistoryEvent> getEvents();

    NgnObservableList<NgnHistoryEvent> getObservableEvents();

    void addEvent(NgnHistoryEvent event);

    void deleteEvent(NgnHistoryEvent event);

    void clear();
}
