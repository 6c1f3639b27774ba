/*
 * Holds one constant, _all, whose value is zero.
 */
package at.zaltano.android;

public class BR {
    public static final int _all = 0;
}
