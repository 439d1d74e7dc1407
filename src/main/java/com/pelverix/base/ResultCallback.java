/*
 * Gives the task callbacks default chains so that an implementer overrides whichever name it
 * already uses: start, error and finish each fall through to an empty method, and only onSuccess
 * has to be written.
 */
package com.pelverix.base;

/**
 * BaseRoboAsyncTask的结果回调。任务调用onTaskXxx;实现者的回调在各处有几种名字,
 * 这里依次转交,实现其中一组即可。
 */
public interface ResultCallback<T> {

    /**
     * Overriding a middle link, such as onPreExecute, ends the chain there, so onStart is not
     * called unless that override calls it.
     */
    default void onTaskStart() throws Exception {
        onPreExecute();
    }

    default void onPreExecute() throws Exception {
        onStart();
    }

    default void onStart() throws Exception {
    }

    default void onTaskSuccess(T t) throws Exception {
        onSuccess(t);
    }

    void onSuccess(T t) throws Exception;

    default void onTaskException(Exception e) throws RuntimeException {
        onException(e);
    }

    default void onException(Exception e) throws RuntimeException {
        onError(e);
    }

    default void onError(Exception e) throws RuntimeException {
    }

    default void onTaskFinally() throws RuntimeException {
        onFinally();
    }

    default void onFinally() throws RuntimeException {
        onFinish();
    }

    default void onFinish() throws RuntimeException {
    }
}
