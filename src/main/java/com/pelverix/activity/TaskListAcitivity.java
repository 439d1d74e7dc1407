/*
 * Lists the download tasks that TaskService is tracking and keeps the list current by registering
 * itself as a task watcher. onCreate fills the adapter from TaskService.getPollTaskMap for
 * downloads and registers. The TaskBase callbacks then add rows on creation, drop rows on success,
 * error or cancel, and refresh on progress or status changes. Every adapter change is posted
 * through postRunOnUi, and an empty-view layout is shown whenever the list runs out of rows.
 * onDestroy unregisters the watcher and logs a view event.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import commonutil.ErrorUtils;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskLocationEvent;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.adapter.OnItemStateChangeListener;
import com.pelverix.R;
import com.pelverix.adapter.TaskListAdapter;
import com.pelverix.base.SupperActivity;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class TaskListAcitivity extends SupperActivity implements TaskBase<Object> {
    @InjectView(R.id.act_task_list_listView)
    private ListView listView;

    @InjectView(R.id.act_task_list_empty)
    private LinearLayout emptyView5;

    private TaskListAdapter adapter = null;

    @Override
    public int getType() {
        return 2;
    }

    /**
     * Fires on any state change of a row and sends a location event for that row's task id through
     * sendLocationEvent.
     */
    private OnItemStateChangeListener<Task, Void> itemStateListener = new OnItemStateChangeListener<Task, Void>() {
        @Override
        public void onStateChanged(AdapterItem<Task, Void> item, View view, int... stateCodes) {
            sendLocationEvent(TaskListAcitivity.this, item.getData().getId());
        }
    };

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("下载列表");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.adapter = new TaskListAdapter(this);
        this.listView.setAdapter(adapter);

        // Registers this activity as a TaskBase watcher; TaskService then calls the on* methods
        // below until removeWatcher in onDestroy.
        TaskService.addWatcher(this, this);

        Map<String, Task> taskMap = TaskService.getPollTaskMap(TaskType.download);

        for (Task tmpTask : taskMap.values()) {
            this.adapter.addItem(tmpTask, null, itemStateListener);
        }

        this.adapter.notifyDataSetChanged();

        // With no download tasks at start the empty view is shown; onCreated hides it again when a
        // task appears.
        if (this.adapter.getCount() == 0) {
            emptyView5.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.adapter.destory();
        // Records one view of this screen with Umeng analytics, with an empty attribute map and a
        // value of 1.
        MobclickAgent.onEventValue(this, "VIEW_DOWNLOAD_TASK_ACTIVITY", new HashMap<String, String>(), 1);
        TaskService.removeWatcher(this);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_task_list;
    }

    @Override
    public void executeEvent(AppEvent evt) {
        super.executeEvent(evt);
        // Logs the event code and the sender URI after the base class has handled the event.
        Logger.d(tag, "evt.what=" + evt.getWhat() + ",from=" + evt.getFrom().getUri());
    }

    /**
     * Ids of tasks reported through onCreated, returned by getTaskIdList; entries are only ever
     * appended in this class.
     */
    List<String> taskIds = new ArrayList<String>();

    @Override
    public void onCreated(Task task) {
        if (task != null) {
            taskIds.add(task.getId());
            Logger.d(tag, "onCreated(),taskId=" + task.getId());
        }
        // The task is passed as UITask data and read back in run, so the row is added when the
        // posted task executes, not at callback time.
        postRunOnUi(new UITask(TaskListAcitivity.this, task) {
            @Override
            public void run() {
                Task task = (Task) getData();
                adapter.addItem(task, null, itemStateListener);
                adapter.notifyDataSetChanged();
                emptyView5.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onSuccess(String taskId, Object result) {
        Logger.d(tag, "onSuccess(),taskId=" + taskId);
        deleteItem2(taskId);
    }

    @Override
    public void onError(String taskId, Throwable throwable) {
        Logger.d(tag, "onError(),taskId=" + taskId + ",err=" + ErrorUtils.getStackTrace(throwable));
        deleteItem2(taskId);
    }


    /**
     * Time of the last progress-driven refresh; it is read and written only inside posted UITask
     * runs.
     */
    private long lastRefreshTime = 0;

    @Override
    public void onProgressUpdate(String taskId, final Task.Progress progress) {
        Logger.d(tag, "onProgressUpdate(),taskId=" + taskId + ",progress=" + progress.getScale());
        postRunOnUi(new UITask(this) {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // refresh the list at most once every 200 ms
                if ((now - lastRefreshTime) >= 200) {
                    adapter.notifyDataSetChanged();
                    lastRefreshTime = now;
                }

            }
        });

    }

    @Override
    public void onCanceled(String taskId) {
        Logger.d(tag, "onCanceled(),taskId=" + taskId);

        deleteItem2(taskId);
    }

    @Override
    public void onStatusChanged(String taskId, Task task, final Task.Status newStatus, Task.Status oldStatus) {
        Logger.d(tag, "onStatusChanged(),taskId=" + taskId + ",newStatus=" + newStatus.name() + ",oldStatus=" + oldStatus.name());
        // Status changes always refresh the list and are not subject to the progress throttle.
        postRunOnUi(new UITask(this) {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public List<String> getTaskIdList() {
        return taskIds;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.download;
    }

    @Override
    public boolean isDisabled() {
        return super.isSelfDestoryed();
    }

    /**
     * Removes the row for taskId on the UI thread. A linear search takes the first row whose task
     * id matches, and an unknown id returns without change. Any exception is printed rather than
     * thrown, and when the last row goes the empty view is shown.
     */
    private void deleteItem2(String taskId) {
        Logger.i(tag, "deleteItem(),taskId=" + taskId);
        postRunOnUi(new UITask(this, taskId) {
            @Override
            public void run() {
                try {
                    String taskId = getData().toString();
                    ArrayList<AdapterItem<Task, Void>> items = adapter.getItems();
                    AdapterItem<Task, Void> item = null;
                    for (AdapterItem<Task, Void> tmpItem : items) {
                        if (tmpItem.getData().getId().equals(taskId)) {
                            item = tmpItem;
                            break;
                        }
                    }
                    if (item == null) return;
                    adapter.delItem(item);
                    adapter.notifyDataSetChanged();
                    if (adapter.getCount() == 0) {
                        emptyView5.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a TaskLocationEvent at TaskService.LOCATION carrying the task id and the OP_CANCEL
     * operator flag, and sends it through the given sender, here the activity itself.
     */
    private void sendLocationEvent(MessageSender messageSender, String taskId) {
        TaskLocationEvent taskLocationEvent = new TaskLocationEvent(TaskService.LOCATION);
        taskLocationEvent.setTaskId(taskId);
        taskLocationEvent.setOperatorFlags(TaskService.OP_CANCEL);
        messageSender.sendEvent(taskLocationEvent);
    }

}
