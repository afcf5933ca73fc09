/*
 * Single-method callback for signalling that a refresh has been requested.
 */
package com.solrivo.blooddonors.ui.home;

public interface OnRefreshRequestedListener {
    void onRefreshRequested();
}
