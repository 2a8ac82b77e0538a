/*
 * Test fault injection: static switches decide whether calls throw a RuntimeException or replace a
 * value with null.
 */
package org.op.tools.general;

/** fault injection for tests: off unless switched on */
public class RandomError {
    public static boolean enabled = false;
    public static double defaultProbability = 0.01;

    private static boolean hit(double probability) {
        // Math.random is in [0,1), so 0.01 hits about one call in a hundred; while enabled, 0
        // never hits and 1 always does.
        return enabled && Math.random() < probability;
    }

    public static void exception() {
        exception(defaultProbability);
    }

    public static void exception(double probability) {
        if (hit(probability)) {
            throw new RuntimeException("random error");
        }
    }

    public static Object makeNull(Object o) {
        return makeNull(o, defaultProbability);
    }

    public static Object makeNull(Object o, double probability) {
        return hit(probability) ? null : o;
    }
}
