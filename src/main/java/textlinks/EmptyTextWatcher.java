/*
 * Adapter whose two text-change callbacks are final no-ops, so subclasses implement only
 * afterTextChanged.
 */
package textlinks;

import android.text.TextWatcher;

public abstract class EmptyTextWatcher implements TextWatcher {

    public EmptyTextWatcher(){
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {

    }

}
