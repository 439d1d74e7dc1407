/*
 * Serializable navigation target made of a landing type, up to three string parameters, a source
 * code, extra intent values and a TimedCode. The landing type is stored as a String but read and
 * written as an int, so text that is not a number reads back as -1.
 */
package com.pelverix.model;

import app.stats.TimedCode;
import java.io.Serializable;
import java.util.Map;

/**
 * 跳转
 */
public class JumpTarget implements Serializable {

    private static final long serialVersionUID = 1L;

    private String landType;

    private String param1;

    private String param2;

    /**
     * Set on its own, and nothing here checks it against how many of param1 to param3 are
     * non-null.
     */
    private int paramCount;
    
    private String landType_help;

    private String param3;

    private int from;

    /**
     * Kept as the same map passed to the setter, not a copy.
     */
    private Map<String, String> tempIntentData;
    
    private TimedCode sf;

    /**
     * Parses on every call: a null, empty or non-numeric value such as "abc" gives -1, while "12"
     * gives 12.
     */
    public int getLandType() {
        int n = -1;
        try {
            n = Integer.parseInt(landType);
        } catch (Exception e) {
            // not a number: -1
        }
        return n;
    }

    /**
     * Stores the number as text, so setLandType(5) followed by getLandType() gives 5.
     */
    public void setLandType(int landType) {
        this.landType = String.valueOf(landType);
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public int getParamCount() {
        return paramCount;
    }

    public void setParamCount(int paramCount) {
        this.paramCount = paramCount;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }
    
    public void setLandType_help(String landType_help) {
		this.landType_help = landType_help;
	}
    
    public String getParam3() {
        return param3;
    }

	public int getFrom() {
		return from;
	}

	public void setFrom(int from) {
		this.from = from;
	}

	
	public TimedCode getSf() {
		return sf;
	}

	/**
	 * Returns this so it can be chained.
	 */
	public JumpTarget setSf(TimedCode sf) {
		this.sf = sf;
		return this;
	}

	public Map<String, String> getTempIntentData() {
		return tempIntentData;
	}

	public void setTempIntentData(Map<String, String> tempIntentData) {
		this.tempIntentData = tempIntentData;
	}

}
