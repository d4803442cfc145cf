/*
 * One-method callback with no arguments; implementers decide what onRefresh does.
 */
package com.veltavex.beatz.ui.listeners;

public interface RefreshListener {
    void onRefresh();
}
