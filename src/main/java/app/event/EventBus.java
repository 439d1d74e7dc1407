/*
 * Delivers Android Messages to registered listeners on the main thread. post wraps the caller's
 * Message as the data of an Event addressed to a target, puts that Event in a new Message with the
 * same what, and sends it to a Handler bound to the main looper. handleMessage unwraps it and
 * calls onMessage with the original Message. Listeners are kept in a concurrent map keyed by their
 * class name, and the single instance is created lazily through a holder class.
 */
package app.event;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class EventBus {

    private static final String TAG = EventBus.class.getSimpleName();

    // 消息处理
    private volatile MainHandler mainHandler = null;
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicLong counter = new AtomicLong(1);



        @Override
        public Thread newThread(Runnable r) {

            Thread newThread = null;

            if (r != null) {
                // Thread names carry a counter starting at 1, so each thread built by this factory
                // gets a distinct number.
                newThread = new Thread(r, "T2-MainThread#" + counter.getAndIncrement());
            }

            return newThread;
        }
    };


    // 调度器
    private volatile ScheduledExecutorService scheduler = null;

    // 监听者列表
    private volatile ConcurrentHashMap<String, EventListener> listeners = null;

    // 按键存放的任务列表
    private volatile ConcurrentHashMap<String, List<Runnable>> pendingTasks = null;

    /** 内部主线程处理类 */
    private static class MainHandler extends Handler {

        public MainHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg != null && msg.obj != null) {

                // post puts an Event in obj and the caller's Message in its data, which is what
                // these casts expect.
                Event event = (Event) msg.obj;
                // 取得事件目标对象
                EventTarget target = event.getTarget();
                // 分发消息: the shared target ALL reaches every listener, any other target the one
                // listener whose class name is its uri
                if (target == EventTarget.ALL) {
                    for (EventListener listener : EventBus.getInstance().listeners.values()) {
                        listener.onMessage((Message) event.getData());
                    }
                    return;
                }
                // A named target must carry the listener's full class name as its uri, since
                // register keys listeners that way; with no match the message is dropped.
                EventListener listener = EventBus.getInstance().findListener(target.getUri());
                if (listener != null) {
                    listener.onMessage((Message) event.getData());
                }
            }
        }
    }

    /**
     * 监听者添加
     * @param listener  监听者对象
     */
    public void register(EventListener listener) {
        // Keyed by class name, so registering a second instance of the same class replaces the
        // first one.
        listeners.put(listener.getClass().getName(), listener);
    }


    // 消息发送
    public void post(EventTarget target, Message message){

        Message msg = buildMessage(target, message, message.what); //发布消息

        sendDelayed(msg, //消息对象
                0       //消息延时
        );
    }

    // 查找对应监听者
    private EventListener findListener(String uri) {
        return listeners.get(uri);
    }

    // 发送post实体
    private void sendDelayed(Message msg, long uptimeMillis) {
        // post always passes 0, so its messages go out immediately; only a positive delay uses
        // sendMessageDelayed.
        if (uptimeMillis <= 0) {

            getHandler().sendMessage(msg);
        } else {

            getHandler().sendMessageDelayed(msg, uptimeMillis);
        }
    }


    // 获取事件实体
    private Message buildMessage(EventTarget target, Message message, int what) {

        Event event = new Event(target).withData(message);

        Message msg = new Message();
        msg.what = what;
        msg.obj = event;
        return msg;
    }

    // 获取主线程消息处理器
    private Handler getHandler() {

        return mainHandler;
    }

    private EventBus() {

        // 初始化监听类
        listeners = new ConcurrentHashMap<String, EventListener> ();
        // 初始化主线程消息处理类
        mainHandler = new MainHandler(Looper.getMainLooper());
        // 初始化调度器
        scheduler = Executors.newScheduledThreadPool(
                Math.max(Runtime.getRuntime().availableProcessors(), 0) + 1,// 核心线程数量为cpu数量＋1
                threadFactory
        );

        //　ConcurrentHashMap对象
        pendingTasks = new ConcurrentHashMap<String, List<Runnable>>();
    }

    /**
     * 静态内部类, 作为单实例类来引用, 控制线程并发安全
     */
    private static class Holder {

        private static final EventBus INSTANCE = new EventBus();
    }

    public static EventBus getInstance() {
        return Holder.INSTANCE;
    }
}
