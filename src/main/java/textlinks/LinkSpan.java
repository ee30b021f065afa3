/*
 * Clickable, underlined span that opens a link through the main activity when tapped. linkify
 * attaches one to the first occurrence of a text in a TextView and makes sure the view delivers
 * taps to spans. onClick reads the ResultCallbackHolder to get the activity, a mode and the data.
 */
package textlinks;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.sylador.simpleserver.activity.main.MainActivity;

import app.ui.listeners.ResultCallbackHolder;

import java.io.Serializable;
import java.util.ArrayList;

public final class LinkSpan extends ClickableSpan {

    public final boolean underline = true;
    public final ResultCallback payload;

    public LinkSpan(ResultCallbackHolder payload) {
        this.payload = payload;
    }

    /**
     * Only the first occurrence is linked; if the text is absent, nothing changes. For "Open
     * settings now" and "settings", start is 5 and end 13.
     */
    public static void linkify(TextView view,
                               String linkText, ResultCallbackHolder payload) {
        CharSequence text = view.getText();
        String string = text.toString();
        LinkSpan span = new LinkSpan(payload);
        int start = string.indexOf(linkText);
        int end = start + linkText.length();
        if (start == -1) return;
        // Spannable text is changed in place; other text is copied into a SpannableString and set
        // back, since plain text can't hold spans.
        if (text instanceof Spannable) {
            ((Spannable)text).setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(s);
        }
        MovementMethod m = view.getMovementMethod();
        // Without LinkMovementMethod, taps never reach the span's onClick; a view that already has
        // one keeps it.
        if (!(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setUnderlineText(underline);
    }

    @Override
    public void onClick(View view){
        // With a null payload, a tap does nothing.
        if(payload != null) {
            ResultCallbackHolder holder = (ResultCallbackHolder) payload;
            MainActivity activity = holder.activity;
            Serializable data = holder.payload;
            switch (holder.mode) {
                case 0:
                    // mode 0 carries a list; its first entry is opened
                    activity.openLink((String) ((ArrayList<?>) data).get(0));
                    break;
                // Any other mode treats the data as the link string itself.
                default:
                    activity.openLink((String) data);
                    break;
            }
        }
    }

}
