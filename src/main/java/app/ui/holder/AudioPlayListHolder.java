/*
 * Renders one chapter row in an audio-book play list: the title, a formatted duration, a purchase
 * marker, and a spectrum animation for the chapter loaded in the player. renderAdv reads the row's
 * data and asks the MediaInfoLoader whether the chapter needs payment, which decides between gray
 * and normal colors. It then queries the AudioPlayService singleton to override those colors and
 * show the spectrum for the current chapter. resetAdv simply re-renders, so the row's look is
 * rebuilt from its data and the player state each time.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.audio.AudioPlayService;
import com.pelverix.audio.MediaInfoLoader;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookChapter;
import com.pelverix.widget.SpectrumView;
import com.yc.mxxs.R;

/**
 * 有声书播放列表item
 */
public class AudioPlayListHolder extends AdvBaseView
{
    /**
     * Field initializers run after the superclass constructor, so getContext here depends on the
     * base view already holding the context. The three colors are resolved once for each holder.
     */
    private int colorGray      = getContext().getResources().getColor(R.color.col_919191);
    private int colorTitle     = getContext().getResources().getColor(R.color.col_353C46);
    private int colorPlaying   = getContext().getResources().getColor(R.color.col_529bff);

    private TextView titleView;

    private TextView timeView;

    private ImageView buyFlagView;

    private SpectrumView spectrumView;

    private MediaInfoLoader audioManager; 
    
    public AudioPlayListHolder(View view, Context context, MediaInfoLoader audioManager)
    {
        super(view, context);
        this.audioManager=audioManager;
    }

    @Override
    protected void initView(View view)
    {
        titleView = (TextView) findViewById(R.id.item_audio_play_list_title);
        timeView = (TextView) findViewById(R.id.item_audio_play_list_time);
        buyFlagView = (ImageView) findViewById(R.id.item_audio_play_list_buy_flag);
        spectrumView = (SpectrumView) findViewById(R.id.item_audio_play_list_current_play_flag);
        // The spectrum animates in the playing color, which matches the text color used for the
        // current chapter.
        spectrumView.setAnimationColor(colorPlaying);
    }

    @Override
    protected void renderAdv()
    {
        // Rows whose data is not a BookChapter are left unchanged.
        if (getAdvPos().getData() instanceof BookChapter)
        {
        	BookChapter bookChapter = (BookChapter) getAdvPos().getData();
            titleView.setText(bookChapter.getTitle());

            long durationLong = bookChapter.getDuration();

            if (durationLong > 0)
            {
                timeView.setVisibility(View.VISIBLE);
                StringBuilder durationTimeSB = new StringBuilder("时长 ");

                int tempTime = 0;
                // Duration is in milliseconds. For example, 185000 ms gives 3 whole minutes, shown
                // as 3'.
                tempTime = (int) (durationLong / (1000 * 60));
                if (tempTime != 0)
                    durationTimeSB.append(tempTime + "'");

                // The remaining seconds are (185000 - 180000) / 1000 = 5, appended as 5'', which
                // gives 时长 3'5''. A zero part is skipped, so 60000 ms shows only 时长 1'.
                tempTime = (int) ((durationLong - tempTime * 60 * 1000) / 1000);
                if (tempTime != 0)
                    durationTimeSB.append(tempTime + "''");
                timeView.setText(durationTimeSB);
            }
            else
            {
                timeView.setVisibility(View.GONE);
            }

            // Chapters that need payment get the purchase marker and gray text; all others use the
            // normal title color.
            if (audioManager.needsPayment(bookChapter)) {
                buyFlagView.setVisibility(View.VISIBLE);
                titleView.setTextColor(colorGray);
                timeView.setTextColor(colorGray);
            }
            else
            {
                buyFlagView.setVisibility(View.GONE);
                titleView.setTextColor(colorTitle);
                timeView.setTextColor(colorTitle);
            }

            // The spectrum is hidden first so a reused row never keeps the spectrum of another
            // chapter. Each early return below leaves it hidden and keeps the colors chosen above.
            spectrumView.setVisibility(View.GONE);
            if(AudioPlayService.getInstance()==null)return;
            AudioPlayService.ChapterPlayInfo chapterPlayInfo=AudioPlayService.getInstance().getService();

            if(chapterPlayInfo==null)return;
            // Only the row whose chapter id matches the player's chapter is highlighted. Its
            // spectrum runs while the service is playing and is stopped otherwise. This assumes
            // the play info always has a chapter with a non-null id.
            if (chapterPlayInfo.getChapterInfo().getId().equals(bookChapter.getId())) {
                titleView.setTextColor(colorPlaying);
                timeView.setTextColor(colorPlaying);
                spectrumView.setVisibility(View.VISIBLE);

                if(AudioPlayService.getInstance().isPlaying()){
                    spectrumView.start();
                }else{
                    spectrumView.stop();
                }
            }
        }
    }

    @Override
    protected void resetAdv()
    {
        // Reset runs the full render again, so the colors and the spectrum always reflect the
        // current player state.
        renderAdv();
    }

    @Override
    protected void onRecycle()
    {

    }

    @Override
    protected void releaseResources()
    {

    }
}
