/*
 * Shows one single-choice list of reading settings, selected by the intent action that one of five
 * factory methods sets: flip effect, page margin, line spacing, screen protection minutes, or
 * simplified/traditional script. onActionBarCreate and initItems both branch on that action, the
 * first for the title and the second to fill the adapter with ChoiceItem rows separated by line
 * rows. For margin and line spacing a tap only moves the check mark and updates the preview, and
 * the checked item is returned under "data" when the user goes back; for the other actions a tap
 * returns the tapped item and finishes at once.
 */
package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.ReadSettingItemAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdapterItem;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.AdItem;
import com.pelverix.model.BlankItem;
import com.pelverix.model.ChoiceItem;
import com.pelverix.model.LineSpacePreView;
import com.pelverix.model.ListItemModel;
import com.pelverix.util.ActivityHelper;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class BookReadSettingForChoiceActivity extends SupperActivity implements AdapterView.OnItemClickListener
{

    @InjectView(R.id.act_reader_setting_list)
    ListView settingList;
    @InjectView(R.id.act_reader_setting_root)
    LinearLayout rootLayout;
    @InjectView(R.id.act_book_read_choice_pre_view)
    LineSpacePreView previewView;
    /**
     * Built in initItems from the intent action and released in onDestroy.
     */
    ReadSettingItemAdapter adapter;
    /**
     * Looked up in inflateActionBarView; onCreate gives it a day or night ripple background only
     * when it was found.
     */
    private LinearLayout actionBarLeftLayout;

    /**
     * Filled from the "mReaderStyle" extra only for the margin and line-spacing actions; the
     * line-spacing click path changes its rate in place.
     */
    ReaderStyle readerStyle = null;


    /**
     * 创建 翻页效果intent
     *
     * @param choice  当前选择值
     */
    public static Intent createFlipEffectIntent(Context context, int choice)
    {
        Intent intent = new Intent(context, BookReadSettingForChoiceActivity.class);
        intent.putExtra("choiceFlipEffect", choice);
        intent.setAction("ACTION_ANIMATION");
        return intent;
    }


    /**
     * 创建 页间距intent
     *
     * @param choice  已选择值
     */
    public static Intent createSpaceIntent(Context context, int choice,ReaderStyle readerStyle)
    {
        Intent intent = new Intent(context, BookReadSettingForChoiceActivity.class);
        Bundle bu = new Bundle();
        // The reader style travels as a serializable extra so the preview can render with the
        // caller's current style.
        bu.putSerializable("mReaderStyle",readerStyle);
        intent.putExtras(bu);
        intent.putExtra("choiceSpace", choice);
        intent.setAction("ACTION_SPACE");
        return intent;
    }

    /**
     * 创建 行间距intent
     *
     * @param choice  已选择值
     */
    public static Intent createLineSpaceIntent(Context context, int choice,ReaderStyle readerStyle)
    {
        Intent intent = new Intent(context, BookReadSettingForChoiceActivity.class);
        Bundle bu = new Bundle();
        bu.putSerializable("mReaderStyle",readerStyle);
        intent.putExtras(bu);
        intent.putExtra("choiceLineSpace", choice);
        intent.setAction("ACTION_LINE_SPACE");
        return intent;
    }

    /**
     * The chosen minute value is marked checked when it matches one of the listed options, 2, 5 or
     * 10.
     */
    public static Intent createScreenProtectIntent(Context context, int choiceMinute)
    {
        Intent intent = new Intent(context, BookReadSettingForChoiceActivity.class);
        intent.putExtra("choiceMinute", choiceMinute);
        intent.setAction("ACTION_SCREEN_PROTECT");


        return intent;
    }

    /**
     * true marks the simplified option as checked and false the traditional one.
     */
    public static Intent createLanguageIntent(Context context, boolean isNormal)
    {
        Intent intent = new Intent(context, BookReadSettingForChoiceActivity.class);
        intent.putExtra("choiceLanguage", isNormal);
        intent.setAction("ACTION_LANGUAGE_SIMPLE");
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate()
    {
        String title = "";
        // An unknown or missing action leaves the title empty.
        if ("ACTION_ANIMATION".equals(getIntent().getAction()))
        {
            title = "翻页动画设置";
        }
        else if ("ACTION_SPACE".equals(getIntent().getAction()))
        {
            title = "页边距设置";
        }
        else if ("ACTION_LINE_SPACE".equals(getIntent().getAction()))
        {
            title = "行间距设置";
        }
        else if ("ACTION_SCREEN_PROTECT".equals(getIntent().getAction()))
        {
            title = "屏幕保护时间设置";
        }
        else if ("ACTION_LANGUAGE_SIMPLE".equals(getIntent().getAction()))
        {
            title = "简繁切换";
        }
        return new ActionBarConfig(title);
    }

    @Override
    protected View inflateActionBarView()
    {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_actionbar_night, null);
        ThemeManager.getInstance().registerView(view);
        actionBarLeftLayout = (LinearLayout) view.findViewById(R.id.action_bar_left_linear_layout);
        // On Lollipop or later, when the status bar area is padded, the action bar is pushed down
        // by the status bar height so its content is not hidden under it.
        if (ActivityHelper.isAtLeastLollipop() && isStatusBarPadded())
        {
            view.setPadding(0, getStatusBarHeight(), 0, 0);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        styleActionBarIcon();
        // Registered with the theme manager so the root layout follows the current theme mode.
        ThemeManager.getInstance().registerView(rootLayout);
        initItems();
        settingList.setAdapter(adapter);
        settingList.setOnItemClickListener(this);
        if (ActivityHelper.isAtLeastLollipop()) {
            if (ThemeManager.getInstance().getMode().equals("night")) {
                Window window = getWindow();
                window.setStatusBarColor(getResources().getColor(R.color.col_101418));
                if (actionBarLeftLayout != null) {
                    setBackgroundRes(actionBarLeftLayout, R.drawable.back_ripple_xdf_night);
                }
            } else {
                if (actionBarLeftLayout != null) {
                    setBackgroundRes(actionBarLeftLayout, R.drawable.back_ripple_day_def);
                }
            }
        }
        // Lets the preview text scroll inside its own bounds.
        previewView.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
    private void initItems() {
        adapter = new ReadSettingItemAdapter(this);
        if ("ACTION_ANIMATION".equals(getIntent().getAction()))
        {
            loadFlipItems();
        }
        else if ("ACTION_SPACE".equals(getIntent().getAction()))
        {
            loadSpaceItems();
        }
        else if ("ACTION_LINE_SPACE".equals(getIntent().getAction()))
        {
            loadLineSpaceItems();
        }
        else if ("ACTION_SCREEN_PROTECT".equals(getIntent().getAction()))
        {
            loadScreenProtectItems();
        }
        else if ("ACTION_LANGUAGE_SIMPLE".equals(getIntent().getAction()))
        {
            loadLanguageItems();
        }

        // An unknown action leaves the adapter empty, and the list shows no rows.
        adapter.notifyDataSetChanged();

    }
    private void loadLineSpaceItems()
    {
        showMarginPreview();
        int lineSpace = getIntent().getIntExtra("choiceLineSpace", 0);

        // Eleven steps from +5 to -5; with no extra the default 0 selects the "默认" row.
        int[] spaces = new int[]{5, 4, 3, 2, 1, 0, -1, -2, -3, -4, -5};
        for (int i=0;i<spaces.length;i++){
            int space=spaces[i];
            // For example 0 gives "默认", -3 gives "-3" and 3 gives "+3".
            String title=space==0?"默认":(space<0?String.valueOf(space):("+"+space));
            boolean selected=space==lineSpace;
            adapter.addItem(new ChoiceItem(title,space,selected),null);
            // A separator goes between rows but not after the last, so 11 choices get 10
            // separators.
            if (i!=spaces.length-1){
                adapter.addItem(ListItemModel.getLineSItem(),null);
            }
        }
    }

    /**
     * 显示预览并应用阅读样式的左右边距
     */
    private void showMarginPreview() {
        // Assumes the intent carries the "mReaderStyle" extra, as createLineSpaceIntent adds it;
        // the preview keeps its own top and bottom padding and takes left and right from the
        // style.
        readerStyle = (ReaderStyle) getIntent().getExtras().get("mReaderStyle");
        previewView.setVisibility(View.VISIBLE);
        previewView.setReaderStyle(readerStyle);
        previewView.setPadding(readerStyle.getPaddingLeft(),previewView.getPaddingTop(),readerStyle.getPaddingRight(),previewView.getPaddingBottom());

    }

    private void loadSpaceItems()
    {
        // Defaults to -1, which matches none of the listed values, so no row is checked when the
        // extra is missing.
        int space = getIntent().getIntExtra("choiceSpace", -1);
        readerStyle = (ReaderStyle) getIntent().getExtras().get("mReaderStyle");
        previewView.setVisibility(View.VISIBLE);
        previewView.setReaderStyle(readerStyle);
        // The raw margin value is used as pixel padding on both sides, and the top and bottom
        // padding are set to zero.
        previewView.setPadding(space, 0, space, 0);

        // Values run from 110 down to 10 in steps of 10 and pair by index with the labels below,
        // so 60 is "默认" and 110 is "+5".
        int[] spaces = new int[]{110, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10};
        String[] spacestext = new String[]{"+5", "+4", "+3", "+2", "+1", "默认", "-1", "-2", "-3", "-4", "-5"};


        for (int i=0;i<spaces.length;i++){
            String title=spacestext[i];
            int itemSpace=spaces[i];
            adapter.addItem(new ChoiceItem(title,itemSpace,space==itemSpace),null);
            // Unlike the line-spacing list, a separator follows every row, including the last.
            adapter.addItem(ListItemModel.getLineSItem(),null);
        }
    }

    private void loadFlipItems()
    {
        // The stored ids are 4 and 3, not list positions; -1 leaves both unchecked.
        int id = getIntent().getIntExtra("choiceFlipEffect", -1);
        adapter.addItem(ListItemModel.getLineSItem(), null);
        adapter.addItem(new ChoiceItem("左右平移", 4, id == 4), null);
        adapter.addItem(ListItemModel.getLineSItem(), null);
        adapter.addItem(new ChoiceItem("左右滑动", 3, id == 3), null);
    }

    private void loadScreenProtectItems()
    {
        int choiceMinute = getIntent().getIntExtra("choiceMinute", -1);
        adapter.addItem(ListItemModel.getLineBItem(), null);
        adapter.addItem(new ChoiceItem("2分钟", 2, choiceMinute == 2), null);
        adapter.addItem(ListItemModel.getLineSItem(), null);
        adapter.addItem(new ChoiceItem("5分钟", 5, choiceMinute == 5), null);
        adapter.addItem(ListItemModel.getLineSItem(), null);
        adapter.addItem(new ChoiceItem("10分钟", 10, choiceMinute == 10), null);
    }

    private void loadLanguageItems()
    {
        // Defaults to true, so a missing extra checks simplified.
        boolean flag = getIntent().getBooleanExtra("choiceLanguage", true);
        adapter.addItem(ListItemModel.getLineBItem(), null);
        adapter.addItem(new ChoiceItem("简体", 0, flag), null);
        adapter.addItem(ListItemModel.getLineSItem(), null);
        adapter.addItem(new ChoiceItem("繁体", 1, !flag), null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Removes the list header views so the position indexes the adapter.
        position = position - settingList.getHeaderViewsCount();
        Object data = adapter.getItem(position).getData();
        // Taps on ad and blank rows are ignored; every other row is assumed to hold a ChoiceItem.
        if ((data instanceof AdItem) || data instanceof BlankItem)
        {
            return;
        }
        ChoiceItem item = (ChoiceItem) adapter.getItem(position).getData();

        if (getIntent().getAction().equals("ACTION_LINE_SPACE"))
        {
            // Tapping the row that is already checked does nothing.
            if (item.isCheck())
                return;

            selectChoice(item);
            // The item id is the step from -5 to 5, so id 2 gives 0.2 + 10.6 = 10.8 and id -5
            // gives 10.1; the preview is then redrawn with the changed style.
            float rate=item.getItemId()/10f+10.6f;
            readerStyle.setLineSpaceRate(rate);
            previewView.setReaderStyle(readerStyle);
            return;
        }
        else if (getIntent().getAction().equals("ACTION_SPACE"))
        {
            if (item.isCheck())
                return;
            selectChoice(item);
            int space= item.getItemId();
            // Only left and right padding change, so the preview shows the margin without closing
            // the screen.
            previewView.setPadding(space, previewView.getPaddingTop(), space, previewView.getPaddingBottom());
            return;
        }

        // Reached only for flip effect, screen protection and language, where one tap both selects
        // and returns.
        Intent intent = new Intent();
        intent.putExtra("data", item);
        setResult(Activity.RESULT_OK, intent);


        finish();
    }

    /**
     * 选中选择项
     *
     * @param item
     */
    private void selectChoice(ChoiceItem item)
    {
        // Clears the first checked row it finds and stops, which relies on at most one row being
        // checked at a time.
        for (AdapterItem adapterItem : adapter.getItems())
        {
            if (!(adapterItem.getData() instanceof ChoiceItem))
            {
                continue;
            }
            ChoiceItem choice = (ChoiceItem) adapterItem.getData();
            if (choice.isCheck())
            {
                choice.setCheck(false);
                break;
            }
        }
        // The tapped row is checked last, so it is the only checked row after the refresh.
        item.setCheck(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        adapter.release();
        // Releases the theme manager as a whole, not only the views this activity registered.
        ThemeManager.getInstance().release();
    }

    @Override
    protected void onGoBack()
    {
        // For margin and line spacing the checked row is only sent back here; if several were
        // checked the last one wins, and if none is checked "data" holds null.
        if (getIntent().getAction().equals("ACTION_LINE_SPACE")||getIntent().getAction().equals("ACTION_SPACE"))
        {
            ArrayList<AdapterItem> adapterItems = adapter.getItems();
            ChoiceItem textItem = null;
            for (AdapterItem adapterItem : adapterItems)
            {
                if (!(adapterItem.getData() instanceof ChoiceItem))
                {
                    continue;
                }
                ChoiceItem choice = (ChoiceItem) adapterItem.getData();
                if (choice.isCheck())
                {
                    textItem = choice;
                }
            }
            Intent intent = new Intent();
            intent.putExtra("data", textItem);
            setResult(Activity.RESULT_OK, intent);
        }
        // For the other actions, leaving without a tap sets no result, so the caller gets the
        // default canceled result.
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first back key event is handled, so a held key does not run onGoBack again;
        // returning true stops the default back handling from finishing without a result.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            onGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected int getContentView()
    {
        return R.layout.act_book_setting;
    }
}
