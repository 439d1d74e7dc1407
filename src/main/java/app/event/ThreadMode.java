package app.event;

/**
 * 任务运行线程类型
 */
public enum ThreadMode {

    /** IO线程 */
    IO,

    /** 主线程 */
    UI,

    // 新建线程
    NEW
}
