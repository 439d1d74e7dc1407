/*
 * Lets the signed-in user edit their nickname, gender, signature and avatar, and bind or change a
 * phone number. On create, the stored UserInfo2 from AppPreferences fills the views, and the phone
 * views are refreshed again on every resume. A new avatar goes from a popup to the camera or the
 * gallery, then to a crop step whose output file is decoded into avatarBitmap and shown. The save
 * action sends the nickname, gender, signature and optional cropped file through
 * UpdateUserProfileTask, broadcasts a WHAT_F event, and finishes with RESULT_OK. Phone actions
 * first run CheckLoginTask and then open BindMobileActivity, while WHAT_UPPER_T events update the
 * phone views.
 */
package com.pelverix.activity;

import commonutil.BitmapUtils;
import commonutil.IntentUtil;
import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.UpdateUserProfileTask;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.PathUtil;
import com.pelverix.util.PermissionUtil;
import com.pelverix.util.ImageCropper;
import com.pelverix.util.AppPreferences;

import app.api.ApiClient;
import app.dialog.ShieldBackDialog;
import app.download.CoverLoadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * One onClick serves both this screen's injected views and the buttons of the avatar popup, so
 * this activity is the listener for all of them.
 */
public class UserEditPersonalDataActivity extends SupperActivity implements OnClickListener {

    @InjectView(R.id.act_edit_personal_user_icon)
    CircleImageView userIconView;

    @InjectView(R.id.act_edit_personal_nickname)
    EditText nicknameEdit;

    @InjectView(R.id.act_edit_personal_signature)
    EditText signatureEdit;

    @InjectView(R.id.act_tv_personal_sex)
    TextView sexView;

    @InjectView(R.id.act_tv_personal_tel)
    TextView telView;

    @InjectView(R.id.act_tc_personal_bind_tel)
    TextView bindTelView;

    @InjectView(R.id.act_edit_personal_data_change_account)
    TextView changeAccountView;

    /**
     * Request code for the login screen; a RESULT_OK under it makes this activity finish.
     */
    private final int loginRequestCode = 1110;

    /**
     * Shared file for the whole avatar flow: the camera writes it, the crop step reads and
     * overwrites it, onActivityResult decodes it and submitProfile uploads it.
     */
    private String photoPath = Environment.getExternalStorageDirectory() + "/outputUri.jpg";

    /**
     * Non-null only after a crop returned RESULT_OK and the file decoded; its presence is what
     * makes submitProfile attach the avatar file. Recycled in onDestroy.
     */
    Bitmap avatarBitmap = null;

    /**
     * Set in the load task's onPreExecute and cleared in onFinally, so a loadUserIcon call made
     * while a load is running returns at once.
     */
    private boolean updatingIcon = false;
    /**
     * The bitmap last delivered by CoverLoadTask, kept so it can be recycled when replaced, on
     * load failure, or on destroy.
     */
    private volatile Bitmap loadedIcon = null;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, UserEditPersonalDataActivity.class);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig config = new ActionBarConfig("个人设置");
        List<ActionBarConfig.ActionBarItem> itemList = new ArrayList<ActionBarConfig.ActionBarItem>();
        // The save item must stay first in the list, because onActionBarClick recognises it as
        // child item 0.
        ActionBarConfig.ActionBarItem save = new ActionBarConfig.ActionBarItem(createTitleText("保存", 16));
        save.setClickable(true);
        itemList.add(save);
        config.setItems(itemList);
        return config;
    }



    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        // Only the first action-bar item submits; other clicks are left to the superclass handling
        // above.
        if (view == getActionBarMenu().getChildItemView(0)) {
            submitProfile();
        }
    }

    /**
     * An empty nickname stops the save with a toast and sends no request.
     */
    private void submitProfile() {
        String nickName = nicknameEdit.getText().toString();
        if (StringUtil.isEmpty(nickName)) {
            ToastUtil.show(UserEditPersonalDataActivity.this, "请输入昵称!");
            return;
        }

        // The file is attached only when a cropped avatar was decoded in this session; otherwise
        // null is passed and only the text fields are sent.
        File avatar = avatarBitmap != null ? new File(photoPath) : null;

        // Only the exact text "女" maps to "2"; any other text is sent as "1". This mirrors
        // bindUserInfo, which shows "女" for an empty gender or "2".
        String sex = sexView.getText().toString().equals("女") ? "2" : "1";
        String signature = signatureEdit.getText().toString();

        // The progress dialog opened in onPreExecute is closed in both onSuccess and onException.
        new UpdateUserProfileTask(this, nickName, sex, signature, avatar) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在修改...");
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                super.onSuccess((Boolean) result);
                closeProgressDialog();

                // Broadcasts WHAT_F with scope any so listeners elsewhere can react to the saved
                // profile, then returns RESULT_OK to the caller and closes.
                AppEvent appEvent = new AppEvent(EventScope.any, SettingService.WHAT_F);
                SupperApplication.getDefaultMessageSender().sendEvent(appEvent);

                UserEditPersonalDataActivity.this.setResult(Activity.RESULT_OK);
                UserEditPersonalDataActivity.this.finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // On failure the screen stays open with the user's edits intact so they can retry.
                super.onException(e);
                closeProgressDialog();
            }

        }.execute();

    }

    @Override
    protected int getContentView() {
        return R.layout.act_edit_personal_data;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userIconView.setOnClickListener(this);
        sexView.setOnClickListener(this);
        bindTelView.setOnClickListener(this);
        telView.setOnClickListener(this);
        changeAccountView.setOnClickListener(this);
        bindUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here makes a number bound in BindMobileActivity show up on return; the other
        // fields are not reloaded, so unsaved edits survive.
        updateTelView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is cleared before the bitmaps are recycled so it never draws a recycled bitmap.
        userIconView.setImageBitmap(null);
        if (avatarBitmap != null && !avatarBitmap.isRecycled()) {
            avatarBitmap.recycle();
        }
        recycleLoadedIcon();
    }

    private void bindUserInfo() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        // Without a stored user every field keeps its layout default.
        if (userInfo2 == null) {
            return;
        }
        nicknameEdit.setText(userInfo2.getTempNickNameBy());
        String sex = userInfo2.getGender();
        // An empty gender displays as "女", and submitProfile maps "女" to "2", so saving without
        // touching gender sends "2".
        if (StringUtil.isEmpty(sex) || "2".equals(sex)) {
            sexView.setText("女");
        } else {
            sexView.setText("男");
        }
        String sign = userInfo2.getUserIntro();
        // An empty signature only sets a hint, so the field's text stays empty and an empty
        // signature is submitted on save.
        if (StringUtil.isEmpty(sign)) {
            signatureEdit.setHint("这里还缺一个精致的签名");
        } else {
            signatureEdit.setText(sign);
        }
        updateTelView();
        String userIconURL = userInfo2.getUserIconURL();
        // A blank URL is passed through unchanged; a non-blank one is first turned into a full
        // address by ApiClient.toMainUrl.
        if (userIconURL == null || userIconURL.trim().length() <= 0) {
            loadUserIcon(userInfo2, userIconURL);
        } else {
            userIconURL = ApiClient.toMainUrl(userIconURL);
            loadUserIcon(userInfo2, userIconURL);
        }
    }

    private void updateTelView() {
        UserInfo2 user = AppPreferences.getUserInfo();
        if (user == null) {
            return;
        }
        String tel = user.getTel();
        // Exactly one of the two views is visible: the bind prompt when there is no number, the
        // number itself otherwise.
        if (StringUtil.isEmpty(tel)) {
            bindTelView.setVisibility(View.VISIBLE);
            telView.setVisibility(View.GONE);
        } else {
            bindTelView.setVisibility(View.GONE);
            telView.setVisibility(View.VISIBLE);
            telView.setText(tel);
        }
    }

    @Override
    public void onClick(View view) {
        // Injected views are matched by reference; the popup buttons are matched by id because
        // showIconPopup inflates new instances each time.
        if (view == userIconView) {
            KeyBoardManager.getInstance(this).hideSoftInputFromWindow(signatureEdit.getWindowToken());
            showIconPopup();
        } else if (view.getId() == R.id.popup_user_icon_photo) {
            // The capture or pick starts only from the permission callback, after the permission
            // request succeeds.
            PermissionUtil.requestCameraPermission(this, () -> takePhoto());
        }else if (view.getId() == R.id.popup_user_icon_local) {
            PermissionUtil.requestPhotoPermission(this, ()-> pickLocalPhoto());
        } else if (view == sexView) {
            KeyBoardManager.getInstance(this).hideSoftInputFromWindow(signatureEdit.getWindowToken());
            showGenderDialog(this);
        } else if (view == bindTelView) {
            UserInfo2 user = AppPreferences.getUserInfo();
            if (user == null) {
                return;
            }
            // false selects the bind path in bindOrChangeTel.
            bindOrChangeTel(user, false);
        } else if (view == telView) {
            showChangeTelDialog(this);
        } else if (view == changeAccountView) {
            Intent intent = LoginActivityNew.createLoginIntent(this);
            // The login result is handled under loginRequestCode in onActivityResult.
            startActivityForResult(intent, loginRequestCode);
        }
    }

    @AfterPermissionGranted(997)
    private void takePhoto(){
        // The camera writes its picture to photoPath; result code 1111 then starts the crop step.
        Intent intent = ImageCropper.createCaptureIntent(this ,photoPath);
        startActivityForResult(intent, 1111);
    }

    @AfterPermissionGranted(996)
    private void pickLocalPhoto(){
        // The picked image arrives under 1112 and is passed to startCrop.
        Intent intent = IntentUtil.createPhotoPickerIntent();
        startActivityForResult(intent, 1112);
    }

    // Layouts are inflated without a parent view.
    private ViewGroup createPopupParent() {
        return null;
    }

    private void showChangeTelDialog(Context context) {
        final AlertDialog dialog = ShieldBackDialog.create(context);
        // createPopupParent returns null, so the layout is inflated without a parent.
        final View parentBindMobileView = LayoutInflater.from(context).inflate(R.layout.dialog_user_edit_data_change_tel, createPopupParent());

        final Activity activity = (Activity) context;
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_user_edit_data_change_tel, createPopupParent());
        dialog.setView(contentView);
        dialog.show();
        // After show, the window's content is replaced by parentBindMobileView, so the buttons are
        // looked up in that view rather than in contentView.
        dialog.getWindow().setContentView(parentBindMobileView);

        Button yesBt = (Button) parentBindMobileView.findViewById(R.id.btn_dialog_change_tel_ok);
        yesBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The user is read again at click time so the change path sees the current stored
                // number.
                UserInfo2 user = AppPreferences.getUserInfo();
                if (user == null) {
                    return;
                }
                bindOrChangeTel(user, true);
            }
        });
        Button escBt = (Button) parentBindMobileView.findViewById(R.id.btn_dialog_change_tel_esc);
        escBt.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    private void bindOrChangeTel(final UserInfo2 userInfo2, final boolean isChange) {
        // The tel checks run only after CheckLoginTask succeeds. With isChange true and a stored
        // number, the change screen opens. With no number, the bind screen opens whatever isChange
        // is. With isChange false and a number, nothing happens.
        new CheckLoginTask(this, false) {
            @Override
            protected void onSuccess(String respString) throws Exception {
                super.onSuccess(respString);
                if (isChange && userInfo2 != null  && StringUtil.isNotEmpty(userInfo2.getTel())) {
                    startActivity(BindMobileActivity.createChangeTelIntent(UserEditPersonalDataActivity.this, true));
                } else if (userInfo2 != null && StringUtil.isEmpty(userInfo2.getTel())) {
                    startActivity(BindMobileActivity.createIntent(UserEditPersonalDataActivity.this));
                }
            }
        }.execute();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for every request code, so a cancelled crop
        // leaves avatarBitmap as it was.
        if (resultCode != RESULT_OK) return;
        if (requestCode == 1113) {
            dismissPopupWindow();
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, which leaves
            // avatarBitmap null and makes submitProfile send no file.
            avatarBitmap = BitmapFactory.decodeFile(photoPath);
            Bitmap bitmap = avatarBitmap;
            userIconView.setImageBitmap(bitmap);
        } else if (requestCode == 1111) {
            // The camera photo is cropped in place, with photoPath as both source and output, to a
            // 45 dp square converted to pixels.
            Intent intent = ImageCropper.createCropIntent(this ,photoPath ,photoPath,
                    DensityUtil.dip2px(this, 45.0F), DensityUtil.dip2px(this, 45.0F));
            startActivityForResult(intent, 1113);
        } else if (requestCode == 1112) {
            startCrop(data);

        } else if (requestCode == loginRequestCode) {
            // The application context is used because this activity finishes right after the
            // toast.
            ToastUtil.show(SupperApplication.getInstance(), "登录成功");
            this.finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding to EasyPermissions lets it run the matching @AfterPermissionGranted method
        // once the permission is granted.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        // The event data is the phone number as text; view changes are posted through postRunOnUi
        // rather than made here.
        if (appEvent.getWhat() == SettingService.WHAT_UPPER_T) {
            String tel = appEvent.getData().toString();
            postRunOnUi(new UITask(this, tel) {
                @Override
                public void run() {
                    String phone = getData().toString();
                    // An empty number restores the bind prompt; a non-empty one shows a toast and
                    // the number.
                    if (StringUtil.isEmpty(phone)) {
                        bindTelView.setVisibility(View.VISIBLE);
                        telView.setVisibility(View.GONE);
                    } else {
                        ToastUtil.show(getContext(), "请到任务中心领取绑定奖励!");
                        bindTelView.setVisibility(View.GONE);
                        telView.setVisibility(View.VISIBLE);
                        telView.setText(phone);
                    }
                }
            });
        }
    }

    private void startCrop(Intent data) {
        // Without a content URI in the result there is nothing to crop, so the flow stops with a
        // toast.
        if (data.getData() == null) {
            ToastUtil.show(this, "获取资源图片路径失败!");
            return;
        }
        // The gallery image's local path is the crop source, and the output goes to photoPath as a
        // 65 dp square, larger than the camera crop.
        Intent intent = ImageCropper.createCropIntent(this ,
                BitmapUtils.getLocalPathFromUri(data.getData(), this),
                photoPath,
                DensityUtil.dip2px(this, 65.0F), DensityUtil.dip2px(this, 65.0F));
        startActivityForResult(intent, 1113);
    }

    private void showIconPopup() {
        final ViewGroup popupView = createPopupParent();
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_edit_user_icon, popupView);

        View photoBt = contentView.findViewById(R.id.popup_user_icon_photo);
        photoBt.setOnClickListener(this);
        View localBt = contentView.findViewById(R.id.popup_user_icon_local);
        localBt.setOnClickListener(this);

        // Any earlier popup is dismissed first so at most one icon popup is held in popupWindow.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, true);

        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A tap on the popup's background, outside the two buttons, closes it.
        contentView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });

        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    /**
     * Choosing a gender only changes sexView's text; the value reaches the server only when the
     * profile is saved.
     */
    private void showGenderDialog(Context context) {
        final AlertDialog dialog = ShieldBackDialog.create(context);
        final View parentBindMobileView = LayoutInflater.from(context).inflate(R.layout.dialog_user_update_gender, createPopupParent());

        final Activity activity = (Activity) context;
        View contentView = activity.getLayoutInflater().inflate(R.layout.dialog_user_update_gender, createPopupParent());
        dialog.setView(contentView);
        // A tap outside closes the dialog without changing the current text.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        dialog.getWindow().setContentView(parentBindMobileView);
        View manView = parentBindMobileView.findViewById(R.id.dialog_user_update_gender_man);
        manView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sexView.setText("男");
                dialog.dismiss();
            }
        });
        View womanView = parentBindMobileView.findViewById(R.id.dialog_user_update_gender_woman);
        womanView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sexView.setText("女");
                dialog.dismiss();
            }
        });
    }

    private void loadUserIcon(UserInfo2 userInfo2, String url) {
        // Skips the request while a previous load is still in flight.
        if (updatingIcon) return;
        // lp is the local file path for this user's icon, handed to CoverLoadTask along with the
        // URL.
        final String lp = PathUtil.getUserIconPath(userInfo2);
        new CoverLoadTask(this, url, lp) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                updatingIcon = true;
            }

            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                // The new bitmap is shown before the old one is recycled, so the view never holds
                // a recycled bitmap.
                userIconView.setImageBitmap(bitmap);
                recycleLoadedIcon();
                loadedIcon = bitmap;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                // On failure the default icon replaces any earlier image, and the earlier loaded
                // bitmap is freed.
                userIconView.setImageBitmap(null);
                userIconView.setImageResource(R.drawable.ic_user_default);
                recycleLoadedIcon();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                updatingIcon = false;
            }

        }.execute();
    }

    private void recycleLoadedIcon() {
        if (loadedIcon != null && !loadedIcon.isRecycled()) {
            loadedIcon.recycle();
        }
        // The field is nulled even when nothing was recycled, so later calls do nothing.
        loadedIcon = null;
    }

}
