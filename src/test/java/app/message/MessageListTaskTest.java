package app.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.api.MemberServer;

import com.pelverix.im.FriendApi;
import com.pelverix.model.MessageItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The message centre: the server's notices and the user's own messages merged newest first, and messages marked handled. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTaskTest extends MemberServer {

    private List<String> load() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (Object m : (List<?>) new MessageListTask(ctx, false).call()) {
            titles.add(((MessageItem) m).getTitle());
        }
        return titles;
    }

    @Test
    public void bothListsAreMergedNewestFirst() throws Exception {
        String reader = member("13800000001");
        member("13800000002");
        assertTrue(new FriendApi().sendSysMessage(reader, "你好"));
        member("13800000001");
        // the notices of the data set are dated 2026-12-01 and 2026-12-10, the message now
        assertEquals(Arrays.asList("用户0002", "签到有礼", "欢迎使用"), load());
    }

    @Test
    public void oneFailingListLeavesTheOther() throws Exception {
        // logged out, the device has no messages of its own: the server refuses that list
        assertEquals(Arrays.asList("签到有礼", "欢迎使用"), load());
    }

    @Test
    public void handledMarksAreKeptPerMessage() {
        assertFalse(HandledMessageStore.isHandled("m3"));
        MessageListTask.markHandled("m1:::m2", "readed");
        MessageListTask.markHandled("m3", "delete");
        assertTrue(MessageListTask.isRead("m2") && MessageListTask.isDeleted("m3"));
        assertFalse(MessageListTask.isRead("m3") || MessageListTask.isHandled("m1:::m2"));
        assertTrue(HandledMessageStore.isHandled("m1") && HandledMessageStore.isHandled("m3"));
    }
}
