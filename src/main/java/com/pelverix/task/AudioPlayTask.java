/*
 * Prepares a media loader for a book's audio, reusing the one held by the running play service
 * when it belongs to the same book.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Bundle;

import com.pelverix.audio.AudioPlayService;
import com.pelverix.audio.MediaInfoLoader;
import com.pelverix.audio.MediaInfoLoaderImpl;
import com.pelverix.audio.PlayerControl;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

public class AudioPlayTask extends BaseRoboAsyncTask
{

    private Book book;

    @Override
    protected Object run() throws Exception
    {
        return loadAudioPlayer();
    }

    public AudioPlayTask(Context context, Book book)
    {
        super(context);
        this.book = book;
    }

    protected MediaInfoLoader loadAudioPlayer() throws Exception
    {
        PlayerControl instance = AudioPlayService.getInstance();
        if (instance != null)
        {
            MediaInfoLoader loader = instance.getLoader();
            // The passed book's ID is the receiver of equals, so it must be non-null here.
            if (loader != null && book.getBookID().equals(loader.getBook().getBookID()))
            {
                return loader;
            }
        }
        MediaInfoLoader loader = new MediaInfoLoaderImpl(book);
        // A new loader fetches its chapter list first and then opens chapter index 0 with an empty
        // Bundle.
        loader.getChapters(); // 提前加载chapter
        loader.loadChapter(new Bundle(), 0);
        return loader;
    }
}
