/*
 * Carries a pause (true) or resume (false) request for AutoconnectService.
 */
package com.zalrivia.common.ble.events;

public class AutoconnectPauseEvent {
    public boolean paused;

    public AutoconnectPauseEvent(boolean paused) {
        this.paused = paused;
    }
}
