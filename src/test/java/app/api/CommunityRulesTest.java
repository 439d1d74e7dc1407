/*
 * Robolectric tests of rules the member server keeps behind UserService and BookApi. Cloud reading
 * progress comes back only for the right password. A note uploaded again with the same raw id
 * replaces its stored copy. A gift is refused while the balance is short and costs its coins once
 * the balance is set.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.exception.KeyedException;
import app.exception.ParseException;

import com.pelverix.model.ReadProgress;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server's rules behind the shelf and the rewards: the password guards the cloud, notes replace their copies, gifts cost coins. */
@RunWith(RobolectricTestRunner.class)
public class CommunityRulesTest extends MemberServer {

    @Test
    public void cloudProgressNeedsTheRightPassword() throws Exception {
        String me = member("13800000001");
        UserService users = new UserService();
        // Progress for book 1001 at chapter 3 is synced first, so the later read has one entry to
        // return.
        users.syncCloudBooks(Arrays.asList(new ReadProgress("1001", 3, 0.5f, 0.2f, "2026-12-14 21:00:00")));
        try {
            users.getProgressBooksByUser(me, "wrong");
            fail();
        } catch (KeyedException e) {
            // A wrong password gets data empty as its detail, the same as having no data.
            assertEquals("data empty", e.getDetail());
        }
        // With secret as the password, the synced chapter 3 comes back.
        assertEquals(3, users.getProgressBooksByUser(me, "secret").get(0).getChapter());
    }

    @Test
    public void aNoteUploadedAgainReplacesItsCopy() throws Exception {
        String me = member("13800000001");
        UserService users = new UserService();
        users.updateNoteProgress(me, "[{\"rawID\":\"n1\",\"bookID\":\"1001\",\"remark\":\"初稿\"}]");
        // The second upload resends n1 with a new remark and adds n2.
        users.updateNoteProgress(me, "[{\"rawID\":\"n1\",\"bookID\":\"1001\",\"remark\":\"改稿\"},{\"rawID\":\"n2\",\"bookID\":\"1001\"}]");
        // Book 1001 counts two notes, not three, because n1 replaced its first copy.
        assertEquals("2", users.getNoteBookIds(me).get(0).getNum());
        // The stored n1 holds the second remark.
        assertEquals("改稿", users.getNoteProgressByBook(me, "1001").get(0).getRemark());
    }

    @Test
    public void aGiftCostsItsCoinsAndShortBalancesAreRefused() throws Exception {
        String me = member("13800000001");
        BookApi books = new BookApi();
        try {
            // The member starts short of coins, so gift g1 is refused with a ParseException
            // carrying the server's balance-too-low message, not a KeyedException.
            books.rewardBook("1001", "g1");
            fail();
        } catch (ParseException e) {
            assertEquals("余额不足", e.getMessage());
        }
        // recharges are never paid here: the coins are put on the server as a paid order would
        backend.data.users.get(me).coin = 60;
        // Gift g2 on a balance of 60 leaves 10 coins, so it costs 50.
        assertEquals("10", books.rewardBook("1001", "g2").get("coin"));
        // The book's award total is g2's 50 coins; the refused g1 adds nothing.
        assertEquals(50, books.getBookAwardInfo("1001", false).getAwardCoinTotal());
        // The first award record is g2's, whose gift name is 咖啡.
        assertEquals("咖啡", books.getBookAwardList("1001", false, 1, 20).getAwardRecords().get(0).getGiftName());
    }
}
