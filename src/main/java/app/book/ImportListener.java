/*
 * Callback that a record reader uses to stream decoded text and then signal completion.
 */
package app.book;

public interface ImportListener {
    public  void writeText(String text) throws Exception;

    public void onFinish();
}
