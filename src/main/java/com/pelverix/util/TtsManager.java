/*
 * Wraps an iFlytek SpeechSynthesizer created in the constructor and keeps its own PlayState for
 * pause and resume. play speaks the explicit text from setText when there is one; otherwise it
 * speaks the selectText of the current BookNote, resuming instead of restarting when paused. Notes
 * arrive through setContent, setContentOnly or setQueue, which takes the head of a queue.
 * lastPlayedText records what was last started, so isSelectionSame can tell whether the selection
 * has changed.
 */
package com.pelverix.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BookNote;

import java.io.Serializable;
import java.util.Queue;

public class TtsManager {

    /**
     * When non-empty, this takes precedence over content in both play methods. setQueue clears it
     * so that queued notes are read.
     */
    private String text;

    private static final String TAG=TtsManager.class.getSimpleName();

    private boolean ready=false;

    private String selectText=null;

    private String lastPlayedText=null;

    private BookNote content=null;

    private Context context=null;

    /**
     * Changes only in play, stop and pause. Completion callbacks go to the caller's listener, so a
     * finished utterance still reads as playing until stop or pause is called.
     */
    private PlayState state=PlayState.none;

    SynthesizerListener synthesizerListener =null;

    InitListener initListener=null;

    Queue<BookNote> queue=null;

    private volatile SpeechSynthesizer synthesizer;

    public enum PlayState{
        none,playing,paused,stoped,

    }

    public boolean isReady() {
        return ready;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public TtsManager(Context context, SynthesizerListener synthesizerListener, InitListener initListener)
    {
        this.context=context;
        this.synthesizerListener=synthesizerListener;
        this.initListener=initListener;
        this.synthesizer= SpeechSynthesizer.createSynthesizer(context, this.initListener);
    }

    /**
     * Returns true when either side is empty, so having nothing selected or nothing played yet
     * counts as the same selection.
     */
    public boolean isSelectionSame(){
        if(CommonUtil.StringUtil.isEmpty(this.selectText) || CommonUtil.StringUtil.isEmpty(this.lastPlayedText)){
            return true;
        }
        return this.selectText.equals(this.lastPlayedText);
    }

    public void setContent(BookNote content) {
        this.content = content;
        this.selectText=this.content.getSelectText();
    }

    public void setQueue(Queue<BookNote> queue) {
        this.setText((String) null);
        // The queue must hold at least one note: poll returns null on an empty queue, and
        // getSelectText would then be called on null.
        this.content=queue.poll();
        this.queue=queue;
        this.selectText=this.content.getSelectText();
    }

    public void setContentOnly(BookNote content) {
        // Unlike setContent, this leaves selectText as it was, so isSelectionSame still compares
        // against the old selection.
        this.content = content;
    }

    public Queue<BookNote> getQueue() {
        return queue;
    }

    public BookNote getContent() {
        return content;
    }

    public void setText(String text)
    {
        this.text=text;
    }

    public PlayState getState() {
        return state;
    }

    public int play()
    {
        if(CommonUtil.StringUtil.isNotEmpty(this.text))
        {
            // This path ignores the start code, leaves state unchanged and, unlike play(listener),
            // does not stop current speech first.
            synthesizer.startSpeaking(this.text,this.synthesizerListener);
            return 0;
        }
        if(this.content==null)
        {
            CommonUtil.ToastHelper.show(SupperApplication.getInstance(),"textContent is null");
        }else {
            // An empty selection returns 0 without speaking or changing state.
            if (TextUtils.isEmpty(this.content.getSelectText())) return 0;

            this.lastPlayedText = this.content.getSelectText();

            int code;

            // Only a paused state resumes. Any other state stops first and restarts from the
            // beginning of the selection, returning the code from startSpeaking.
            if (this.state == PlayState.paused)
            {
                this.synthesizer.resumeSpeaking();
                code = 0;
            }
            else
            {
                stop();
                code = this.synthesizer.startSpeaking(this.content.getSelectText(), synthesizerListener);
            }

            this.state = PlayState.playing;

            return code;
        }
        return 0;
    }

    /**
     * Same flow as play(), but with a listener for this call only, and the text path stops current
     * speech first.
     */
    public int play(SynthesizerListener tmpsynthesizerListener)
    {
        if(CommonUtil.StringUtil.isNotEmpty(this.text))
        {
            stop();
            this.synthesizer.startSpeaking(this.text,tmpsynthesizerListener);
            return 0;
        }
        if(this.content==null)
        {
            CommonUtil.ToastHelper.show(SupperApplication.getInstance(),"textContent is null");
        }else {
            if (TextUtils.isEmpty(this.content.getSelectText())) return 0;

            this.lastPlayedText = this.content.getSelectText();

            int code;

            if (this.state == PlayState.paused) {
                this.synthesizer.resumeSpeaking();
                code = 0;
            } else {
                stop();
                code = this.synthesizer.startSpeaking(this.content.getSelectText(), tmpsynthesizerListener);
            }
            this.state=PlayState.playing;
            return code;
        }
        return 0;
    }

    public void stop()
    {
        this.synthesizer.stopSpeaking();
        this.state=PlayState.stoped;
    }

    public void pause()
    {
        this.synthesizer.pauseSpeaking();
        this.state=PlayState.paused;
    }


    public void setVoice(String speakerName)
    {
        // Falls back to this local voice unless a speaker name is given and the network is
        // available. The engine type is set to local in every case.
        String voiceName = "local_xiaoyan";
        if (CommonUtil.StringUtil.isEmpty(speakerName)==false){
            if (CommonUtil.NetworkUtil.isAvailable(context)){
                voiceName=speakerName;
            }
        }
        this.synthesizer.setParameter("engine_type", "local");
        this.synthesizer.setParameter("voice_name",voiceName);
    }


    public void setSpeed(int num)
    {
        this.synthesizer.setParameter("speed",String.valueOf(num));
    }

    public void applyPreferences()
    {
        int num=AppPreferences.getTtsSpeedNum();

        setVoice(AppPreferences.getTtsSpeakerName());

        // A speed of 0 or less keeps the synthesizer's current speed.
        if(num>0)
            this.synthesizer.setParameter("speed",String.valueOf(num));
        this.synthesizer.setParameter("pitch","50");
        this.synthesizer.setParameter("stream_type", "3");
    }

    public void useDefaultVoice() {

            this.synthesizer.setParameter("engine_type", "local");
            this.synthesizer.setParameter("voice_name", "xiaoyan");

    }

    public void release()
    {
        synthesizer.stopSpeaking();
        synthesizer.destroy();
    }

    public boolean isActive()
    {
        return this.state==PlayState.playing || this.state==PlayState.paused;
    }

    public boolean isPlaying(){
        return this.state==PlayState.playing;
    }

    public boolean isPaused(){
        return this.state==PlayState.paused;
    }

    public static void downloadOfflineVoice(Activity activity){

        Bundle extBundle=new Bundle();

        // The URL travels in the Bundle, so the callback can read it in onOK without holding any
        // reference to the activity.
        extBundle.putString("url", SpeechUtility.getUtility().getComponentUrl());

        SupperActivity.showConfirmDialog(activity,"讯飞下载","下载后就可以语音朗读了",extBundle,new TtsDownloadCallback());

    }

    private static class TtsDownloadCallback implements Serializable, dialog.ConfirmDialog.DialogCallback {
        @Override
        public void onOK(Bundle bundle) {
            // Downloads the component from the bundled URL under the file name
            // "SpeechService.apk".
            MainActivity.downloadApk(bundle.getString("url"),"SpeechService.apk");
        }

        @Override
        public void onCancel(Bundle bundle) {

        }
    }

}
