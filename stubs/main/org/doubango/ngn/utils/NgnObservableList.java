/* Stand-in for the doubango NGN library's NgnObservableList: written from this project's callers. */
package org.doubango.ngn.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

/** A list that tells its observers of every change. */
public class NgnObservableList<T> extends Observable {
    private final List<T> mList = new ArrayList<T>();

    public synchronized void add(int index, T item) {
        mList.add(index, item);
        changed();
    }

    public synchronized void addAll(List<T> items) {
        mList.addAll(items);
        changed();
    }

    public synchronized boolean remove(T item) {
        final boolean removed = mList.remove(item);
        if (removed) {
            changed();
        }
        return removed;
    }

    public synchronized void clear() {
        mList.clear();
        changed();
    }

    /** The list itself: views holding it see every change (change it only through this class). */
    public List<T> getList() {
        return mList;
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }
}
