/*
 * Callback contract through which chapter work reports a result, a per-book result or error, a
 * skip, or a cancellation.
 */
package app.reader;

import com.pelverix.model.BookNote;

public interface ChapterCallback {
	public void onResult(final BookNote note);

	public void onBookResult(String infoString,final BookNote note);

	public void onError2(String err);

	public void onBookError(String enableErrorInfo,final BookNote note);

	public void onSkip(String reason);

	public void onCancel2(String err);
}
