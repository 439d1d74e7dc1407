/*
 * Serializable wrapper of one list of MessageItem, which the getter returns as held, or null when
 * never assigned.
 */
package app.data;

import com.pelverix.model.MessageItem;

import java.util.List;

import java.io.Serializable;

public class MessageList2 implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<MessageItem> msgs;

    public List<MessageItem> getMsgs() {
        return msgs;
    }
}
