package com.pridedex.sdk.bluetooth.library;

import android.util.Pair;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Lru链表
 * <p>
 * 链表从前至后，越靠前越久未使用，超出容量时删除最前面的项
 */
public class LruCacheList {
    /**
     * When the list already holds this many entries, put evicts the head before adding. With
     * maxSize 3, a fourth distinct key drops the oldest one.
     */
    private final int maxSize;
    private final LinkedList<Pair<String, Boolean>>
            entries = new LinkedList<>();
    /**
     * The lock must be reentrant because get calls put while already holding it.
     */
    private final ReentrantLock lock;
    private onLruRemoveListener removeListener;

    /**
     * Returns the backing list itself, not a copy, and does so without taking the lock.
     */
    LinkedList<Pair<String, Boolean>> getEntries() {
        return entries;
    }

    /**
     * A null item is ignored. The match needs both the key and the flag to be equal, and the
     * remove listener is not called.
     */
    public void remove(Pair<String, Boolean> item) {
        if (item == null)
            return;
        lock.lock();
        try {
            entries.remove(item);
        } finally {
            lock.unlock();
        }
    }

    public interface onLruRemoveListener {
        void onLruRemoved(Pair<String, Boolean> pair);
    }

    void setRemoveListener(onLruRemoveListener removeListener) {
        this.removeListener = removeListener;
    }

    LruCacheList(final int maxSize) {
        this.maxSize = maxSize;
        lock = new ReentrantLock();
    }

    /**
     * Returns an iterator over a copy of the elements contained in this list in reverse
     * sequential order, so the list may change during the walk.  The elements will be
     * returned in order from last (tail) to first (head).
     *
     * @return an iterator over the elements in this list in reverse order
     */
    Iterator<Pair<String, Boolean>> getDescendingIterator() {
        lock.lock();
        try {
            return new LinkedList<>(entries).descendingIterator();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the entry with the specified key.
     *
     * @param key the key.
     * @return the entry with the specified key, or {@code null}
     * if no entry for the specified key is found.
     */
    public Pair<String, Boolean> get(String key) {
        // Scans from the most recent end. A hit is unlinked first, so the nested put adds it back
        // at the tail without evicting anything.
        lock.lock();
        Pair<String, Boolean> current;
        try {
            for (Iterator<Pair<String, Boolean>> iterator = entries
                    .descendingIterator(); iterator.hasNext(); ) {
                current = iterator.next();
                if (key.equals(current.first)) {
                    iterator.remove();
                    put(key, current.second);// move to the most recently used end
                    return current;
                }
            }
            return null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Maps the specified key to the specified value.
     *
     * @param key     the key.
     * @param forward the value.
     */
    public void put(String key, boolean forward) {
        lock.lock();
        try {
            // Removing an existing entry first keeps keys unique, and stops a re-put into a full
            // list from evicting a different key.
            for (Iterator<Pair<String, Boolean>> iterator = entries.iterator(); iterator.hasNext(); ) {
                Pair<String, Boolean> current = iterator.next();
                if (key.equals(current.first)) {
                    iterator.remove();
                    break;
                }
            }
            if (maxSize == entries.size()) {
                // the first entry is the least recently used one
                if (removeListener != null)
                    removeListener.onLruRemoved(entries.getFirst());
                entries.removeFirst();
            }
            entries.add(new Pair<>(key, forward));
        } finally {
            lock.unlock();
        }
    }

    public int size() {
        return entries.size();
    }

    public void clear() {
        lock.lock();
        try {
            entries.clear();
        } finally {
            lock.unlock();
        }
    }
}
