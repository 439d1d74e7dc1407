package com.pelverix.model;

import app.stats.TimedCode;
import java.io.Serializable;

public class MsgLandModel implements Serializable {

    private static final long serialVersionUID = 1L;

    private TimedCode sf;

    public void setSf(TimedCode sf) {
        this.sf = sf;
    }
}
