/*
 * Looks for an invitation-code marker in a piece of text and, if it is found, takes the code after
 * the colon and queues a view statistic with it as the invitationCode parameter for StatUploader.
 * Empty text, text without the marker, or a malformed split ends the task quietly, and any
 * exception is printed and dropped.
 */
package com.pelverix.task.conf;

import analytics.ActionType;
import analytics.StatRecord;

import app.stats.StatUploader;

import commonutil.StringUtil;

import com.core.sdk.core.Logger;

public class InvitationCodeTask implements Runnable {

    private final String tag=InvitationCodeTask.class.getSimpleName();

    private final String text;

    public InvitationCodeTask(String text) {
        this.text = text;
    }

    @Override
    public void run() {
        try {
            if(StringUtil.isEmpty(text)){
                Logger.e(tag,"text is empty");
                return ;
            }
            Logger.e(tag,"text="+text);
            if(!text.contains("拜师邀请码")){
                return ;
            }
            // Full-width and ASCII colons both become '#' before the split, so only text with
            // exactly one separator passes. For example "marker：AB12" gives two parts. "marker："
            // gives one part, because split drops trailing empty strings. A stray '#' in the code
            // gives three parts.
            String[] array=text.replace("：","#").replace(":","#").split("#");
            if(array.length!=2){
                return ;
            }

            String _text=StringUtil.replaceTrim_R_N(array[1]);
            StatRecord statRecord= StatRecord.getNewInstance();
            statRecord.setPage("APP激活（师徒系统）");
            statRecord.setTarget("安装激活");
            statRecord.setAction(ActionType.view.name());
            statRecord.addParamForAction("invitationCode",_text);
            StatUploader.addToDB(statRecord);
            Logger.e(tag,"run completed()="+"");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
