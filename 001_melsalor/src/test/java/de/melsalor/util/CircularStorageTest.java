/*
 * Checks CircularStorage with capacity 3: after adding 1 to 5, only the newest three remain,
 * oldest first. Shrinking the capacity drops the oldest items, growing it keeps the rest, and
 * clear empties the storage.
 */
package de.melsalor.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CircularStorageTest {

    @Test
    public void keepsTheNewestItemsOldestFirst() {
        CircularStorage<Integer> storage = new CircularStorage<>(3);
        for (int i = 1; i <= 5; i++)
            storage.add(i);
        assertEquals(Arrays.asList(3, 4, 5), storage.copyContents());
        assertEquals(3, storage.getSize());

        // Adding to the copy leaves the storage's size at 3, so copyContents hands out a separate
        // list.
        List<Integer> copy = storage.copyContents();
        copy.add(9);
        assertEquals(3, storage.getSize());

        storage.setCapacity(2);
        assertEquals(Arrays.asList(4, 5), storage.copyContents());
        storage.setCapacity(4);
        storage.add(6);
        storage.add(7);
        assertEquals(Arrays.asList(4, 5, 6, 7), storage.copyContents());

        storage.clear();
        assertEquals(0, storage.getSize());
    }
}
