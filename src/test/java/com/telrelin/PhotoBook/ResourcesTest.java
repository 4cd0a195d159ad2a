/*
 * Compares by reflection each int constant in every nested class of the generated R with the field
 * of the same name in com.telrelin.PhotoBook.Free.R, so the two must match field for field.
 */
package com.telrelin.PhotoBook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * The R that aapt makes from res/ has the ids of the checked-in Free/R.java.
 */
public class ResourcesTest {
    @Test
    public void aaptIdsAreThoseOfTheFreeEditionsR() throws Exception {
        int compared = 0;
        for (Class<?> type : R.class.getClasses()) {
            Class<?> free = Class.forName(com.telrelin.PhotoBook.Free.R.class.getName() + "$" + type.getSimpleName());
            for (Field f : type.getFields()) {
                // int[] fields are skipped. A field missing from Free.R makes getField throw and
                // the test fail.
                if (f.getType() == int.class) {
                    assertEquals(type.getSimpleName() + "." + f.getName(), free.getField(f.getName()).getInt(null), f.getInt(null));
                    compared++;
                }
            }
        }
        // Guards against a pass that compared nothing or too little.
        assertTrue(compared > 200);
    }
}
