/*
 * Pairs stored data with the time the entry was created.
 */
package at.zaltano.android;

import java.util.Calendar;

public class Cache {
    Object data;
    Calendar date;

    public Cache(Object data) {
        this.data = data;
        this.date = Calendar.getInstance();
    }
}
