/*
 * Checks that DBTableInfo keeps its own copies of the super-key name and type arrays, so the
 * caller's later writes don't reach it, while the ColumnInfo stays the very object passed in.
 */
package com.mimerex.stamp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class DBTableInfoTest {

    @Test
    public void keepsCopiesOfTheKeyArrays() {
        String[] keys = {"store", "uid"};
        int[] types = {1, 2};
        ColumnInfo columns = new ColumnInfo();
        DBTableInfo info = new DBTableInfo("sample_storage", "CREATE TABLE sample_storage (store TEXT, uid TEXT)", columns, keys, types, "1");

        keys[0] = "changed";
        types[1] = 9;

        assertArrayEquals(new String[] {"store", "uid"}, info.mSuperKeys);
        assertArrayEquals(new int[] {1, 2}, info.mSuperKeyTypes);
        assertSame(columns, info.mTypes);
    }
}
