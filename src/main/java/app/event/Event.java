/*
 * Wraps an event payload together with the EventTarget it is addressed to; the target is fixed at
 * construction and the data is set through the chainable withData.
 */
package app.event;

import android.os.Bundle;

/**
 * 将传入数据对象封装成为事件对象
 */
public class Event implements Cloneable {

    // flag标识
    private int flags = 0x00000000;

    // 事件源
    private EventTarget source = null;

    // 事件目标
    private EventTarget target = null;

    // 事件数据
    private Object data = null;

    // 扩展数据
    private Bundle extras = null;

    // 执行线程模式
    private ThreadMode threadMode = ThreadMode.IO;

    // 构造方法
    public Event(EventTarget target) {
        this.target = target;
    }

    // 获取目标对象
    public EventTarget getTarget() {
        return target;
    }

    // 获取事件数据
    public Object getData() {
        return data;
    }

    //　设置事件数据
    public Event withData(Object data) {
        this.data = data;
        return this;
    }

    @Override
    public Object clone() {

        Event cloneObj = null;
        try {
            // Object.clone makes a shallow copy: the clone shares the target, data and extras
            // references with this event.
            cloneObj = (Event) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return cloneObj;
    }
}
