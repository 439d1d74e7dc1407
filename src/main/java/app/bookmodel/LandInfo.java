/*
 * Holds a landing target (type, parameter count and up to two parameters) and turns it into a
 * JumpTarget.
 */
package app.bookmodel;

import com.pelverix.model.JumpTarget;

import java.io.Serializable;

public class LandInfo implements Serializable {

    private static final long serialVersionUID = 1L;
    private int landType;
    private int paramCount;             //参数个数
    private String landType_help;
    private String param1;
    private String param2;

    public int getLandType() {
        return landType;
    }

    public int getParamCount() {
        return paramCount;
    }

    public String getParam1() {
        return param1;
    }

    public String getLandType_help() {
        return landType_help;
    }

    /**
     * Builds a new JumpTarget on each call and copies every field except landType_help.
     */
    public JumpTarget toMsgLandModel(){
        JumpTarget msgLandModel = new JumpTarget();
        msgLandModel.setParam1(param1);
        msgLandModel.setParam2(param2);
        msgLandModel.setParamCount(paramCount);
        msgLandModel.setLandType(landType);
        return msgLandModel;
    }

}
