/*
 * Holds reflection and list helpers: one builds an array already filled with fresh instances, the
 * other filters an untyped string list by its ending.
 */
package com.altero.pugpig.util;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Array helpers.
 */
public class ArrayUtils
{
    /**
     * Makes an array of the class and length, each element a new instance made with the class's
     * no-argument constructor.
     */
    public static Object newInstance(Class cls, int length) {
        // Object arrays start full of nulls, and the loop below replaces each slot with its own
        // new instance.
        Object array = Array.newInstance(cls, length);
        try {
            // This lookup runs even for length 0, so a class without a no-argument constructor
            // always fails here, wrapped as a RuntimeException.
            Constructor constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            for (int i = 0; i < length; i++) {
                Array.set(array, i, constructor.newInstance());
            }
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(ex);
        }
        return array;
    }

    /**
     * The strings of the list that end with the suffix, in their order.
     */
    public static ArrayList filteredArrayBySuffix(ArrayList strings, String suffix) {
        ArrayList filtered = new ArrayList();
        for (Object s : strings) {
            // Every element must be a String or the cast throws, and an empty suffix keeps them
            // all.
            if (((String)s).endsWith(suffix))
                filtered.add(s);
        }
        return filtered;
    }
}
