/* Stand-in for the doubango NGN library's NgnObservableHashMap: written from this project's callers. */
package org.doubango.ngn.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Observable;

/** A map kept in insertion order that tells its observers of every change. */
public class NgnObservableHashMap<K, V> extends Observable {
    private final LinkedHashMap<K, V> mMap = new LinkedHashMap<K, V>();

    public synchronized V put(K key, V value) {
        final V old = mMap.put(key, value);
        changed();
        return old;
    }

    public synchronized V remove(K key) {
        final V old = mMap.remove(key);
        if (old != null) {
            changed();
        }
        return old;
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    /** A copy, so callers may release sessions while they walk it. */
    public synchronized Collection<V> values() {
        return new ArrayList<V>(mMap.values());
    }

    private void changed() {
        setChanged();
        notifyObservers();
    }
}
