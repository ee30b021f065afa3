/*
 * Keeps server events as rows of the logs list. handleEvent appends each event. The base
 * ArrayAdapter puts the event's toString, which is its text, into text1, and getView puts the IP
 * into text2.
 */
package app.net;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylador.simpleserver.R;

import app.event.ServerEventHandler;
import app.http.ServerEvent;

/**
 * The rows of the logs screen: each event's text over its client IP.
 */
public final class NetworkInterfaceAdapter extends ArrayAdapter<ServerEvent> implements ServerEventHandler {
    public NetworkInterfaceAdapter(Context context) {
        super(context, R.layout.view_item_common_two_line, android.R.id.text1);
    }

    @Override
    public void handleEvent(ServerEvent event) {
        add(event);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The base class reuses convertView and fills text1, so only text2 is set here.
        View v = super.getView(position, convertView, parent);
        ((TextView) v.findViewById(android.R.id.text2)).setText(getItem(position).ip);
        return v;
    }
}
