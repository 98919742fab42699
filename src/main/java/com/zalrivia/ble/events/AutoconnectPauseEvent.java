/*
 * Event carrying whether autoconnect should be paused or resumed.
 */
package com.zalrivia.ble.events;

public class AutoconnectPauseEvent {

    public boolean paused;

    public AutoconnectPauseEvent(boolean paused) {
        this.paused = paused;
    }

}
