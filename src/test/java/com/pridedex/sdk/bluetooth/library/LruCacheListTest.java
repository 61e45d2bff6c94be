/*
 * Checks LruCacheList as a list of key-flag pairs with a fixed capacity. A get moves that key to
 * the newest end. A put past capacity drops the oldest pair and hands it to the remove listener. A
 * put of a key already there replaces its pair instead of evicting. remove matches the whole pair.
 */
package com.pridedex.sdk.bluetooth.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LruCacheListTest {

    @Test
    public void aFullListEvictsTheLeastRecentlyUsedKeyAndTellsTheListener() {
        final List<String> removed = new ArrayList<>();
        LruCacheList list = new LruCacheList(2);
        // The listener receives the evicted Pair, and its first field is the key.
        list.setRemoveListener(pair -> removed.add(pair.first));
        list.put("A", true);
        list.put("B", true);
        list.get("A");            // A becomes the most recently used
        // Trace: after the puts the order is [A, B], the get makes it [B, A], and putting C at
        // capacity 2 drops B, giving [A, C].
        list.put("C", false);     // so B goes
        assertEquals(1, removed.size());
        assertEquals("B", removed.get(0));
        assertNull(list.get("B"));
        // Size stays at the capacity after the eviction, not 3.
        assertEquals(2, list.size());
        // getLast is the newest entry, so the pair just put sits at the end.
        assertEquals("C", list.getEntries().getLast().first);
    }

    @Test
    public void puttingAKeyAgainReplacesItWithoutEvictingAnother() {
        final List<String> removed = new ArrayList<>();
        LruCacheList list = new LruCacheList(2);
        list.setRemoveListener(pair -> removed.add(pair.first));
        list.put("A", true);
        list.put("B", true);
        list.put("A", false);
        assertEquals(0, removed.size());
        assertEquals(2, list.size());
        // Re-putting A both moves it to the newest end and replaces its flag with false.
        assertEquals(new Pair<>("A", false), list.getEntries().getLast());
        list.remove(new Pair<>("B", false));   // key and flag must both match
        assertEquals(2, list.size());
        list.remove(new Pair<>("B", true));
        assertEquals(1, list.size());
    }
}
