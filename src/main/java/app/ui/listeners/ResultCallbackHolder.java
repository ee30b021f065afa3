/*
 * Holds a MainActivity, a serializable payload and a mode number for a ResultCallback. The class
 * adds only these fields and the constructor that sets them.
 */
package app.ui.listeners;

import com.sylador.simpleserver.activity.main.MainActivity;

import java.io.Serializable;

import textlinks.ResultCallback;

public final class ResultCallbackHolder implements ResultCallback {
    public final int mode;
    public final MainActivity activity;
    public final Serializable payload;

    public ResultCallbackHolder(MainActivity activity, Serializable payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }
}
