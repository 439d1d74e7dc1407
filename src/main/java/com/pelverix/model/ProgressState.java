/*
 * Mutable pair of a UI state code and a progress value, both 0 by default; the one-argument
 * constructor sets only the state.
 */
package com.pelverix.model;

/**
 * 描述:进度状态
 */
public class ProgressState {
    private int stateUI = 0;
    private int progress = 0;
    public ProgressState() {
    }

    public ProgressState(int stateUI) {
        this.stateUI = stateUI;
    }

    public int getStateUI() {
        return stateUI;
    }

    public void setStateUI(int stateUI) {
        this.stateUI = stateUI;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }
}
