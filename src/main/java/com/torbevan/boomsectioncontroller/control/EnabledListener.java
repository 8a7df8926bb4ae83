/*
 * Single callback that reports a new boolean enabled state to its implementer.
 */
package com.torbevan.boomsectioncontroller.control;

import java.util.EventListener;

public interface EnabledListener extends EventListener{
    void onEnabledChanged(boolean enabled);
}
