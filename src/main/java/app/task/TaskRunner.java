package app.task;

import app.event.ActionType;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runnable whose run and reportEvent have empty bodies, so calls do nothing; a static pool of two
 * threads is created when the class loads.
 */
public class TaskRunner implements Serializable, Runnable {

    private static final long serialVersionUID = 1l;

    private static volatile String cachedValue;

    static ExecutorService executor = Executors.newFixedThreadPool(2);

    public TaskRunner() {

    }


    @Override
    public void run() {
    }

    public static void reportEvent(String actionType, ActionType actionType1,
            String data) {
    }

}
