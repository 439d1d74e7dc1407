/*
 * Keeps every placed widget showing up to three recommended books and the read, ranking, sign and
 * refresh buttons. The system update and the app's own broadcasts all lead to loadData. loadData
 * finds the placed widget ids, runs AppWidgetDataReadyTask, and, on success or failure, builds one
 * RemoteViews in the chosen theme and pushes it to all those ids. Each button opens its screen
 * with an item tag that handleIntent reports when that screen receives the intent.
 */
package com.pelverix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.SignDetailActivity;
import com.pelverix.task.AppWidgetDataReadyTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.util.List;

import ads.BookListBlock;
import app.bookmodel.BookSummary;

/**
 * 桌面小部件: the recommended books of the widget config, with buttons to read on, open the
 * ranking and sign in, in one of the three themes that MyAppWidgetSettingActivity offers.
 * The app tells it of changes by explicit broadcasts.
 */
public class MyAppWidgetProviderNew extends AppWidgetProvider {

    /**
     * Actions that onReceive answers with a reload; ACTION_REFRESH is also what the widget's own
     * refresh button sends.
     */
    public static final String ACTION_READ_CHANGE = "com.pelverix.WIDGET_READ_CHANGE";
    public static final String ACTION_TAB_CHANGE = "com.pelverix.tab.change.action";
    public static final String ACTION_THEME_CHANGE = "com.pelverix.WIDGET_THEME_CHANGE";
    public static final String ACTION_HOBBY_CHANGED = "com.pelverix.HOBBY_TAG_ID_CHANGED";
    public static final String ACTION_REFRESH = "com.pelverix.WIDGET_REFRESH";

    /**
     * Both extras are put on every activity intent built by activityIntent; handleIntent reads and
     * removes the item one.
     */
    private static final String EXTRA_FROM_WIDGET = "flag_widget_from";
    private static final String EXTRA_WIDGET_ITEM = "widget_item";
    /**
     * Its length caps the books shown at three, and it orders them top to bottom.
     */
    private static final int[] BOOK_VIEWS = {R.id.app_widget_book_1, R.id.app_widget_book_2, R.id.app_widget_book_3};

    /**
     * Reports which widget item opened the screen, once per intent.
     */
    public static void handleIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_WIDGET_ITEM)) {
            return;
        }
        DroidUtil.reportEventWithKeyValue("Widget_Click", intent.getStringExtra(EXTRA_WIDGET_ITEM));
        // Removing the extra makes later calls on the same intent return at the first check, so
        // one click is counted once.
        intent.removeExtra(EXTRA_WIDGET_ITEM);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given ids are not used; loadData looks up every placed widget of this provider
        // itself.
        loadData(context, AppPreferences.getWidgetThemeId());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class turns the standard widget broadcasts into onUpdate; the app's own actions
        // are handled after it.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (ACTION_THEME_CHANGE.equals(action)) {
            // The theme picked on the setting screen comes as "choiceIndex"; without it the stored
            // theme is used.
            loadData(context, intent.getIntExtra("choiceIndex", AppPreferences.getWidgetThemeId()));
        } else if (ACTION_READ_CHANGE.equals(action) || ACTION_TAB_CHANGE.equals(action)
                || ACTION_HOBBY_CHANGED.equals(action) || ACTION_REFRESH.equals(action)) {
            loadData(context, AppPreferences.getWidgetThemeId());
        }
    }

    private void loadData(final Context context, final int themeIndex) {
        final Context app = context.getApplicationContext();
        final int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, MyAppWidgetProviderNew.class));
        // With no widget placed, nothing is fetched.
        if (ids == null || ids.length == 0) {
            return;
        }
        new AppWidgetDataReadyTask(app) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                super.onSuccess(o);
                updateWidgets(app, ids, themeIndex, (BookListBlock) o);
                // The data time is marked only when the fetch succeeds.
                AppPreferences.markWidgetDataTime();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // A failed fetch still redraws with no books, so the widget shows its no-data
                // text, the theme and working buttons.
                updateWidgets(app, ids, themeIndex, null);
            }
        }.execute();
    }

    /** Updates the widgets by their ids, as every widget host keeps them. */
    static void updateWidgets(Context context, int[] ids, int themeIndex, BookListBlock block) {
        // Every call builds the whole layout anew, with theme, books and clicks, and does not
        // patch the state of the previous one.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.app_widget_display_layout);
        applyTheme(context, views, themeIndex);
        List<BookSummary> books = block == null ? null : block.getBooks();
        // Five books give 3 shown, two books give 2 with the third view hidden, and a null block
        // or list gives 0 with the no-data text shown.
        int count = books == null ? 0 : Math.min(books.size(), BOOK_VIEWS.length);
        views.setViewVisibility(R.id.app_widget_without_data_tv, count == 0 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < BOOK_VIEWS.length; i++) {
            if (i < count) {
                BookSummary book = books.get(i);
                views.setTextViewText(BOOK_VIEWS[i], book.getTitle());
                views.setViewVisibility(BOOK_VIEWS[i], View.VISIBLE);
                Intent detail = BookDetailsActivity.createIntent(context, book.getId(), book.getTitle(), MyAppWidgetProviderNew.class.getSimpleName());
                // Request codes are kept apart (1 to 3 for books, 10 to 12 for buttons, 13 for
                // refresh). Intents that differ only in extras would otherwise resolve to one
                // PendingIntent, which FLAG_UPDATE_CURRENT would overwrite.
                views.setOnClickPendingIntent(BOOK_VIEWS[i], activityIntent(context, detail, "book", i + 1));
            } else {
                views.setViewVisibility(BOOK_VIEWS[i], View.GONE);
            }
        }
        views.setOnClickPendingIntent(R.id.app_widget_read, activityIntent(context, MainActivity.createIntentForTab(context, 0), "read", 10));
        views.setOnClickPendingIntent(R.id.app_widget_sort, activityIntent(context, MainActivity.createCityIntent(context), "sort", 11));
        views.setOnClickPendingIntent(R.id.app_widget_sign, activityIntent(context, SignDetailActivity.createIntent(context), "sign", 12));
        // Sent to this class by name, so the tap reaches onReceive as ACTION_REFRESH.
        Intent refresh = new Intent(ACTION_REFRESH).setClass(context, MyAppWidgetProviderNew.class);
        views.setOnClickPendingIntent(R.id.app_widget_refresh,
                PendingIntent.getBroadcast(context, 13, refresh, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The same views go to all ids, so every placed widget looks alike.
        AppWidgetManager.getInstance(context).updateAppWidget(ids, views);
    }

    private static PendingIntent activityIntent(Context context, Intent intent, String item, int requestCode) {
        // NEW_TASK lets the screen start from the home screen, outside any activity. The passed
        // intent itself is changed and then wrapped.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_FROM_WIDGET, true);
        intent.putExtra(EXTRA_WIDGET_ITEM, item);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The same three themes as the setting screen's preview: 0 blue top over white, 1
     * translucent black, 2 translucent white.
     */
    private static void applyTheme(Context context, RemoteViews views, int themeIndex) {
        // These defaults are theme 0, so any index other than 1 or 2 draws theme 0.
        int colorText = Color.parseColor("#111111");
        int colorDivider = Color.parseColor("#26000000");
        int topImage = R.drawable.icon_widget_top_tv_b;
        int refreshColor = Color.WHITE;
        int colorTop = context.getResources().getColor(R.color.col_529bff);
        int colorBottom = Color.WHITE;
        if (themeIndex == 1) {
            colorTop = context.getResources().getColor(R.color.trans_black_70);
            colorBottom = context.getResources().getColor(R.color.trans_black_50);
            colorText = Color.WHITE;
            colorDivider = Color.parseColor("#26ffffff");
        } else if (themeIndex == 2) {
            colorTop = Color.parseColor("#B4ffffff");
            colorBottom = Color.parseColor("#80ffffff");
            topImage = R.drawable.icon_widget_top_tv_w;
            refreshColor = context.getResources().getColor(R.color.col_529bff);
        }
        views.setInt(R.id.app_widget_top_layout, "setBackgroundColor", colorTop);
        views.setInt(R.id.app_widget_bottom_layout, "setBackgroundColor", colorBottom);
        views.setInt(R.id.app_widget_book_divider, "setBackgroundColor", colorDivider);
        views.setImageViewResource(R.id.app_widget_top_tv, topImage);
        views.setTextColor(R.id.app_widget_refresh, refreshColor);
        // All texts share one colour; the refresh text was coloured on its own above.
        int[] texts = {R.id.app_widget_without_data_tv, R.id.app_widget_book_1, R.id.app_widget_book_2,
                R.id.app_widget_book_3, R.id.app_widget_read, R.id.app_widget_sort, R.id.app_widget_sign};
        for (int id : texts) {
            views.setTextColor(id, colorText);
        }
    }
}
