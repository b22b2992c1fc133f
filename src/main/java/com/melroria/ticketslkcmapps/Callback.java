/*
 * Declares a single no-argument method, onDone, for implementers to supply.
 */
package com.melroria.ticketslkcmapps;

public interface Callback {
    public void onDone();
}
