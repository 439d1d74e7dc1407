/*
 * Copies plain text to the system clipboard and reads it back, turning the first item into text
 * with coerceToText even when it holds a URI or intent.
 */
package commonutil;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {

    public static void copy(String text, Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The label "text" is only the clip's description; the new clip replaces whatever was
        // there.
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * The first clip item as text, or null when the clipboard is empty.
     */
    public static String paste(Context context) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = cm.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(context);
        return text == null ? null : text.toString();
    }
}
