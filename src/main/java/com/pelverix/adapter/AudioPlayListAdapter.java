/*
 * Adapts a list of BookChapter items to item_audio_play_list rows, creating an AudioPlayListHolder
 * for each one with the MediaInfoLoader given at construction.
 */
package com.pelverix.adapter;

import app.ui.holder.AudioPlayListHolder;

import android.content.Context;
import android.view.View;

import com.pelverix.R;
import com.pelverix.audio.MediaInfoLoader;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.model.BookChapter;

public class AudioPlayListAdapter extends NewBaseViewAdapter {

    /**
     * Shared by every holder this adapter creates; it is set in the constructor and not reassigned
     * here.
     */
    private MediaInfoLoader audioPlayer;

    public AudioPlayListAdapter(Context context, MediaInfoLoader audioPlayer) {
        super(context);
        this.audioPlayer = audioPlayer;
    }

    @Override
    protected void onInitViewType() {
        addViewType(BookChapter.class, R.layout.item_audio_play_list);
    }

    @Override
    protected AdvBaseView onCreateViewHolder(View itemView, Context context, int viewType, Object item) {
        // viewType and item are ignored because only one layout is registered.
        return new AudioPlayListHolder(itemView, context, this.audioPlayer);
    }

    @Override
    protected void onDestroy() {

    }
}
