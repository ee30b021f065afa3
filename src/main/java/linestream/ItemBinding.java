/*
 * Holds the views of one list row, so an adapter can reach the check box and both text views
 * without looking them up again; all five are set once in the constructor.
 */
package linestream;

import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The views of one network interface row.
 */
public final class ItemBinding {
	public final RelativeLayout rootView;
	public final CheckBox checkBox;
	public final RelativeLayout container;
	public final TextView tvAddress;
	public final TextView tvName;

	public ItemBinding(RelativeLayout rootView, CheckBox checkBox, RelativeLayout container, TextView tvAddress, TextView tvName) {
		this.rootView = rootView;
		this.checkBox = checkBox;
		this.container = container;
		this.tvAddress = tvAddress;
		this.tvName = tvName;
	}
}
