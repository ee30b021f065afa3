/*
 * Lists network interfaces with a checkbox each for the allowed interfaces dialog. A selection is
 * keyed by the interface index written as a decimal string, the same form as the stored values
 * passed to the constructor. getView reuses a NetworkInterfaceView when possible and binds the
 * name, the tick state and every address of the interface at that position.
 */
package app.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.network.ui.NetworkInterfaceView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The rows of the allowed interfaces dialog. selected holds the keys of the ticked interfaces,
 * starting with the stored ones.
 */
public final class NetworkInterfaceAdapter extends BaseAdapter {
    public final List<NetworkInterface> interfaces;
    /**
     * Example: an interface with index 3 is ticked when this set holds "3".
     */
    public final HashSet<String> selected = new HashSet<>();

    public NetworkInterfaceAdapter(List<NetworkInterface> interfaces, String[] stored) {
        this.interfaces = interfaces;
        // A null array, meaning every interface is allowed, starts with no boxes ticked.
        if (stored != null) selected.addAll(Arrays.asList(stored));
    }

    @Override
    public int getCount() {
        return interfaces.size();
    }

    @Override
    public Object getItem(int position) {
        return interfaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids because the list is fixed for the adapter's lifetime.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when it is a NetworkInterfaceView.
        NetworkInterfaceView view = convertView instanceof NetworkInterfaceView
                ? (NetworkInterfaceView) convertView : new NetworkInterfaceView(this, parent.getContext());
        NetworkInterface ni = interfaces.get(position);
        view.networkInterface = ni;
        view.binding.checkBox.setChecked(selected.contains(Integer.toString(ni.getIndex())));
        view.binding.tvName.setText(ni.getDisplayName());
        StringBuilder addresses = new StringBuilder();
        // Shows each address on its own line, so an interface with both IPv4 and IPv6 addresses
        // takes several lines.
        for (InetAddress address : Collections.list(ni.getInetAddresses())) {
            if (addresses.length() > 0) addresses.append('\n');
            addresses.append(address.getHostAddress());
        }
        view.binding.tvAddress.setText(addresses);
        return view;
    }
}
