/*
 * Callback that passes an on or off state for paging to the owner of the pager.
 */
package com.torbevan.boomsectioncontroller.userinterface;

/**
 * Receives whether swiping between the option pages is allowed.
 */
public interface PagingListener {
    void onPagingEnabledChanged(boolean enabled);
}
