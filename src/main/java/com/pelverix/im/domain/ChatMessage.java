/*
 * Turns a Hyphenate EMMessage into the IMessage model that the chat UI reads. The first
 * constructor copies the id, time and direction and looks the sender up in IMHelper's user cache.
 * It then picks a type: a true "isShareBook" attribute is checked first and gives a book card
 * whose details go into extras. Otherwise a text body fills text and an image body fills
 * mediaFilePath. The SDK status is mapped last. The second constructor builds a message without an
 * EMMessage, so only its id, text and type are set.
 */
package com.pelverix.im.domain;

import com.cq.lanniser.imui.commons.models.IMessage;
import com.cq.lanniser.imui.commons.models.IUser;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;
import com.hyphenate.util.DateUtils;
import com.pelverix.im.IMHelper;

import java.util.Date;
import java.util.HashMap;

public class ChatMessage implements IMessage {

    private String msgId;
    private IUser fromUser;
    private String timeString;
    private MessageStatus messageStatus = MessageStatus.CREATED;
    private EMMessage emMessage;
    /**
     * Holds the ordinal of a MessageType constant, so reordering that enum changes the number
     * every message reports.
     */
    private int type;
    private long time;
    private String text;
    private String mediaFilePath;
    private long duration;
    private String progress;
    private HashMap<String,String> extras;

    public ChatMessage(EMMessage emMessage){
        this.emMessage=emMessage;
        this.msgId = emMessage.getMsgId();
        this.fromUser = IMHelper.getInstance().getUserCache().getContact(emMessage.getFrom());
        this.time = emMessage.getMsgTime();
        setTimeFromMillis(emMessage.getMsgTime());
        // Direction picks the send or receive variant of both the type and the status.
        boolean isSend=EMMessage.Direct.SEND== emMessage.direct();
        // Checked before the body type, so a shared-book message becomes a book card whatever its
        // body is; each missing attribute falls back to the default given here.
        if(emMessage.getBooleanAttribute("isShareBook",false)){
            this.type=(isSend?MessageType.SEND_BOOK:MessageType.RECEIVE_BOOK).ordinal();
            HashMap<String, String> tBookInfoMap = new HashMap<>(3);
            tBookInfoMap.put("BookId",emMessage.getStringAttribute("BookId","UnknownBookId"));
            tBookInfoMap.put("BookName",emMessage.getStringAttribute("BookName", "UnknownBookName"));
            tBookInfoMap.put("BookCover",emMessage.getStringAttribute("BookCover",""));
            tBookInfoMap.put("BookAuthor",emMessage.getStringAttribute("BookAuthor","UnknownBookAuthor"));
            this.extras=tBookInfoMap;
        }else if(EMMessage.Type.TXT==emMessage.getType()){
            // A message that is not a book and is neither TXT nor IMAGE leaves type at 0, the
            // first MessageType constant, with text and mediaFilePath null.
            this.type=(isSend?MessageType.SEND_TEXT:MessageType.RECEIVE_TEXT).ordinal();
            this.text= ((EMTextMessageBody)emMessage.getBody()).getMessage();
        }else if(EMMessage.Type.IMAGE==emMessage.getType()){
            this.type=(isSend?MessageType.SEND_IMAGE:MessageType.RECEIVE_IMAGE).ordinal();
            this.mediaFilePath=((EMImageMessageBody)emMessage.getBody()).getRemoteUrl();
        }
        applyEmStatus(emMessage.status(),isSend);
    }

    /**
     * CREATE and any unlisted status give CREATED; FAIL, SUCCESS and INPROGRESS split by
     * direction, so a received SUCCESS becomes RECEIVE_SUCCEED.
     */
    private void applyEmStatus(EMMessage.Status emStatus,boolean isSend){

            switch (emStatus){
                case FAIL:
                    messageStatus=isSend?MessageStatus.SEND_FAILED:MessageStatus.RECEIVE_FAILED;
                    break;
                case CREATE:
                    messageStatus=MessageStatus.CREATED;
                    break;
                case SUCCESS:
                    messageStatus=isSend?MessageStatus.SEND_SUCCEED:MessageStatus.RECEIVE_SUCCEED;
                    break;
                case INPROGRESS:
                    messageStatus=isSend?MessageStatus.SEND_GOING:MessageStatus.RECEIVE_GOING;
                    break;
                default:
                    messageStatus=MessageStatus.CREATED;
            }
    }

    public EMMessage getEmMessage() {
        return emMessage;
    }

    /**
     * Without an EMMessage, getEmMessage returns null, time is 0 and messageStatus keeps its
     * CREATED initializer.
     */
    public ChatMessage(String msgId, String text, int type) {
        this.msgId = msgId;
        this.text = text;
        this.type = type;
    }

    @Override
    public String getMsgId() {
        return msgId;
    }

    public void setFromUser(IUser fromUser) {
        this.fromUser = fromUser;
    }

    @Override
    public IUser getFromUser() {
        // A new placeholder user with id "0" is built on each call while fromUser is null, so two
        // calls give equal but distinct objects.
        return fromUser != null ? fromUser : new IMUser("0");
    }

    @Override
    public int getType() {
        return type;
    }

    public void setTimeString(String timeString) {
        this.timeString = timeString;
    }

    /**
     * Only the display string changes here; setTime must be called separately to keep time in
     * step.
     */
    public void setTimeFromMillis(long millis){
        this.timeString = DateUtils.getTimestampString(new Date(millis));
    }

    @Override
    public String getTimeString() {
        return timeString;
    }


    @Override
    public long getTime(){
        return time;
    }

    public void setTime(long time){
        this.time=time;
    }

    @Override
    public MessageStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(MessageStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public String getMediaFilePath() {
        return mediaFilePath;
    }

    public void setMediaFilePath(String mediaFilePath) {
        this.mediaFilePath = mediaFilePath;
    }

    @Override
    public String getProgress() {
        return progress;
    }

    @Override
    public HashMap<String, String> getExtras() {
        // Filled only for shared-book messages, with keys BookId, BookName, BookCover and
        // BookAuthor; null for all other types.
        return extras;
    }
}
