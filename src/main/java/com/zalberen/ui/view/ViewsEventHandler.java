package com.zalberen.ui.view;

/**
 * Receives selection events from child views.
 */
public interface ViewsEventHandler {

    /**
     * Hook sub-views events should be delivered
     */
    void onSelectedEvent();
}
