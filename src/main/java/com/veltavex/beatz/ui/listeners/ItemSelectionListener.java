/*
 * Receives a selected item with its position and the list holding it.
 */
package com.veltavex.beatz.ui.listeners;

import java.util.ArrayList;

public interface ItemSelectionListener {
    void onItemSelected(Object item, int position, ArrayList items);
}
