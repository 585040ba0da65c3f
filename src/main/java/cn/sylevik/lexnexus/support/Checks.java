/*
 * Throws NullPointerException naming the argument when a required value is null; otherwise it
 * returns.
 */
package cn.sylevik.lexnexus.support;

public final class Checks {
    private Checks() {}

    public static void checkNotNull(String name, Object value) {
        if (value == null) throw new NullPointerException(name + " must not be null");
    }
}
