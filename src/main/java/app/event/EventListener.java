package app.event;

import android.os.Message;

/**
 * 监听器: 接口
 */
public interface EventListener {


    // 收到消息时回调
    public void onMessage(Message msg);
}
