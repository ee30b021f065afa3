/*
 * Lets the Enter and D-pad center keys toggle a NetworkInterfaceView's selection, the same way a
 * click on the row does.
 */
package app.network.ui;

import android.view.KeyEvent;
import android.view.View;

public final class EnterKeyListener implements View.OnKeyListener {

  public final NetworkInterfaceView owner;

  public EnterKeyListener(NetworkInterfaceView owner) {
    this.owner = owner;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    boolean enterKey = (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER);
    // Only key-down toggles, so a press and its key-up flip the selection once; returning true
    // consumes the event.
    if (event.getAction() == KeyEvent.ACTION_DOWN && enterKey) {
      owner.toggleSelection();
      return true;
    }
    return false;
  }
}
