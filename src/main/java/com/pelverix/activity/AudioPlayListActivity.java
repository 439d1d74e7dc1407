/*
 * Shows an audio book's episode list as a panel over the previous screen. onCreate reads the book,
 * the bookId extra and the intent action, then loads chapters with an AudioPlayTask into an
 * AudioPlayListAdapter. The list scrolls to the episode the player service holds, or else to the
 * saved read record. The intent action tells which screen opened the list: from the audio player a
 * chosen episode is returned as the result; otherwise AudioPlayActivity is started. The auto-buy
 * toggle saves a per-book flag through PathUtil. Batch download opens BatchDownloadActivity and
 * sets needsRefresh so onResume redraws the list on return.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.audio.AudioPlayService;
import com.pelverix.audio.MediaInfoLoader;
import com.pelverix.audio.PlayerControl;
import com.pelverix.base.SupperActivity;
import com.pelverix.adapter.AudioPlayListAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.BookChapter;
import com.pelverix.model.Book;
import com.pelverix.task.AudioPlayTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.MyToggleButton;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

public class AudioPlayListActivity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * The action set here is what checkSelfValid and onEpisodeSelected compare against. Intents
     * from createIntent alone carry no action, so onEpisodeSelected returns early for them.
     */
    public static Intent createFromBookDetail(Context context, String action, Book book) {
        Intent intent = createIntent(context, action, book);
        intent.setAction("PARENT_PAGE_IS_BOOK_DETAIL_ACTION");
        return intent;
    }

    public static Intent createFromAudioPlay(Context context, String action, Book book) {
        Intent intent = createIntent(context, action, book);
        intent.setAction("PARENT_PAGE_IS_AUDIO_PLAY_ACTION");
        return intent;
    }

    public static Intent createIntent(Context context, String action, Book book) {
        Intent intent = new Intent(context, AudioPlayListActivity.class);
        putSerializableData(intent, book);
        // The action parameter is stored under the bookId extra. onCreate reads it back into
        // bookId, which keys the auto-buy flag; the intent action is set separately by the two
        // factory methods.
        intent.putExtra("bookId", action);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_audio_play_list_layout;
    }

    @InjectView(R.id.act_audio_play_list)
    ListView episodeList;

    @InjectView(R.id.act_audio_play_list_batch_download)
    TextView batchDownloadView;

    @InjectView(R.id.act_audio_play_list_top_view)
    View topView;

    @InjectView(R.id.act_audio_play_list_total)
    TextView totalView;

    @InjectView(R.id.act_audio_play_list_auto_buy)
    MyToggleButton autoBuyToggle;

    @Inject
    ReadRecordDao readRecordDao;

    private AudioPlayListAdapter episodeAdapter;

    private String bookId;

    private Book book;

    private String action;

    /**
     * Keeps the programmatic setChecked in getActivity2 from logging a click stat. If the saved
     * flag already matches the toggle, it is cleared at once, so the next user toggle is recorded.
     */
    private boolean firstCheck = true;

    /**
     * Set after batch download is opened. onResume redraws the list once on return, and keeps the
     * flag while the adapter is still empty.
     */
    private boolean needsRefresh = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Makes the status bar transparent on Lollipop and later.
        if (DroidUtil.isAtLeastLollipop()) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        }
        action = getIntent().getAction();
        bookId = getIntent().getStringExtra("bookId");
        book = (Book) getSerializableData();
        StatUploader.addToDB(buildTrackEvent(ActionType.view, null, PageName.page_self.name())
                .addPageHistoryMap(getBehaviorPath()));
        batchDownloadView.setOnClickListener(this);
        autoBuyToggle.setOnCheckedChangeListener(this);
        episodeList.setOnItemClickListener(this);
        getActivity2();
        topView.setOnClickListener(this);
        // After 500 ms the top area turns semi-transparent black and fades in over 300 ms. finish
        // resets it to transparent.
        topView.postDelayed(new Runnable() {
            @Override
            public void run() {
                topView.setBackgroundColor(getResources().getColor(R.color.trans_black_50));
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(topView, "alpha", 0f, 1f);
                objectAnimator.setDuration(300);
                objectAnimator.start();
            }
        }, 500);
        setDisableSwipe();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(needsRefresh){
            if (episodeAdapter != null && episodeAdapter.getCount() > 0) {
                episodeAdapter.notifyDataSetChanged();
                needsRefresh = false;
            }
        }
    }

    private void getActivity2() {
        // Reads the saved flag for bookId before the toggle's listener can react to it; see
        // firstCheck.
        boolean autoBuy = isAutoBuy(bookId);

        if (autoBuy == autoBuyToggle.isChecked()) {
            firstCheck = false;
        }
        autoBuyToggle.setChecked(autoBuy);

        // The progress dialog opens in onPreExecute and closes in onFinally, so it closes on
        // failure as well.
        new AudioPlayTask(this, book) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                MediaInfoLoader mediaInfoLoader = (MediaInfoLoader) o;
                onLoaded(mediaInfoLoader);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在加载...");
            }

            // The adapter is created only here, after a successful load, so it stays null until
            // the chapters arrive.
            protected void onLoaded(MediaInfoLoader mediaInfoLoader) throws Exception {
                super.onSuccess(mediaInfoLoader);
                episodeAdapter = new AudioPlayListAdapter(AudioPlayListActivity.this, mediaInfoLoader);
                episodeList.setAdapter(episodeAdapter);
                showEpisodes(mediaInfoLoader.getChapters());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();

    }

    private boolean isAutoBuy(String bookId) {
        return PathUtil.isAutoBuy(bookId);
    }

    private void showEpisodes(List<BookChapter> chapters) {
        // A null or empty chapter list leaves the list and the total text unchanged and skips
        // scrolling.
        if (chapters == null || chapters.size() == 0) {
            return;
        }
        // For example, 12 chapters show "播放列表 (共12集)".
        totalView.setText(String.format(Locale.getDefault(), "播放列表 (共%d集)", chapters.size()));
        for (int i = 0; i < chapters.size(); i++) {
            BookChapter chapter = chapters.get(i);
            episodeAdapter.addChapter(chapter, null);
        }
        episodeAdapter.notifyDataSetChanged();
        checkSelfValid();
    }

    private void checkSelfValid() {
        // Opened from book detail, the list stays at the top. Otherwise it scrolls to the player
        // service's chapter index, or to the read record's index when that is 0 or more.
        if ("PARENT_PAGE_IS_BOOK_DETAIL_ACTION".equals(action)) {
            return;
        }
        try {
            PlayerControl playerControl = AudioPlayService.getInstance();
            if (playerControl != null) {
                AudioPlayService.ChapterPlayInfo chapterPlayInfo = playerControl.getService();
                if (chapterPlayInfo != null) {
                    episodeList.setSelection(chapterPlayInfo.getChapterIndex2());
                }
            } else {
                // Reached only when no player instance exists. A missing record or a negative
                // index leaves the list where it is.
                ReadRecord record = readRecordDao.getReadRecord(book.getBookID());
                if (record != null) {
                    if (record.getChapterIndex() >= 0) {
                        episodeList.setSelection(record.getChapterIndex());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        String pre = isChecked ? "开启" : "关闭";
        String eventName = pre + "自动购买_button";
        // The flag is saved on every change, including the programmatic one; only the stat event
        // depends on firstCheck.
        PathUtil.setOnLineAutoBuyFlag(this.bookId, isChecked);
        if (!firstCheck) {
            StatUploader.addToDB(buildTrackEvent(ActionType.click, null, eventName));
        }
        firstCheck = false;
    }

    @Override
    public void onClick(View v) {
        if (v == topView) {
            finish();
        } else if (v == batchDownloadView) {
            checkPhoneBinding();
        }
    }

    /**
     * Starts batch download at the chapter the player service holds, passing its id. Otherwise it
     * uses the read record's chapter index, or 0 when there is no record.
     */
    private void checkPhoneBinding() {
        if(book== null){
            return;
        }
        try {
            PlayerControl playerControl = AudioPlayService.getInstance();
            AudioPlayService.ChapterPlayInfo chapterPlayInfo = playerControl != null ? playerControl.getService() : null;
            BookChapter bc = chapterPlayInfo != null ? chapterPlayInfo.getChapterInfo() : null;
            if (bc != null) {
                startActivity(BatchDownloadActivity.newIntentByChapterId(this, book, bc.getId()));

            } else {
                ReadRecord record = readRecordDao.getReadRecord(book.getBookID());
                int index = 0;
                if (record != null) {
                    index = record.getChapterIndex();
                }
                startActivity(BatchDownloadActivity.newIntentByChapterIndex(this, book, index));
            }
            // Set only after the activity was started without an exception, so the next onResume
            // redraws the list.
            needsRefresh = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only positions inside the adapter's range are handled.
        if (position >= 0 && position < episodeAdapter.getCount()) {
            onEpisodeSelected(position);
        }
    }

    private void onEpisodeSelected(int position) {
        if (getIntent() == null || StringUtil.isEmpty(getIntent().getAction())) {
            return;
        }
        AdapterItem item = episodeAdapter.getItem(position);
        if (item.getData() instanceof BookChapter) {
            BookChapter chapter = (BookChapter) item.getData();
            if (chapter == null) {
                return;
            }
            // A chapter of type 1 is not played itself; the next row is used instead. For example,
            // tapping type-1 row 4 selects row 5, and nothing happens if row 5 is past the end.
            if (chapter.getType() == 1) {
                position += 1;
                if (position >= episodeAdapter.getCount()) {
                    return;
                }
                item = episodeAdapter.getItem(position);
                chapter = (BookChapter) item.getData();
            }
            Map<String, String> map = new HashMap<>();
            if (chapter != null) {
                map.put("episodeName", chapter.getTitle());
            }
            StatUploader.addToDB(buildTrackEvent(ActionType.click, map, "剧集名称_item"));
            // From the audio player, tapping the episode already playing just closes the list. Any
            // other choice returns the chapter as changeInfo and its position as RESULT_OK. From
            // elsewhere, AudioPlayActivity is started at that position.
            if (action.equals("PARENT_PAGE_IS_AUDIO_PLAY_ACTION")) {
                PlayerControl playerControl = AudioPlayService.getInstance();
                if (playerControl != null) {
                    AudioPlayService.ChapterPlayInfo playInfo = playerControl.getService();
                    if (playInfo != null && playInfo.getChapterIndex2() == position) {
                        finish();
                        return;
                    }
                }
                Intent chapterIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putSerializable("changeInfo", chapter);
                chapterIntent.putExtras(bundle);
                chapterIntent.putExtra("position", position);
                setResult(Activity.RESULT_OK, chapterIntent);
            } else {
                startActivity(AudioPlayActivity.newIntent(this, book, position));
            }
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (episodeAdapter != null) {
            episodeAdapter.release();
        }
    }

    /**
     * Every close passes through here, including the top-area tap. It clears the dimmed background
     * and applies the slide exit animation.
     */
    @Override
    public void finish() {
        super.finish();
        topView.setBackgroundColor(getResources().getColor(R.color.transparent));
        overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
    }

    /**
     * Builds a stat record for the play-list page; getBehaviorExtras adds the book id. Any param
     * is serialized to JSON with Gson.
     */
    private StatRecord buildTrackEvent(ActionType actionType, Object param, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.bo_fang_lie_biao.name());
        statRecord.setParentPage(getPageKey());
        statRecord.addParamForPage(getBehaviorExtras());
        statRecord.setAction(actionType.name());
        if (param != null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(param));
        }
        statRecord.setTarget(target);
        return statRecord;
    }

    /**
     * Adds the current book's id as book_id to the page params of every record buildTrackEvent
     * makes.
     */
    @Override
    public Map<String, Object> getBehaviorExtras() {
        Map<String, Object> params = new HashMap<>();
        params.put("book_id", book.getBookID());
        return params;
    }
}
