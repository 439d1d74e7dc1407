/*
 * Robolectric tests of BookClubService against the member server from MemberServer. One test posts
 * two comments, likes the first as a second member, and checks that a repeat like is refused. It
 * then checks that the liked comment tops the hot page while the later one tops the new page. The
 * other checks that a failed like is keyed by its endpoint with the server's status and message,
 * after one request.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.exception.KeyedException;

import com.pelverix.model.BookClubComment;
import com.pelverix.model.BookClubCommentPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The book club on the server: a like counts once per user and orders the hot square; a failure is keyed by its endpoint. */
@RunWith(RobolectricTestRunner.class)
public class BookClubServiceTest extends MemberServer {

    @Test
    public void aLikeCountsOncePerUserAndOrdersTheHotSquare() throws Exception {
        // The comments below are posted after this member call; the returned value of a later call
        // serves as the liking user's id.
        member("13800000001");
        BookClubService club = new BookClubService();
        // postComment returns the new comment's id, which the likes below target.
        String first = club.postComment("1001", null, "第一条", 8);
        club.postComment("1002", null, "第二条", 6);
        String liker = member("13800000002");
        // The first like by this user succeeds.
        assertTrue(club.praiseComment(liker, first));
        try {
            // A second like by the same user must fail with status 400 and the already-liked
            // message.
            club.praiseComment(liker, first);
            fail();
        } catch (KeyedException e) {
            assertEquals("400:已经赞过了", e.getDetail());
        }
        BookClubCommentPage hot = club.getHotCommentPage(1);
        BookClubComment top = hot.getComments().get(0);
        assertEquals("第一条", top.getContent());
        // With one like against none, the earlier comment ranks first on the hot page, rank 1.
        assertEquals(1, top.getRank());
        // The new page puts the later post first.
        assertEquals("第二条", club.getNewCommentPage(1).getComments().get(0).getContent());
    }

    @Test
    public void badStatusIsKeyedByTheEndpoint() throws Exception {
        String me = member("13800000001");
        try {
            // Comment 404 is not on the server; the failure arrives as status 400 with the
            // post-not-found message.
            new BookClubService().praiseComment(me, "404");
            fail();
        } catch (KeyedException e) {
            assertEquals("praise_book_club_comment", e.getKey());
            assertEquals("400:帖子不存在", e.getDetail());
        }
        // Counted under the /w/ path the server saw, while the key is the bare endpoint name.
        assertEquals(1, backend.data.count("/w/praise_book_club_comment"));
    }
}
