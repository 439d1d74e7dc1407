/*
 * Plays a book's chapters as audio in a foreground service that owns one ExoPlayer, with each
 * chapter a separate source in a concatenating playlist. A chapter is loaded off the main thread
 * by ChapterLoaderTask through the current MediaInfoLoader, and the result goes to
 * addChapterSource, which inserts it by load origin and records it in loadedChapters.
 * ProgressHandler polls to append the following chapter ahead of time, and ChapterCacheTask jobs
 * on a fixed pool download chapter content to disk. Player callbacks save the read record and are
 * forwarded to registered listeners, while a notification and a sleep timer drive pause and play.
 * setLoader must run before any playback method, since those dereference the loader without a null
 * check.
 */
package com.pelverix.audio;

import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.FileUtil;
import commonutil.FileUtil2;
import commonutil.StringUtil;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseService;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.task.TaskService;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.DynamicConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.pelverix.R;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.ContentBlock;
import com.pelverix.service.SettingService;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;

import events.LocationEvent;
import app.download.CoverLoadTask;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class AudioPlayService extends BaseService implements Player.EventListener, PlayerControl {

    /**
     * Lock for the check-then-record step in submitChapterCache and for the cleanup in
     * ChapterCacheTask, so the duplicate test and the timestamp write happen as one step.
     */
    static final Object cacheLock = new Object();
    /**
     * Maps a chapter id to the time its cache task was submitted, as a decimal string of epoch
     * milliseconds. Being static, it is shared by every instance of the service.
     */
    private final static ConcurrentMap<String, String> chapterCacheTimes = new ConcurrentHashMap<String, String>();

    /**
     * Set in onCreate and cleared in onDestroy. The static stop() and
     * ChapterLoaderTask.handleResult test it to tell whether the service is still alive.
     */
    private volatile static PlayerControl instance = null;

    /**
     * True from onCreate or onStartCommand until onDestroy has run super.onDestroy, and read by
     * ChapterLoaderTask before it touches the playlist.
     */
    private volatile static AtomicBoolean serviceRunning = new AtomicBoolean(false);

    /**
     * Used only to register the media button receiver in onCreate and to unregister it in
     * onDestroy.
     */
    AudioManager audioManager;

    ComponentName mediaButtonReceiver;

    private volatile int minBufferMs;

    private volatile int maxBufferMs;

    /**
     * Created in onCreate and released in onDestroy. The service registers itself as its listener,
     * so every player event passes through the callbacks below.
     */
    private volatile SimpleExoPlayer player;

    private volatile DataSource.Factory dataSourceFactory;

    private volatile ExtractorsFactory extractorsFactory;

    /**
     * Null until the first startMediaInfoLoader2, and replaced by a new instance on a custom load.
     * Window i of the player is source i here, and that source's chapter id is the key into
     * loadedChapters.
     */
    private volatile DynamicConcatenatingMediaSource playlist;

    /**
     * Passed as the event handler of every ExtractorMediaSource, and only logs the message codes
     * it receives.
     */
    private volatile MessageLogHandler messageLogHandler;

    private volatile MediaSourceErrorListener mediaSourceErrorListener;

    /**
     * Current loader, set by setLoader. Reading records, chapter lists and pay checks all go
     * through it, so it must be non-null before playback starts.
     */
    private volatile MediaInfoLoader bookProvider;

    /**
     * Class name of the activity that started the service, turned into an EventScope for the
     * create and destroy location events.
     */
    private volatile String fromLocation = EventScope.any.getUri();

    /**
     * Chapter id to play info for each chapter currently in the playlist. It keeps a chapter from
     * being added twice and resolves the current window in getService. It is emptied by
     * resetPlaylist and onDestroy.
     */
    private final LinkedHashMap<String, ChapterPlayInfo> loadedChapters = new LinkedHashMap<String, ChapterPlayInfo>();

    /**
     * Listeners that receive every player callback, in the order they were registered.
     */
    private final List<Player.EventListener> eventListeners = new ArrayList<Player.EventListener>();

    private volatile ProgressHandler progressHandler = null;

    private final int maxRetries = 2;

    /**
     * Poll delay used when there is no next chapter to fetch, either because the current chapter
     * is the last or because the next one is already in the playlist.
     */
    private final long longDelayMs = 20000L;

    /**
     * Normal poll delay after a prefetch check that did real work or found nothing to do.
     */
    private final long checkIntervalMs = 2000L;

    WeakReference<PlayerControl.Callback> weakListener = null;

    /**
     * True only while the player is READY with playWhenReady set, as recomputed on each state
     * change.
     */
    private final AtomicBoolean playing = new AtomicBoolean(false);

    /**
     * How a load was requested. custom rebuilds the playlist and moves the read record. pre
     * inserts before the current window, and next appends and then jumps to it. next_add appends
     * silently for prefetch, without touching the read record or seeking.
     */
    enum LoadOrigin {
        next, pre, custom, next_add;
    }

    /**
     * Runs ChapterCacheTask jobs. It is shut down in onDestroy, which lets tasks already submitted
     * finish.
     */
    final ExecutorService executor =
            Executors.newFixedThreadPool(TaskService.getCorePoolSize() + 1);

    /**
     * Only ever set to STATE_ENDED, together with lastStateTime, so that repeated ENDED reports
     * within 10 s start just one next-chapter load.
     */
    private int lastPlaybackState = -1;

    private long lastStateTime = 0;

    /**
     * Returns the running service, or null before onCreate and after onDestroy.
     */
    public static PlayerControl getInstance() {
        return instance;
    }

    /**
     * The activity class name is sent as from_location. On Oreo and later the service is started
     * in the foreground, which Android requires to be followed by startForeground; onStartCommand
     * does this through showForegroundNotification.
     */
    public static void start(Context context, Class<?> activityCls) {
        Intent intent = new Intent(context, AudioPlayService.class);
        intent.putExtra("from_location", activityCls.getName());
        if (DroidUtil.isAtLeastOreo()) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Sends the stop intent only while an instance exists; after that it does nothing.
     */
    public static void stop(Context context) {
        if (instance != null) {
            context.stopService(new Intent(context, AudioPlayService.class));
        }
    }

    /**
     * Posts message 2 to ProgressHandler. Repeated calls queue several messages, but the handler
     * clears pending ones of the same code when it runs, so only one polling chain continues.
     */
    private void scheduleProgress(long delayMs) {
        this.progressHandler.sendEmptyMessageDelayed(2, delayMs);
    }

    public static boolean isServiceRunning() {
        return serviceRunning.get();
    }

    @Override
    protected void doCreate() {

    }

    @Override
    protected void doDestroy() {

    }

    /**
     * Everything here must exist before any intent or loader arrives. The handlers are built with
     * the default Handler constructor, so they bind to the looper of the thread running onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        mediaButtonReceiver = new ComponentName(getPackageName(),
                AudioButtonReceiver.class.getName());

        // Routes hardware media button presses to AudioButtonReceiver until onDestroy unregisters
        // it.
        audioManager.registerMediaButtonEventReceiver(mediaButtonReceiver);
        minBufferMs = 5000;
        maxBufferMs = 15000;
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        this.player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        player.addListener(this);
        // HTTP user agent for chapter audio requests, in the form appType_versionCode.
        String userAgent = getUserAgent();
        this.dataSourceFactory = new DefaultDataSourceFactory(this, userAgent);
        this.extractorsFactory = new DefaultExtractorsFactory();
        this.messageLogHandler = new MessageLogHandler(this);
        this.progressHandler = new ProgressHandler(this);
        this.mediaSourceErrorListener = new MediaSourceErrorListener(this);
        serviceRunning.set(true);
    }

    /**
     * Handles two kinds of intent. One with a nonzero action extra comes from a notification
     * button and is handled and returned at once, since the notification already exists. Any other
     * intent, including a null one, ends with the foreground notification being shown; an intent
     * carrying from_location first records it and announces the create event.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int executeType = super.onStartCommand(intent, flags, startId);
        serviceRunning.set(true);
        if (intent != null) {
            int action = intent.getIntExtra("action", 0);
            if (action != 0) {
                handleNotificationAction(action);
                return executeType;
            }
            String location = intent.getStringExtra("from_location");
            if (StringUtil.isNotEmpty(location)) {
                fromLocation = location;
                sendEvent(new LocationEvent(getLocation(), EventScope.valueOf(fromLocation), LocationEvent.PlayState.create));
            }
        }
        showForegroundNotification();
        return executeType;
    }

    /**
     * On the audio sync event, resume() is posted to the background task handler. resume() sets
     * playWhenReady to false, so this pauses playback.
     */
    @Override
    protected void doExecuteEvent(AppEvent event) {
        super.doExecuteEvent(event);
        if (event.getWhat() == SettingService.WHAT_AUDIO_PLAY_SYNC) {
            BackgroundTask.getTaskHandler().post(new Runnable() {
                @Override
                public void run() {
                    AudioPlayService.this.resume();
                }
            });
        }
    }

    /**
     * Teardown order: leave the foreground and unregister the button receiver, then clear instance
     * so pending loader results are dropped. Next it announces destruction, empties the maps,
     * flips the running flag, releases the player, stops the cache pool and recycles the cover
     * bitmap.
     */
    @Override
    public void onDestroy() {
        if (isForeground) {
            stopForeground(true);
            isForeground = false;
        }
        audioManager.unregisterMediaButtonEventReceiver(mediaButtonReceiver);
        instance = null;
        sendEvent(new LocationEvent(getLocation(), EventScope.valueOf(fromLocation), LocationEvent.PlayState.destroy));
        loadedChapters.clear();
        eventListeners.clear();
        super.onDestroy();
        serviceRunning.set(false);
        releasePlayer();
        executor.shutdown();
        recycleCover();
    }

    private final int sleepTimerWhat = 1;

    /**
     * Starts a sleep timer that ends the given number of minutes from now; for example, 30 minutes
     * gives now plus 1,800,000 ms. The handler is created only once, so a later call keeps the
     * first listener unless removeCallback replaces it. The first tick is sent with no delay.
     */
    @Override
    public void setCallback(int minutes, final PlayerControl.Callback listener) {
        sleepMinutes = minutes;
        long value = System.currentTimeMillis() + minutes * 60 * 1000;
        sleepEndTime.set(value);
        sleepTimerActive = true;
        if (sleepTimerHandler == null) {
            sleepTimerHandler = new SleepTimerHandler(listener, this);
        }
        sendSleepTick(0);
    }

    /**
     * Cancels the sleep timer by clearing the flag and minutes and dropping any queued tick.
     * sleepEndTime is left as it was. SleepTimerHandler also calls this when the time runs out.
     */
    @Override
    public void play() {
        sleepTimerActive = false;
        sleepMinutes = 0;
        if (sleepTimerHandler != null) {
            sleepTimerHandler.removeMessages(1);
        }
    }

    /**
     * Returns the minutes of the active sleep timer, or 0 after play() has cancelled it.
     */
    @Override
    public int getChapterCount() {
        return sleepMinutes;
    }

    /**
     * An empty id never counts as loaded, so a chapter with no id is always loaded again.
     */
    private boolean isChapterLoaded(String chapterId) {
        if (StringUtil.isEmpty(chapterId)) {
            return false;
        }
        return this.loadedChapters.containsKey(chapterId);
    }

    /**
     * Chapters with an empty id are not recorded, which keeps them out of getService lookups.
     */
    private void putChapter(String chapterId, ChapterPlayInfo chapterPlayInfo) {
        if (StringUtil.isEmpty(chapterId)) {
            return;
        }
        this.loadedChapters.put(chapterId, chapterPlayInfo);
    }

    private ChapterPlayInfo getChapter(String chapterId) {
        if (StringUtil.isEmpty(chapterId)) {
            return null;
        }
        return this.loadedChapters.get(chapterId);
    }

    private void clearChapters() {
        this.loadedChapters.clear();
    }

    /**
     * 添加媒体到播放列表
     */
    private void addChapterSource(ChapterMedia mediaItem, final int chapterIndex, final BookChapter chapterInfo, final LoadOrigin origin, final int position) {
        // A null media item is ignored. Otherwise a source is built with this service's factories
        // and tagged with both the chapter index and id, which later lookups match on.
        if (mediaItem == null) {
            return;
        }
        Uri uri = mediaItem.getUri();
        ExtractorMediaSource extractorMediaSource = new ExtractorMediaSource(uri, dataSourceFactory, extractorsFactory, messageLogHandler, mediaSourceErrorListener);
        extractorMediaSource.setChapterIndex(chapterIndex, chapterInfo.getId());
        String chapterID = chapterInfo.getId();
        boolean isLoaded = this.isChapterLoaded(chapterID);
        // The chapter is already queued, so playback is started again. For user-driven origins the
        // player then seeks to the start of the window whose chapter index matches. A prefetch
        // leaves the position alone, and no seek happens if no window matches.
        if (isLoaded) {
            player.setPlayWhenReady(true);
            if (origin != LoadOrigin.next_add) {
                int targetWindowIndex = -1;
                for (int i = 0; i < this.playlist.getSize(); i++) {
                    ExtractorMediaSource currentMedia = (ExtractorMediaSource) this.playlist.getMediaSource(i);
                    int currchapterIndex = currentMedia.getChapterIndex();
                    if (currchapterIndex == chapterIndex) {
                        targetWindowIndex = i;
                        break;
                    }
                }
                if (targetWindowIndex >= 0) {
                    this.seekToWindow(targetWindowIndex, 0L);
                }
            }
            return;
        }

        // Records whether this source is the first in an empty playlist. The completion runnable
        // reads it to decide between preparing the player and jumping to an adjacent window.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(false);
        // A custom load discards every queued chapter and starts a new empty playlist, so the flag
        // below is always set and the player gets prepared afresh.
        if (origin == LoadOrigin.custom) {
            this.resetPlaylist();
            this.playlist = new DynamicConcatenatingMediaSource();
        }
        // Only loads the user asked for move the saved chapter and position, so background
        // prefetch never changes the read record.
        if (origin != LoadOrigin.next_add) {
            this.bookProvider.getReadRecord().setChapterIndex(chapterIndex);
            this.bookProvider.getReadRecord().setPosition(position);
        }

        if (this.playlist.getSize() == 0) {
            atomicBoolean.set(true);
        }

        // The chapter count is captured when the chapter is added. It later bounds the next index
        // and divides the overall progress.
        int chapterCount = this.bookProvider.getChapters().size();
        ChapterPlayInfo chapterPlayInfo = new ChapterPlayInfo(chapterIndex, mediaItem, chapterInfo, this.bookProvider.getBook().getBookID(), chapterCount);
        this.putChapter(chapterID, chapterPlayInfo);

        Logger.e("AudioPlayService", "addMediaSource(),id=" + chapterInfo.getId() + ",chapterIndex=" + chapterIndex);

        // Sources are appended, except for pre, which inserts at the current window minus one,
        // clamped to 0. For example, with windows [A,B,C] and window 2 playing, the new source
        // goes to index 1, giving [A,new,B,C].
        int addWinIndex = this.playlist.getSize();
        if (origin == LoadOrigin.pre) {
            addWinIndex = Math.max(this.player.getCurrentWindowIndex() - 1, 0);
        }
        // Runs once the source is in the playlist. For the first source it prepares the player,
        // plays, restores the saved position in the current window and starts prefetch polling
        // after 2 s. For pre and next it calls the neighbour lookup, whose already-loaded branch
        // now seeks to the new window. The reading screen is told in every case.
        this.playlist.addMediaSource(addWinIndex, extractorMediaSource, new Runnable() {
            @Override
            public void run() {
                if (atomicBoolean.get()) {
                    player.prepare(playlist);
                    player.setPlayWhenReady(true);
                    if (player.getCurrentWindowIndex() != C.INDEX_UNSET) {
                        AudioPlayService.this.seekWindowPosition(position);
                    }
                    scheduleProgress(2000L);
                } else {
                    if (origin == LoadOrigin.pre) {
                        getPreviousChapterIndex();
                    } else if (origin == LoadOrigin.next) {
                        getNextChapterIndex();
                    }
                }
                notifyReadingActivity();
            }
        });
    }

    /**
     * 加载完章节，通知阅读界面
     */
    private void notifyReadingActivity() {
        // Sends the sync event to the reading activity's location so it can follow the chapter now
        // playing.
        AppEvent appEvent = new AppEvent(findLocation(BookReadingActivityNew.class), SettingService.WHAT_AUDIO_PLAY_SYNC);
        sendEvent(appEvent);
    }

    /**
     * 加载章节信息
     */
    private void startMediaInfoLoader2(LoadOrigin origin, int chapterIndex, final int position) {
        // Creates the playlist on first use so addChapterSource can read its size. The position is
        // passed into the task's chapterCount slot and returned to addChapterSource as the start
        // position.
        Logger.e("AudioPlayService", "startMediaInfoLoader(),oir=" + origin.name() + ",chapterIndex=" + chapterIndex);

        if (this.playlist == null) {
            this.playlist = new DynamicConcatenatingMediaSource();
        }

        ChapterLoaderTask infoLoader = new ChapterLoaderTask(this.bookProvider, this, origin, chapterIndex, position);
        infoLoader.execute();
    }

    @Override
    public void addEventListener(Player.EventListener listener) {
        if (this.eventListeners.contains(listener)) {
            return;
        }
        this.eventListeners.add(listener);
    }

    @Override
    public void removeEventListener(Player.EventListener listener) {
        if (this.eventListeners.contains(listener)) {
            this.eventListeners.remove(listener);
        }
    }

    /**
     * 设置加载器，用于加载音频数据
     */
    @Override
    public boolean setLoader(MediaInfoLoader infoProvider) {
        // A null loader is rejected and nothing changes.
        if (infoProvider == null) {
            return false;
        }
        // With a loader already set, the new one is first attached to it. If both name the same
        // book ID, the existing loader, playlist and position stay and false is returned.
        // Otherwise the new loader replaces it and its saved chapter and position are loaded as a
        // custom load.
        if (this.bookProvider != null) {
            Book currentBook = this.bookProvider.getBook();
            Book newBook = infoProvider.getBook();
            this.bookProvider.attachLoader(infoProvider);
            if (currentBook.getBookID().equals(newBook.getBookID())) {
                return false;
            }
        }
        this.bookProvider = infoProvider;
        int chapterIndex = infoProvider.getReadRecord().getChapterIndex();
        int position = infoProvider.getReadRecord().getPosition();
        startMediaInfoLoader2(LoadOrigin.custom, chapterIndex, position);
        return true;
    }

    /**
     * Clears the chapter map first, then releases the playlist and removes windows from the last
     * index down, so each removal leaves the lower indices unchanged.
     */
    private void resetPlaylist() {
        this.clearChapters();
        if (this.playlist != null && this.playlist.getSize() > 0) {
            this.playlist.releaseSource();
            for (int i = this.playlist.getSize() - 1; i >= 0; i--) {
                this.playlist.removeMediaSource(i);
            }
        }
    }

    @Override
    public void removeCallback(PlayerControl.Callback listener) {
        // Holds the listener weakly and, when a sleep timer handler exists, sends its countdown
        // callbacks to this listener from then on.
        weakListener = new WeakReference<PlayerControl.Callback>(listener);
        if (sleepTimerHandler != null) {
            sleepTimerHandler.setListenerRef(listener);
        }
    }

    /**
     * 获取加载器，用于加载数据源
     */
    @Override
    public MediaInfoLoader getLoader() {
        return this.bookProvider;
    }

    @Override
    public void playChapter(final int chapterIndex, final BookChapter bookChapter) {
        // If the chapter is already queued, the player seeks to the start of the window whose
        // chapter id matches, ignoring case. If no window matches, target stays 0 and the first
        // window plays.
        boolean isLoaded = this.isChapterLoaded(bookChapter.getId());
        if (isLoaded) {
            int target = 0;
            int count = this.playlist.getSize();
            for (int i = 0; i < count; i++) {
                ExtractorMediaSource httpMediaSource = (ExtractorMediaSource) this.playlist.getMediaSource(i);
                String mediaID = httpMediaSource.getChapterId();
                if (mediaID.equalsIgnoreCase(bookChapter.getId())) {
                    target = i;
                    break;
                }
            }
            this.player.seekTo(target, 0);
            return;
        }
        // Otherwise the origin is chosen. The chapter right after the current one loads as next,
        // the one right before as pre, and anything else as custom with the given index. For
        // example, with chapter 4 playing and the request naming chapter 5's id, origin is next
        // and index 5.
        int newChapterIndex = chapterIndex;
        LoadOrigin loadOrigin = LoadOrigin.custom;
        ChapterPlayInfo nowMsi = this.getService();
        if (nowMsi != null) {
            int nowChapterIndex = nowMsi.getChapterIndex2();
            int nextChapterIndex = nowChapterIndex + 1;
            int preChapterIndex = nowChapterIndex - 1;
            if (nextChapterIndex < nowMsi.getChapterCount()
                    && this.getChapterAt(nextChapterIndex).getId().equalsIgnoreCase(bookChapter.getId())) {
                loadOrigin = LoadOrigin.next;
                newChapterIndex = nextChapterIndex;
            } else if (preChapterIndex >= 0
                    && this.getChapterAt(preChapterIndex).getId().equalsIgnoreCase(bookChapter.getId())) {
                loadOrigin = LoadOrigin.pre;
                newChapterIndex = preChapterIndex;
            }
        }
        this.startMediaInfoLoader2(loadOrigin, newChapterIndex, 0);
    }

    /**
     * No bounds check here: every caller checks the index against the chapter count or 0 first.
     */
    private BookChapter getChapterAt(int index) {
        return this.bookProvider.getChapters().get(index);
    }

    @Override
    public void pause() {
        // Loads the chapter after the current one as next. When -1 comes back, either there is
        // none or it was already queued, and in the latter case getNextChapterIndex has already
        // jumped to it.
        int nextChapterIndex = getNextChapterIndex();
        if (nextChapterIndex >= 0) {
            this.startMediaInfoLoader2(LoadOrigin.next, nextChapterIndex, 0);
        }
    }

    /**
     * 获取下一章节章节索引
     */
    private int getNextChapterIndex() {
        // Returns the index after the current chapter when that chapter still needs loading. It
        // returns -1 for an empty timeline, no current chapter, the last chapter, or a chapter
        // already queued. In the last case it also starts playback and seeks to the next window's
        // default position. For example, chapter 4 of 10 with 5 unloaded gives 5, and chapter 9
        // gives -1.
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return -1;
        }
        ChapterPlayInfo chapterPlayInfo = getService();
        if (chapterPlayInfo == null) {
            return -1;
        }
        int chapterIndex = chapterPlayInfo.getChapterIndex2();
        chapterIndex++;
        if (chapterIndex >= chapterPlayInfo.getChapterCount()) {
            return -1;
        }
        BookChapter bookChapter = this.getChapterAt(chapterIndex);
        boolean isLoaded = this.isChapterLoaded(bookChapter.getId());
        if (isLoaded) {
            this.skipPrevious();
            int winIndex = player.getNextWindowIndex();
            if (winIndex != C.INDEX_UNSET) {
                seekToWindow(winIndex, C.TIME_UNSET);
            }
            return -1;
        }
        return chapterIndex;
    }

    /**
     * 获取上一章节章节索引
     */
    private int getPreviousChapterIndex() {
        // Mirror of getNextChapterIndex without the timeline check: -1 before chapter 0, the index
        // when the earlier chapter still needs loading, and otherwise a seek to the previous
        // window followed by playback.
        ChapterPlayInfo chapterPlayInfo = getService();
        if (chapterPlayInfo == null) {
            return -1;
        }
        int chapterIndex = chapterPlayInfo.getChapterIndex2();
        chapterIndex--;
        if (chapterIndex < 0) {
            return -1;
        }
        BookChapter bookChapter = this.getChapterAt(chapterIndex);
        boolean isLoaded = this.isChapterLoaded(bookChapter.getId());
        if (isLoaded) {
            int winIndex = player.getPreviousWindowIndex();
            if (winIndex != C.INDEX_UNSET) {
                seekToWindow(winIndex, C.TIME_UNSET);
                this.skipPrevious();
            }
            return -1;
        }
        return chapterIndex;
    }

    @Override
    public void skipNext() {
        // Loads the chapter before the current one, inserted with origin pre.
        int previousChapterIndex = getPreviousChapterIndex();
        if (previousChapterIndex >= 0) {
            this.startMediaInfoLoader2(LoadOrigin.pre, previousChapterIndex, 0);
        }
    }

    @Override
    public void skipPrevious() {
        // Sets playWhenReady, which starts or resumes playback. The notification play action and
        // the already-loaded branches use it.
        player.setPlayWhenReady(true);
    }

    @Override
    public boolean isPlaying() {
        return playing.get();
    }

    @Override
    public void stop() {
        // Saves the read record for the current chapter and leaves the player running. It does
        // nothing when no chapter is current.
        ChapterPlayInfo chapterPlayInfo = getService();
        if (chapterPlayInfo == null) {
            return;
        }
        int chapterIndex = chapterPlayInfo.getChapterIndex2();
        this.saveReadRecord2(chapterIndex);
    }

    /**
     * 保存阅读进度（章节索引与当前播放位置）
     */
    private void saveReadRecord2(int chapterIndex) {
        // The position is the player's millisecond offset cast to int and kept with the chapter
        // index, which is what setLoader later restores.
        Logger.e("AudioPlayService", "saveReadRecord(),curChapterIndex=" + chapterIndex);
        this.bookProvider.getReadRecord().setChapterIndex(chapterIndex);
        this.bookProvider.getReadRecord().setPosition((int) player.getCurrentPosition());
        // The share listened, which the shelf shows, as the comic reader counts its pages: the
        // episodes before this one and the part of this one played.
        long duration = player.getDuration();
        // For example, at 50,000 ms of 200,000 heard is 0.25, and chapter 3 of 10 gives 3.25 * 100
        // / 10 = 32.5. An unknown duration is not positive, so heard is 0 and only earlier
        // chapters count.
        float heard = duration > 0 ? player.getCurrentPosition() / (float) duration : 0;
        this.bookProvider.getReadRecord().setProgressOfAll((chapterIndex + heard) * 100f / getService().getChapterCount());
        this.bookProvider.saveReadRecord();
    }

    @Override
    public void resume() {
        // Clears playWhenReady, which pauses playback. It is used by the notification pause and
        // close actions, the end of the sleep timer, player errors and the sync event.
        player.setPlayWhenReady(false);
    }

    public void releasePlayer() {
        // Called from onDestroy; the player cannot be used after this.
        player.release();
    }

    @Override
    public ExoPlayer getPlayer() {
        return this.player;
    }

    @Override
    public ChapterPlayInfo getService() {
        // Resolves the current window to its play info through that window's chapter id. It
        // returns null with no player or playlist, an empty timeline, an unset window index or one
        // past the playlist size, or an id missing from the map.
        if (player == null || this.playlist == null) {
            return null;
        }
        Timeline timeline = player.getCurrentTimeline();
        if (timeline.isEmpty()) {
            return null;
        }
        int winIndex = player.getCurrentWindowIndex();
        int playListSize = this.playlist.getSize();
        if (winIndex < playListSize && winIndex != C.INDEX_UNSET) {
            ExtractorMediaSource currentMedia = (ExtractorMediaSource) this.playlist.getMediaSource(winIndex);
            String currentChapterIndex = currentMedia.getChapterId();
            return this.getChapter(currentChapterIndex);
        }
        return null;
    }

    /**
     * 跳转到指定的window位置
     */
    private void seekToWindow(int windowIndex, long positionMs) {
        // A position of C.TIME_UNSET makes ExoPlayer start at the window's default position.
        player.seekTo(windowIndex, positionMs);
    }

    /**
     * 跳转到当前window，指定的position位置
     */
    private void seekWindowPosition(long windowPosition) {
        // Used after the first prepare to move to the saved position inside whichever window is
        // current.
        int winIndex = player.getCurrentWindowIndex();
        this.seekToWindow(winIndex, windowPosition);
    }

    /**
     * 当时间线改变的时候，回调
     */
    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        Logger.e("AudioPlayService", "onTimelineChanged()");
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onTimelineChanged(timeline, manifest);
        }
    }

    /**
     * 当需要更新轨道的状态时，回调
     */
    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        Logger.e("AudioPlayService", "onTracksChanged()");
        // A track change marks a new window, so the notification text is refreshed and prefetch
        // polling restarts in 2 s.
        updateNotification();
        scheduleProgress(2000L);
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onTracksChanged(trackGroups, trackSelections);
        }
    }

    /**
     * 当前数据是否正在加载时调用
     */
    @Override
    public void onLoadingChanged(boolean isLoading) {
        Logger.e("AudioPlayService", "onLoadingChanged(),isLoading=" + isLoading);
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onLoadingChanged(isLoading);
        }
    }

    /**
     * 返回播放器播放状态
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Logger.e("AudioPlayService", "onPlayerStateChanged(),playWhenReady=" + playWhenReady + ",playbackState=" + playbackState);
        // The playing flag follows every state change, including BUFFERING and IDLE, before any
        // early return below.
        this.playing.set(playbackState == ExoPlayer.STATE_READY && playWhenReady);
        // In READY the notification shows the current chapter and swaps its play and pause buttons
        // to match playWhenReady.
        if (playbackState == ExoPlayer.STATE_READY) {
            updateNotification();
            updateNotificationPlayState(playWhenReady);
        }
        // With no playlist or an empty one, no record is saved and listeners do not hear about the
        // change.
        if (this.playlist == null || this.playlist.getSize() == 0) {
            return;
        }
        // BUFFERING and IDLE stop here, so listeners only receive READY and ENDED states that get
        // past the checks below.
        if (playbackState == ExoPlayer.STATE_BUFFERING || playbackState == ExoPlayer.STATE_IDLE) {
            return;
        }
        if (playbackState == ExoPlayer.STATE_READY && playWhenReady) {
            this.notifyReadingActivity();
        }
        ChapterPlayInfo msi = this.getService();
        if (msi == null) {
            Logger.e("AudioPlayService", "onPlayerStateChanged(),playWhenReady=" + playWhenReady + ",playbackState=" + playbackState + ",msi==null");
            return;
        }
        int nowChapterIndex = msi.getChapterIndex2();
        // Every READY or ENDED change that reaches here saves the chapter and position.
        saveReadRecord2(nowChapterIndex);
        if (ExoPlayer.STATE_ENDED == playbackState) {
            long currentTime = System.currentTimeMillis();

            // Debounce: a second ENDED within 10 s of the last handled one is ignored. For
            // example, ENDED at t=0 loads the next chapter, at t=4 s it is dropped and at t=12 s
            // it acts again.
            if (playbackState == this.lastPlaybackState && currentTime - lastStateTime < 10000) {
                return;
            }
            this.lastPlaybackState = playbackState;
            this.lastStateTime = currentTime;
            int nextChapterIndex = nowChapterIndex + 1;
            // After the last chapter nothing more loads and listeners are not told of the final
            // ENDED.
            if (nextChapterIndex >= msi.getChapterCount()) {
                return;
            }
            this.startMediaInfoLoader2(LoadOrigin.next, nextChapterIndex, 0);
        }
        // Forwarded only for READY, or for an ENDED that started a next-chapter load.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    /**
     * 当播放模式改变时回调
     */
    @Override
    public void onRepeatModeChanged(int repeatMode) {
        Logger.e("AudioPlayService", "onRepeatModeChanged(),repeatMode=" + repeatMode);
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onRepeatModeChanged(repeatMode);
        }
    }

    /**
     * 当随机模式开启状态改变时回调
     */
    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        Logger.e("AudioPlayService", "onShuffleModeEnabledChanged(),shuffleModeEnabled=" + shuffleModeEnabled);
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onShuffleModeEnabledChanged(shuffleModeEnabled);
        }
    }

    /**
     * 当播发异常时回调
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        Logger.e("AudioPlayService", "onPlayerError(),error=" + ErrorUtils.getErrorMessage(error));
        // On a player error it pauses, saves the read record, forwards the error and then stops
        // the whole service. Each step has its own try, so one failure does not skip the others.
        try {
            if (instance != null) {
                instance.resume();
                instance.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            for (int i = 0; i < this.eventListeners.size(); i++) {
                this.eventListeners.get(i).onPlayerError(error);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AudioPlayService.this.stop(this);
    }

    /**
     * 指示当前播放的窗口索引或者播放位置已发生改变
     */
    @Override
    public void onPositionDiscontinuity(int reason) {
        Logger.e("AudioPlayService", "onPositionDiscontinuity(),reason=" + reason);
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onPositionDiscontinuity(reason);
        }
    }

    /**
     * 当当前播放器的配置改变时回调
     */
    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        Logger.e("AudioPlayService", "onPlaybackParametersChanged()");
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onPlaybackParametersChanged(playbackParameters);
        }
    }

    /**
     * 当查找的请求被执行完毕时回调
     */
    @Override
    public void onSeekProcessed() {
        Logger.e("AudioPlayService", "onSeekProcessed()");
        // Forwarded as is to every registered listener.
        for (int i = 0; i < this.eventListeners.size(); i++) {
            this.eventListeners.get(i).onSeekProcessed();
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // 在线章节下载
    // ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * 消息日志辅助
     */
    private static class MessageLogHandler extends Handler {

        /**
         * Held weakly so messages still queued on this handler do not keep a destroyed service
         * alive.
         */
        private WeakReference<AudioPlayService> serviceRef;

        private MessageLogHandler(AudioPlayService audioPlayService) {
            this.serviceRef = new WeakReference<AudioPlayService>(audioPlayService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            AudioPlayService audioPlayService = this.serviceRef.get();
            if (audioPlayService == null) {
                return;
            }
            Logger.e("AudioPlayService", "handleMessage(),msg.what=" + msg.what);
        }
    }

    /**
     * 进度处理类
     */
    private static class ProgressHandler extends Handler {

        /**
         * Held weakly; once the service is collected, a tick does nothing and does not reschedule,
         * which ends the chain.
         */
        WeakReference<AudioPlayService> serviceRef;

        private ProgressHandler(AudioPlayService audioPlayService) {
            this.serviceRef = new WeakReference<AudioPlayService>(audioPlayService);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Drops other queued ticks so that several scheduleProgress calls collapse into one
            // polling chain.
            removeMessages(msg.what);
            AudioPlayService audioPlayService = this.serviceRef.get();
            if (audioPlayService == null) {
                return;
            }
            try {
                //获取下一章index
                int nextChapterIndex = audioPlayService.bookProvider.getReadRecord().getChapterIndex() + 1;
                List<BookChapter> chapters = audioPlayService.bookProvider.getChapters();
                // Past the last chapter, the handler checks again after the long delay.
                if (nextChapterIndex >= chapters.size()) {
                    audioPlayService.scheduleProgress(audioPlayService.longDelayMs);
                    return;
                }
                BookChapter bookChapter = chapters.get(nextChapterIndex);
                //判断章节是否已经在播放列表中
                boolean isLoaded = audioPlayService.isChapterLoaded(bookChapter.getId());
                if (isLoaded) {
                    // The next chapter is already queued. max(1000, 20000) is 20000, so it waits
                    // the long delay.
                    audioPlayService.scheduleProgress(Math.max(1000, audioPlayService.longDelayMs));
                    return;
                }
                // Only chapters with an OK pay status are prefetched. If the content file is
                // missing, a cache download is queued and a later tick appends the chapter once
                // the file exists. If it is present, the chapter is built from the file text and
                // appended as next_add.
                int payStatus = audioPlayService.bookProvider.checkPayStatus(bookChapter);
                if (DownloadOnlineFreeBookTask.STATUS_OK == payStatus) {
                    Book book = audioPlayService.bookProvider.getBook();
                    String chapterPath = PathUtil.getOnlineDatPath(book.getBookID(), bookChapter.getId());
                    if (!FileUtil2.fileExist(chapterPath)) {
                        audioPlayService.submitChapterCache(bookChapter, book, nextChapterIndex);
                    } else {
                        ChapterMedia mediaItem = MediaItemFactory.buildMediaItem(bookChapter, FileUtil.getTextByFilePath(chapterPath), book.getBookID());
                        audioPlayService.addChapterSource(mediaItem, nextChapterIndex, bookChapter, LoadOrigin.next_add, 0);
                    }
                }
                audioPlayService.scheduleProgress(audioPlayService.checkIntervalMs);
            } catch (Exception e) {
                Logger.e("AudioPlayService", "ProgressHandler.handleMessage()", e);
            }
        }
    }

    /**
     * Ticks once a second while the sleep timer is active, passing the remaining mm:ss to the
     * callback through onError2. When time runs out it cancels the timer, pauses, and passes a
     * fixed text instead.
     */
    private static class SleepTimerHandler extends Handler {

        /**
         * Held weakly so a closed screen can be collected; ticks still run and simply skip the
         * callback.
         */
        WeakReference<PlayerControl.Callback> listenerRef;

        WeakReference<AudioPlayService> serviceRef;

        private SleepTimerHandler(PlayerControl.Callback listener, AudioPlayService audioPlayService) {
            this.listenerRef = new WeakReference<PlayerControl.Callback>(listener);
            this.serviceRef = new WeakReference<AudioPlayService>(audioPlayService);
        }

        private void setListenerRef(PlayerControl.Callback listener) {
            this.listenerRef = new WeakReference<PlayerControl.Callback>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Clears any other queued tick so that calling setCallback again while running does
            // not double the tick rate.
            removeMessages(msg.what);
            AudioPlayService audioPlayService = this.serviceRef.get();
            if (audioPlayService == null) {
                return;
            }
            PlayerControl.Callback callback = this.listenerRef.get();
            long endTime = audioPlayService.sleepEndTime.get();
            long now = System.currentTimeMillis();
            // Remaining whole seconds. For example, 125,400 ms gives 125 s, which is 2 minutes and
            // 5 seconds and is shown as 02:05.
            long remian = (endTime - now) / 1000;
            if (remian > 0) {
                int remian_min = (int) (remian / 60);
                int remian_sec = (int) (remian % 60);
                // Values below 10 get a leading zero; minutes of 100 or more are shown with all
                // their digits.
                String remian_min_ = remian_min < 10 ? "0" + remian_min : "" + remian_min;
                String remian_sec_ = remian_sec < 10 ? "0" + remian_sec : "" + remian_sec;
                // Queues the next tick in 1 s. sendSleepTick does nothing once the timer is
                // inactive, so play() ends the chain.
                audioPlayService.sendSleepTick(1000);
                if (callback != null) {
                    callback.onError2(remian_min_ + ":" + remian_sec_);
                }
            } else {
                // Time is up: play() clears the timer state, then resume() pauses playback.
                audioPlayService.play();
                audioPlayService.resume();
                if (callback != null) {
                    callback.onError2("定时关闭");
                }
            }
        }
    }

    /**
     * One chapter load. The chapter's content is fetched and saved in the background and turned
     * into a media item; on success it is added to the playlist and free chapters are queued for
     * caching.
     */
    private static class ChapterLoaderTask extends BackgroundTask implements Serializable {

        private static final long serialVersionUID = 1L;

        WeakReference<AudioPlayService> serviceRef;

        /**
         * Captured when the task is created, so the result belongs to the loader that was current
         * at the time of the request.
         */
        private final com.pelverix.audio.MediaInfoLoader bookProvider;

        private volatile List<BookChapter> chapters = null;

        private final LoadOrigin origin;

        private final int chapterIndex;

        /**
         * Holds the start position in milliseconds given by startMediaInfoLoader2, which
         * handleResult passes to addChapterSource as the position.
         */
        private final int chapterCount;

        /**
         * Filled by loadChapter, which is read back for chapter_index, and passed to onLoadError
         * when the load fails.
         */
        private final Bundle extras;

        private ChapterLoaderTask(com.pelverix.audio.MediaInfoLoader bookProvider, AudioPlayService audioPlayService, LoadOrigin origin, int chapterIndex, int chapterCount) {
            this.bookProvider = bookProvider;
            this.serviceRef = new WeakReference<AudioPlayService>(audioPlayService);
            this.origin = origin;
            this.chapterIndex = chapterIndex;
            this.chapterCount = chapterCount;
            this.extras = new Bundle();
        }

        @Override
        public Object doInBackground() throws Exception {
            return loadChapterInfo();
        }

        /**
         * Throws when the chapter list is empty or the service is gone, which routes to
         * onException. loadChapter may settle on a different index and report it in extras; that
         * index, not the requested one, goes into the result.
         */
        public LoadResult loadChapterInfo() throws Exception {
            Logger.e("AudioPlayService_LoaderTask", "doInBackground(1),ori=" + origin.name() + ",chapterIndex=" + chapterIndex);
            this.chapters = bookProvider.getChapters();
            if (this.chapters == null || this.chapters.size() == 0) {
                throw new RuntimeException("chapterInfoList is empty");
            }
            AudioPlayService audioPlayService = this.serviceRef.get();
            if (audioPlayService == null) {
                throw new RuntimeException("service is null");
            }
            Logger.e("AudioPlayService_LoaderTask", "doInBackground(2),ori=" + origin.name() + ",chapterIndex=" + chapterIndex);
            BookChapter chapterInfo = this.bookProvider.loadChapter(extras, this.chapterIndex);
            int nowChapterIndex = extras.getInt("chapter_index");
            Book book = this.bookProvider.getBook();
            ContentBlock contentBlock = DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(chapterInfo,
                    book, nowChapterIndex, null);
            Logger.e("AudioPlayService_LoaderTask", "doInBackground(3),ori=" + origin.name() + ",chapterIndex=" + chapterIndex);
            ChapterMedia mediaSource = MediaItemFactory.buildMediaItem(chapterInfo, contentBlock.getContent(), book.getBookID());
            return new LoadResult(nowChapterIndex, chapterInfo, mediaSource);
        }

        @Override
        protected void onSuccess(Object o) {
            handleResult((LoadResult) o);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Logger.e("AudioPlayService_LoaderTask", "onPreExecute(),ori=" + origin.name() + ",chapterIndex=" + chapterIndex + ",start");
        }

        @Override
        protected void onException(Exception e) {
            super.onException(e);
            try {
                Logger.e("AudioPlayService_LoaderTask", "onException(),ori=" + origin.name() + ",chapterIndex=" + chapterIndex);
                if (this.bookProvider != null) {
                    this.bookProvider.onLoadError(e, extras);
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        protected void handleResult(LoadResult loadResult) {
            // The base success handling runs here because onSuccess is overridden to delegate to
            // this method.
            super.onSuccess(loadResult);
            Logger.e("AudioPlayService_LoaderTask", "onSuccess(),ori=" + origin.name() + ",chapterIndex=" + chapterIndex);
            try {
                AudioPlayService audioPlayService = this.serviceRef.get();
                // Results that arrive after the service was destroyed or stopped are dropped.
                if (audioPlayService == null || !isServiceRunning() || instance == null) {
                    return;
                }
                int nowChapterIndex = loadResult.chapterIndex;
                audioPlayService.addChapterSource(loadResult.mediaSource, nowChapterIndex,
                        loadResult.chapterInfo, origin, this.chapterCount);
                this.bookProvider.onChapterLoaded(loadResult.chapterInfo);
                Book book = this.bookProvider.getBook();
                // Queues caching from chapter 0 upward, skipping the chapter just loaded and
                // stopping at the first chapter that needs payment. For example, with 10 chapters,
                // chapter 6 paid and chapter 2 loaded, chapters 0, 1, 3, 4 and 5 are queued.
                // submitChapterCache filters out repeats.
                for (int i = 0; i < this.chapters.size(); i++) {
                    BookChapter _chapter = this.chapters.get(i);
                    if (i == nowChapterIndex) {
                        continue;
                    }
                    if (this.bookProvider.needsPayment(_chapter)) {
                        break;
                    }
                    audioPlayService.submitChapterCache(_chapter, book, i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onFinally() {
            super.onFinally();
            Logger.e("AudioPlayService_LoaderTask", "onFinally(),ori=" + origin.name() + ",chapterIndex=" + chapterIndex + ",end");
        }

    }

    /**
     * Carries the resolved index, the chapter and its media item from the background step to
     * handleResult.
     */
    private static class LoadResult implements Serializable {

        private static final long serialVersionUID = 1L;

        private final int chapterIndex;

        private final BookChapter chapterInfo;

        private final ChapterMedia mediaSource;

        public LoadResult(int chapterIndex, BookChapter chapterInfo, ChapterMedia mediaSource) {
            this.chapterIndex = chapterIndex;
            this.chapterInfo = chapterInfo;
            this.mediaSource = mediaSource;
        }
    }

    /**
     * Downloads and saves one chapter's content on the cache pool; only this side effect matters
     * to callers.
     */
    private static class ChapterCacheTask implements Runnable {

        private CountDownLatch doneLatch;

        private ConcurrentHashMap<String, String> resultMap;

        BookChapter chapterInfo;

        Book book;

        int chapterIndex;

        private ChapterCacheTask(BookChapter chapterInfo, Book book, int chapterIndex) {
            this.chapterInfo = chapterInfo;
            this.book = book;
            this.chapterIndex = chapterIndex;
        }

        @Override
        public void run() {
            // Failures are printed, not rethrown, so the pool thread goes on and the finally block
            // still runs.
            try {
                DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(this.chapterInfo, this.book, this.chapterIndex, null);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                synchronized (cacheLock) {
                    if (this.doneLatch != null) {
                        this.doneLatch.countDown();
                    }
                    if (this.resultMap != null) {
                        String contentStr = "";
                        try {
                            contentStr = FileUtil.getTextByFilePath(PathUtil.getOnlineDatPath(book.getBookID(), chapterInfo.getId()));
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        this.resultMap.put(this.chapterInfo.getId(), contentStr);
                    }
                    // The chapter's submission time is removed when the task ends, success or
                    // failure. So the 30 s limit only applies while a task for the chapter is
                    // queued or running, and afterwards it can be submitted again at once.
                    if (chapterCacheTimes.containsKey(this.chapterInfo.getId())) {
                        chapterCacheTimes.remove(this.chapterInfo.getId());
                    }
                }
            }
        }
    }

    /******************************** 前台服务，通知相关 *****************************************/
    private boolean isForeground = false;

    /**
     * Set together with notificationViews when the notification is first shown, so the null check
     * on the views also covers this field.
     */
    private NotificationManager notificationManager;

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Non-null only while the notification is up; the close action clears it, which turns every
     * later update into a no-op.
     */
    private RemoteViews notificationViews = null;

    /**
     * 显示状态栏通知
     */
    public void showForegroundNotification() {
        // Builds the notification once per foreground period. On Oreo and later a channel named
        // after the package must exist before posting, so it is created first.
        if (this.isForeground) {
            return;
        }
        String channelId = getApplicationInfo().packageName;
        String channelName = getApplicationInfo().packageName + "_AudioPlay";
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        if (DroidUtil.isAtLeastOreo() && notificationManager != null) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(channel);
        }
        notificationBuilder.setSmallIcon(R.drawable.app_icon_shuxiang);
        notificationBuilder.setAutoCancel(false);
        notificationBuilder.setOngoing(true);

        notificationViews = new RemoteViews(getPackageName(), R.layout.audio_play_ntf_layout);

        Intent closeIntent = new Intent(this, AudioPlayService.class);
        closeIntent.putExtra("action", 7);
        // Each button uses its own request code. Intent extras do not count toward PendingIntent
        // identity, so a shared code with FLAG_UPDATE_CURRENT would collapse the three actions
        // into one.
        PendingIntent closePendingIntent = PendingIntent.getService(this, 0, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.id_audio_play_ntf_close, closePendingIntent);

        Intent playIntent = new Intent(this, AudioPlayService.class);
        playIntent.putExtra("action", 8);
        PendingIntent playPendingIntent = PendingIntent.getService(this, 1, playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.id_audio_play_ntf_play, playPendingIntent);

        Intent pauseIntent = new Intent(this, AudioPlayService.class);
        pauseIntent.putExtra("action", 9);
        PendingIntent pausePendingIntent = PendingIntent.getService(this, 2, pauseIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationViews.setOnClickPendingIntent(R.id.id_audio_play_ntf_pause, pausePendingIntent);

        // Tapping the notification body opens AudioPlayActivity.
        Intent appIntent = new Intent(this, AudioPlayActivity.class);
        PendingIntent appPendingIntent = PendingIntent.getActivity(this, 0, appIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(appPendingIntent);

        notificationBuilder.setContent(notificationViews);

        // Id 1 is reused by every later notify call, so updates replace this notification in
        // place.
        startForeground(1, notificationBuilder.build());
        isForeground = true;
    }

    /**
     * 处理通知栏点击
     */
    private void handleNotificationAction(int action) {
        // 7 pauses and removes the notification while the service keeps running. 8 plays and shows
        // the pause button. 9 pauses and shows the play button.
        if (action == 7) {
            this.resume();
            stopForeground(true);
            isForeground = false;
            notificationViews = null;
        } else if (action == 8) {
            this.skipPrevious();
            updateNotificationPlayState(true);
        } else if (action == 9) {
            this.resume();
            updateNotificationPlayState(false);
        }
    }

    /**
     * true shows the pause button and hides play, for the playing state; false does the reverse.
     * The notification is then posted again under id 1.
     */
    private void updateNotificationPlayState(boolean giveUpPause) {
        if (notificationViews == null) {
            return;
        }
        if (giveUpPause) {
            notificationViews.setViewVisibility(R.id.id_audio_play_ntf_pause, View.VISIBLE);
            notificationViews.setViewVisibility(R.id.id_audio_play_ntf_play, View.GONE);
        } else {
            notificationViews.setViewVisibility(R.id.id_audio_play_ntf_play, View.VISIBLE);
            notificationViews.setViewVisibility(R.id.id_audio_play_ntf_pause, View.GONE);

        }
        notificationManager.notify(1, notificationBuilder.build());
    }

    /**
     * Last cover loaded into the notification, kept so onDestroy can recycle it.
     */
    private Bitmap coverBitmap;

    /**
     * URL of the cover now shown; a matching URL skips loading the cover again on later updates.
     */
    private String currentCoverUrl;

    /**
     * 更新通知
     */
    private void updateNotification() {
        // Fills in the book title and, as the description, the chapter title, falling back to the
        // book intro and then a fixed placeholder. With no cover URL it posts straight away;
        // otherwise the cover loader's finish step posts.
        Book book = null;
        if (this.bookProvider != null) {
            book = this.bookProvider.getBook();
        }
        if (book == null) {
            return;
        }
        if (notificationViews == null) {
            return;
        }
        notificationViews.setTextViewText(R.id.id_audio_play_ntf_title, book.getBookTitle());
        String title = "";
        if (this.getService() != null && this.getService().getChapterInfo() != null) {
            title = this.getService().getChapterInfo().getTitle();
        }
        if (StringUtil.isEmpty(title)) {
            if (StringUtil.isEmpty(book.getBookIntre())) {
                title = "暂无描述";
            } else {
                title = book.getBookIntre();
            }
        }
        notificationViews.setTextViewText(R.id.id_audio_play_ntf_desc, title);
        if (StringUtil.isEmpty(this.getCoverUrl(book))) {
            notificationManager.notify(1, notificationBuilder.build());
            return;
        }

        loadNotificationCover(book);
    }

    private void loadNotificationCover(final Book book) {
        // The cover is sized to 45 dp in pixels for the notification icon view.
        final int width = DensityUtil.dip2px(this, 45.0F);
        final String coverUrl = this.getCoverUrl(book);
        if (StringUtil.isEmpty(coverUrl)) {
            return;
        }
        // The same cover as the one already shown is not loaded again.
        if (StringUtil.isNotEmpty(this.currentCoverUrl)) {
            if (this.currentCoverUrl.equals(coverUrl)) {
                return;
            }
        }
        String bookCoverPath = PathUtil.getCoverPath(book);

        CoverLoadTask coverLoadTask = new CoverLoadTask(this, coverUrl, bookCoverPath) {

            // The bitmap is only placed into the views while the notification still exists, and
            // its URL is then remembered.
            @Override
            protected void onSuccess(Bitmap b) throws Exception {
                super.onSuccess(b);

                if (b == null) {
                    return;
                }
                if (notificationViews == null || notificationManager == null || notificationBuilder == null) {
                    return;
                }
                notificationViews.setImageViewBitmap(R.id.id_audio_play_ntf_icon, b);
                currentCoverUrl = coverUrl;

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                Bitmap b = this.getBmp();
                if (b != null && notificationManager != null) {
                    notificationManager.notify(1, notificationBuilder.build());
                    AudioPlayService.this.coverBitmap = b;
                }
            }
        };
        coverLoadTask.setImageWidth(width);
        coverLoadTask.execute();
    }

    /**
     * Any exception from the book yields an empty string, which callers treat as no cover.
     */
    private String getCoverUrl(Book book) {
        String genericBookCoverURL = "";
        try {
            genericBookCoverURL = book.getGenericBookCoverURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return genericBookCoverURL;
    }

    private void recycleCover() {
        // A bitmap that is already recycled is left alone.
        if (this.coverBitmap != null) {
            if (this.coverBitmap != null && !this.coverBitmap.isRecycled()) {
                this.coverBitmap.recycle();
            }
        }
    }

    /**
     * Absolute epoch milliseconds at which the sleep timer ends, read by SleepTimerHandler on each
     * tick.
     */
    private AtomicLong sleepEndTime = new AtomicLong(0);
    private SleepTimerHandler sleepTimerHandler = null;

    /**
     * Gate for sendSleepTick; play() clears it, which stops the countdown.
     */
    private boolean sleepTimerActive = false;

    private int sleepMinutes = 0;

    /**
     * Does nothing while the timer is inactive or before setCallback has created the handler.
     */
    private void sendSleepTick(long delayMillis) {
        if (!sleepTimerActive) {
            return;
        }
        if (sleepTimerHandler != null) {
            sleepTimerHandler.sendEmptyMessageDelayed(1, delayMillis);
        }
    }

    private static String getUserAgent() {
        StringBuilder builder = new StringBuilder();
        builder.append(SettingService.getAppType());
        builder.append("_");
        builder.append(SettingService.getVersionCode());
        return builder.toString();
    }

    /**
     * 提交章节缓存任务，同一章节30秒内不重复提交
     */
    private void submitChapterCache(BookChapter bookChapter, Book book, int chapterIndex) {
        // The check and the record happen under one lock, so two callers cannot both submit the
        // same chapter. For example, with a task submitted at t=0 and still running, a call at
        // t=10 s is skipped and one at t=31 s submits again.
        synchronized (cacheLock) {
            String id = bookChapter.getId();
            String timesString = chapterCacheTimes.get(id);
            long now = System.currentTimeMillis();
            if (StringUtil.isNotEmpty(timesString)) {
                long lastTime = Long.parseLong(timesString);
                if (now - lastTime < 30000) {
                    return;
                }
            }
            chapterCacheTimes.put(id, String.valueOf(now));
            executor.submit(new ChapterCacheTask(bookChapter, book, chapterIndex));
        }
    }

    /**
     * 媒体源加载失败
     */
    private static class MediaSourceErrorListener implements ExtractorMediaSource.EventListener {

        /**
         * Held weakly but never read; load errors are only logged, and playback failures are
         * handled in onPlayerError.
         */
        WeakReference<AudioPlayService> serviceRef;

        public MediaSourceErrorListener(AudioPlayService audioPlayService) {
            this.serviceRef = new WeakReference<AudioPlayService>(audioPlayService);
        }

        @Override
        public void onLoadError(IOException error) {
            Logger.e("AudioPlayService", "ERROR:", error);
        }
    }

    /**
     * Per-window record created in addChapterSource and keyed by chapter id. It holds the
     * chapter's resolved index, its media item, its chapter info, the book id and the chapter
     * count at add time.
     */
    public static class ChapterPlayInfo {

        private int chapterIndex;

        private ChapterMedia mediaChapter;

        private BookChapter chapterInfo;

        private String bookId;

        private int chapterCount;

        private ChapterPlayInfo(int chapterIndex, ChapterMedia mediaChapter, BookChapter chapterInfo, String bookId, int chapterCount) {
            this.chapterIndex = chapterIndex;
            this.mediaChapter = mediaChapter;
            this.chapterInfo = chapterInfo;
            this.bookId = bookId;
            this.chapterCount = chapterCount;
        }

        /**
         * The index the chapter was added under, which is the one the loader resolved rather than
         * always the one requested.
         */
        public int getChapterIndex2() {
            return chapterIndex;
        }

        public ChapterMedia getMediaChapter() {
            return mediaChapter;
        }

        /**
         * Size of the chapter list when this chapter was added. It bounds next-chapter lookups and
         * divides the overall progress.
         */
        public int getChapterCount() {
            return chapterCount;
        }

        public BookChapter getChapterInfo() {
            return chapterInfo;
        }

    }
}
