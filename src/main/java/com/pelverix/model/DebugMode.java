package com.pelverix.model;

import java.io.Serializable;

public class DebugMode implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean debugModel;
    private boolean testModel;

    public boolean isDebugModel() {
        return debugModel;
    }

    public boolean isTestModel() {
        return testModel;
    }
}
