/*
 * Builds one selectable row for a network interface. The constructor inflates the item layout,
 * binds its checkbox and two text views into an ItemBinding, and routes both clicks and Enter keys
 * to toggleSelection. Toggling flips the checkbox and adds or removes the interface's key in the
 * adapter's shared selected set. networkInterface must be assigned before any toggle.
 */
package app.network.ui;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylador.simpleserver.R;

import app.ui.common.NetworkInterfaceAdapter;
import app.util.AppUtils;
import linestream.ItemBinding;

import java.net.NetworkInterface;

public final class NetworkInterfaceView extends FrameLayout {

  public final ItemBinding binding;
  public final NetworkInterfaceAdapter selection;

  public NetworkInterface networkInterface;

  public NetworkInterfaceView(NetworkInterfaceAdapter selection, Context context) {
    super(context);
    this.selection = selection;

    View childView = LayoutInflater.from(context)
        .inflate(R.layout.view_item_network_interface, this, false);
    addView(childView);

    // Bind the child views; the id of the first missing one is reported below
    int missingId = R.id.checkbox;
    CheckBox checkBox = (CheckBox) AppUtils.findViewByIdRecursive(childView, R.id.checkbox);
    if (checkBox != null) {
      // The inflated root is cast to RelativeLayout and fills both container slots of the binding;
      // it is also the view that receives clicks and keys.
      RelativeLayout container = (RelativeLayout) childView;
      TextView tvAddress = (TextView) AppUtils.findViewByIdRecursive(childView, R.id.tvAddress);
      if (tvAddress != null) {
        TextView tvName = (TextView) AppUtils.findViewByIdRecursive(childView, R.id.tvName);
        if (tvName != null) {
          binding = new ItemBinding(container, checkBox, container, tvAddress, tvName);

          container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              toggleSelection();
            }
          });

          container.setOnKeyListener(new EnterKeyListener(this));
          return;
        }
        missingId = R.id.tvName;
      } else {
        missingId = R.id.tvAddress;
      }
    }
    // Reached only when a lookup returned null. For example, if tvAddress is absent, missingId is
    // R.id.tvAddress and the message names that resource.
    String resourceName = childView.getResources().getResourceName(missingId);
    throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
  }

  public final void toggleSelection() {
    binding.checkBox.setChecked(!binding.checkBox.isChecked());
    String key;
    // From KitKat on, the key is the interface index as text, so index 3 gives "3". Earlier
    // versions use the interface name, so the keys differ by platform.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      key = Integer.toString(networkInterface.getIndex());
    } else {
      key = networkInterface.getName();
    }
    // Reads the state after the flip: a box that is now checked adds the key, and an unchecked one
    // removes it.
    if (binding.checkBox.isChecked()) {
      selection.selected.add(key);
    } else {
      selection.selected.remove(key);
    }
  }

  public static final int UNSET = 0;
}
