/*
 * Lets the user pick up to nine photos from device folders, upload them, and hand the upload
 * result back to the caller. On create it wires the click listeners and starts a background scan
 * that returns the images grouped into folders, shows the first folder, and registers itself with
 * TaskService as an upload watcher. Selections live in a map keyed by image id, so they persist
 * when the user switches folders through the popup list. Submitting starts an upload and shows a
 * blocking overlay; the watcher callbacks hide it and finish with the result. The loading flag
 * blocks back navigation while an upload runs.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.UITask;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.pelverix.R;
import com.pelverix.adapter.PictureFolderAdapter;
import com.pelverix.adapter.PictureSelectorAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Divider;
import com.pelverix.model.ImageGroup;
import com.pelverix.model.PhotoItem;
import com.pelverix.model.PictureUploadResult;
import com.pelverix.task.LoadImageForSDCardTask;
import com.pelverix.task.UploadPictureTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import roboguice.inject.InjectView;

/**
 * 图片选择
 */
public class PictureSelectorActivity extends SupperActivity implements View.OnClickListener, TaskBase<Object>, WrapRecyclerView.ItemClickListener {

    /**
     * Builds an explicit intent with no extras; any result comes back through finishWithResult as
     * a JSON string under "imgUrl".
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, PictureSelectorActivity.class);
    }

    /**
     * Set true in onDestroy and returned from isDisabled, so the task service sees this watcher as
     * disabled once the activity is gone.
     */
    private boolean destroyed3;

    @InjectView(R.id.act_picture_selector_folder_name)
    TextView folderNameView;

    @InjectView(R.id.act_picture_selector_folder_arrow)
    ImageView folderArrowView;

    @InjectView(R.id.act_picture_selector_loading_layout)
    RelativeLayout loadingLayout;

    @InjectView(R.id.act_picture_selector_submit)
    Button submitButton;

    @InjectView(R.id.act_picture_selector_list)
    WrapRecyclerView imageList;

    @InjectView(R.id.act_picture_selector_err_layout)
    RelativeLayout errorLayout;

    private PictureSelectorAdapter imageAdapter;

    private ArrayList<ImageGroup> folders;

    private WrapRecyclerView folderList;

    private PictureFolderAdapter folderAdapter;

    /**
     * True from submit until an upload callback runs; while true, finishWithResult returns without
     * finishing.
     */
    private volatile boolean loading = false;

    /**
     * Keyed by image id; because it is a TreeMap, uploads go in ascending id order, not in the
     * order the user tapped.
     */
    private TreeMap<Long, PhotoItem> selectedImages = new TreeMap<>();

    /**
     * Filled by onCreated and handed to the task service through getTaskIdList; nothing here
     * removes entries.
     */
    List<String> taskIds=new ArrayList<>();

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("图片选择");
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    protected void onGoBack() {
        // Passing null sets no result, so the caller gets the default cancel result, unless an
        // upload is running, in which case nothing happens.
        finishWithResult(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event (repeat count 0) is handled here; repeats from a held key go
        // to super instead of calling onGoBack again.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_picture_selector_layout;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        destroyed3=false;
        folderNameView.setOnClickListener(this);
        // Giving the overlay a click listener makes it clickable, so it absorbs taps that would
        // otherwise reach the list and button beneath it.
        loadingLayout.setOnClickListener(this);
        imageAdapter = new PictureSelectorAdapter(this);
        imageList.setAdapter(imageAdapter);
        imageList.setOnItemClickListener(this);
        submitButton.setOnClickListener(this);
        loadImages();
        TaskService.addWatcher(this,this);
    }

    @Override
    public void onItemClick(final View itemView, final int position) {
        if (imageAdapter == null || imageAdapter.getItemCount() == 0) {
            return;
        }
        PhotoItem photo = (PhotoItem) imageAdapter.getItem(position).getData();
        // Tapping toggles the photo: a checked photo is removed from the map, an unchecked one is
        // added if the cap allows.
        boolean check = !photo.isCheck();
        if (check) {
            // The cap of 9 must match total in updateSubmitButton. The check runs before put, so
            // the map never exceeds 9 entries.
            if (selectedImages.size() == 9) {
                ToastUtil.show(this, "最多只能选择9张图片哦!");
                return;
            }
            selectedImages.put(photo.getImgId(), photo);
        } else {
            selectedImages.remove(photo.getImgId());
        }
        // The flag changes only after the cap check passes, so a rejected tenth tap leaves that
        // photo unchecked.
        photo.setCheck(check);
        imageAdapter.notifyItemChanged(position);
        updateSubmitButton();
    }

    @Override
    public void onClick(View v) {
        if (v == submitButton) {
            // Also covers a click that arrives before updateSubmitButton first disables the empty
            // button after loading.
            if (selectedImages == null || selectedImages.size() == 0) {
                return;
            }
            if (!NetworkUtil.isAvailable(this)) {
                ToastUtil.show(this, "您的网络不可用，请设置后再保存！");
                return;
            }
            showLoading();
            List<PhotoItem> sl=new ArrayList<>();

            // Copies the map values in key order; for example, selected ids 42, 7 and 15 are
            // uploaded as 7, 15, 42.
            for (Long k:selectedImages.keySet()){
                sl.add(selectedImages.get(k));
            }

            // The upload's progress and result come back through the TaskBase callbacks below, not
            // through a return value.
            UploadPictureTask.startUpload(this,null,sl);
            return;
        }

        if (v==loadingLayout){

            return;
        }

        if (v == folderNameView) {
            showFolderPopup();
            return;
        }

    }

    private void showLoading() {
        loading = true;
        loadingLayout.setVisibility(View.VISIBLE);
    }

    private void hideLoading() {
        loading = false;
        loadingLayout.setVisibility(View.GONE);
    }


    private void updateSubmitButton() {

        // Must match the cap of 9 in onItemClick.
        int total = 9;
        int selected = selectedImages.size();
        submitButton.setEnabled(selected != 0);
        // With three photos selected, the button reads "完成（3/9）" and is enabled; with none it
        // reads "完成（0/9）" and is disabled.
        submitButton.setText(String.format(Locale.getDefault(), "完成（%d/%d）", selected, total));
    }

    private void loadImages() {
        // The progress dialog opens in onPreExecute and closes in onFinally whether the scan
        // succeeds or fails; onException shows the error view, which has a retry.
        new LoadImageForSDCardTask(this) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                // The scan result is cast unchecked to a list of ImageGroup.
                handleImages((ArrayList<ImageGroup>) o);
            }


            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                PictureSelectorActivity.this.showProgressDialog("...");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                PictureSelectorActivity.this.showErrorView(errorLayout, e);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                PictureSelectorActivity.this.closeProgressDialog();
            }

            protected void handleImages(ArrayList<ImageGroup> images) throws Exception {
                // Calls the task's own onSuccess here, because the override above skips it.
                super.onSuccess(images);
                // With no images, the empty view is shown and folders keeps its previous value, so
                // the folder popup stays unavailable.
                if (images == null || images.size() == 0) {
                    errorLayout.setVisibility(View.VISIBLE);
                    PictureSelectorActivity.this.setEmptyText("抱歉o(╯□╰)o", "还没有相关图片哟");
                    PictureSelectorActivity.this.showEmptyView(errorLayout);
                    return;
                }

                PictureSelectorActivity.this.folders = images;
                errorLayout.setVisibility(View.GONE);

                // The first group returned by the scan is the one shown at start.
                ImageGroup defaultFolder = images.get(0);

                updateFolderTitle(defaultFolder);

                ArrayList<PhotoItem> imgs = defaultFolder.getImgList();

                for (int i = 0; i < imgs.size(); i++) {
                    imageAdapter.addItem(imgs.get(i), null);
                }

                imageAdapter.notifyDataSetChanged();

                // Sets the initial count label and disables the button, since nothing is selected
                // yet.
                updateSubmitButton();
            }

        }.execute();
    }

    /**
     * 显示文件集
     */
    private void showFolder(ImageGroup folder) {
        // A missing or empty folder leaves the current list and title unchanged.
        if (folder == null || folder.getImgList() == null || folder.getImgList().size() == 0) {
            return;
        }
        updateFolderTitle(folder);

        imageAdapter.clearItems();

        for (PhotoItem photoItem : folder.getImgList()) {
            // Check flags are rebuilt from the id map, so a photo selected earlier shows as
            // checked here if its id appears in this folder.
            photoItem.setCheck(selectedImages.containsKey(photoItem.getImgId()));
            imageAdapter.addItem(photoItem, null);
        }
        imageAdapter.notifyDataSetChanged();

    }

    private void showFolderPopup() {
        if (folders == null || folders.size() == 0) {
            return;
        }

        // Flipped to show the popup is open; onDismiss turns it back to 0.
        folderArrowView.setRotation(180);

        initInflater();
        View v = inflater.inflate(R.layout.popup_picture_choice_folder, null);

        // Any earlier popup is dismissed first, so only one folder list is shown at a time.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }


        popupWindow = new PopupWindow(v,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        // A tap on the popup's root view, outside the list, closes it.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismissPopupWindow();
            }
        });

        folderList = (WrapRecyclerView) v.findViewById(R.id.popup_picture_choice_folder_list);


        // Each popup gets a fresh adapter, which onDismiss destroys.
        folderAdapter = new PictureFolderAdapter(this);
        folderList.setAdapter(folderAdapter);

        folderList.setOnItemClickListener(new WrapRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (folderAdapter == null || folderAdapter.getItemCount() == 0) {
                    dismissPopupWindow();
                    return;
                }
                Object data = folderAdapter.getItem(position).getData();
                // Divider rows only close the popup without changing folders.
                if (data instanceof Divider) {
                    dismissPopupWindow();
                    return;
                }
                showFolder((ImageGroup) data);
                dismissPopupWindow();
            }
        });

        for (int i = 0; i < folders.size(); i++) {
            ImageGroup ig = folders.get(i);
            // Folders with no images are left out of the list.
            if (ig.getImgList() == null || ig.getImgList().size() == 0) {
                continue;
            }
            folderAdapter.addItem(ig, null);
        }

        folderAdapter.notifyDataSetChanged();

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                folderAdapter.destroy();
                folderArrowView.setRotation(0);
            }
        });

        popupWindow.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setClippingEnabled(false);
        // Sized to match the parent and shown centered, so the popup covers the whole window.
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);

    }


    private void updateFolderTitle(ImageGroup folder) {
        if (folder == null) {
            return;
        }
        String name = folder.getName();
        // For a folder named "Camera" with 12 images, the title becomes "Camera（12）".
        int size = folder.getImgList() == null ? 0 : folder.getImgList().size();
        String text = String.format(Locale.getDefault(), "%s（%d）", name, size);
        folderNameView.setText(text);
    }

    @Override
    protected void onRetryClick() {
        super.onRetryClick();
        // The error view is removed before reloading, so a second failure can show it again.
        removeErrorView();
        loadImages();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed3 = true;
        imageAdapter.destroy();
    }

    @Override
    public void onCreated(Task task) {
        // Only non-null tasks are recorded.
        if(task!=null) {
            taskIds.add(task.getId());
        }
    }

    @Override
    public void onSuccess(String taskId, final Object result) {
        // The callback's thread is not guaranteed; postRunOnUi wraps the work in a UITask tied to
        // this activity and the task id.
        postRunOnUi(new UITask(this, taskId) {
            @Override
            public void run() {
                // hideLoading must run first, because finishWithResult does nothing while loading
                // is true. Results of any other type are ignored and the overlay stays up.
                if(result instanceof PictureUploadResult) {
                    hideLoading();
                    PictureSelectorActivity.this.finishWithResult((PictureUploadResult) result);
                }
            }
        });
    }

    @Override
    public void onError(String taskId, Throwable exception) {
        postRunOnUi(new UITask(this, taskId) {
            @Override
            public void run() {
                // Only the overlay is hidden; selections are kept, so the user can submit again.
                hideLoading();
            }
        });
    }

    @Override
    public void onProgressUpdate(String taskId, Task.Progress progress) {

    }

    @Override
    public void onStatusChanged(String taskId, Task task, Task.Status old, Task.Status newStatus) {
    }

    @Override
    public void onCanceled(String taskId) {
        postRunOnUi(new UITask(this, taskId) {
            @Override
            public void run() {
                hideLoading();
            }
        });
    }

    private void finishWithResult(PictureUploadResult list) {
        // While an upload runs, both back presses and early calls are ignored.
        if(loading){
            return;
        }
        try{
            // RESULT_OK is set only when the upload returned at least one image; otherwise the
            // activity finishes without setting a result.
            if(list!=null&&list.getImages()!=null&&list.getImages().size()>0) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("imgUrl", JsonUtil.getGson().toJson(list.getImages()));
                setResult(RESULT_OK, resultIntent);
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            // In finally, so the activity still closes when JSON conversion throws.
            finish();
        }

    }

    @Override
    public boolean isDisabled() {
        // Lets the task service stop delivering callbacks once onDestroy has run.
        return destroyed3;
    }

    @Override
    public TaskType getTaskType() {
        // Marks this watcher as interested in upload tasks.
        return TaskType.upload;
    }

    @Override
    public List<String> getTaskIdList() {
        // Returns the live list that onCreated appends to, not a copy.
        return taskIds;
    }
}
