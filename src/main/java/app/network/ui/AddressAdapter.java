/*
 * Shows one two-line row per network interface: the base adapter puts each interface name in
 * text1, and getView fills text2 with the address at the same position.
 */
package app.network.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sylador.simpleserver.R;
import com.sylador.simpleserver.activity.main.MainActivity;

public final class AddressAdapter extends ArrayAdapter<String> {

  /**
   * Runs parallel to the names passed to the base adapter: index i holds the address for name i,
   * so it must be at least as long as the names array.
   */
  public final String[] addresses;

  public AddressAdapter(MainActivity mainActivity, String[] intfNames, String[] addresses) {
    super(mainActivity, R.layout.view_item_common_two_line, android.R.id.text1, intfNames);
    this.addresses = addresses;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = super.getView(position, convertView, parent);
    TextView text2 = v.findViewById(android.R.id.text2);
    // A row layout without text2 is left as the base adapter built it.
    if (text2 != null) {
      text2.setText(addresses[position]);
    }
    return v;
  }
}
