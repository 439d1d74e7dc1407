package app.data;

import java.io.Serializable;

public class MessageList2 implements Serializable {

    private static final long serialVersionUID = 1L;


    private String msgs;

    public String getMsgs() {
        return msgs;
    }
}
