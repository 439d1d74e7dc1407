/*
 * Buys a list of book chapters for the signed-in account and stores their text for offline
 * reading. run passes the account to buyChapters, which adds up the chapter coin prices, or prices
 * the whole book when it must be bought in full, and then checks the network, the batch rule and
 * the user's balance. When the price is above zero it calls purchaseChapters; when it is zero it
 * fetches only the first chapter's content. Each returned block with valid text is written to the
 * book's offline path. payNum and vipFree are filled in during the run and read back afterwards.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import app.api.ApiClient;
import app.api.BookApi;
import app.exception.DownloadException;
import app.exception.ParseException;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.activity.R2aActivity;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.CoinPurchase;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;

import commonutil.FileUtil2;
import commonutil.NetworkUtil;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 购买多个章节
 * 
 * @FileName: com.pelverix.task.BuyChapterTask.java
 * @Package com.pelverix.task
 */
public class BuyChapterTask extends AccountAuthenticatedTask
{

    /**
     * Serves both the paid purchase and the single-chapter fetch used when the price is zero.
     */
    @Inject
    BookApi             bookApi;

    /**
     * Taken from isNeedBuyAll at construction. It is sent to purchaseChapters and also selects the
     * whole-book event label.
     */
    private final boolean   buyAll;

    private final Book      book;
    String                  bookId           = null;
    private final String    bookFormat;
    final boolean           vip;
    final boolean           hasDiscount;
    final int               discountGoldNum;

    List<BookChapter>       chapters;

    /**
     * Declared volatile, so a value set by setChapterNum on another thread is seen by
     * getChapterNum; buyChapters itself does not read it.
     */
    private volatile int    chapterNum       = 0;

    /**
     * Stays false until buyChapters runs. It becomes true only for a VIP book when stored VIP info
     * exists and has free time above zero.
     */
    private boolean         vipFree          = false;

    /**
     * Zero until the run. It is first set from calcBatchPayInfo; in the zero-price path it is
     * replaced by the content block's self-used coin.
     */
    int                     payNum           = 0;

    private int             startIndex       = 0;

    /**
     * Null by default, which skips the start-chapter lookup after saving.
     */
    private String          startChapterId   = null;

    @Override
    public Object run(Account arg0) throws Exception
    {
        return this.buyChapters(arg0);
    }

    public BuyChapterTask(Context context, Book book, List<BookChapter> chapters, int chapterNum)
    {
        super(context);
        this.book = book;
        this.bookId = book.getBookID();
        this.bookFormat = book.getBookFormat();
        this.vip = book.isVip();
        this.hasDiscount = book.hasDiscount();
        // Held at zero when the book has no discount, so getDiscountGoldNum is read only for
        // discounted books.
        this.discountGoldNum = hasDiscount ? book.getDiscountGoldNum() : 0;
        this.chapters = chapters;
        this.chapterNum = chapterNum;
        buyAll = book.isNeedBuyAll();
    }

    public boolean isVipFree()
    {
        return vipFree;
    }

    public Boolean buyChapters(Account account) throws Exception
    {
        // An empty or null list returns null instead of false, before any network check or
        // request.
        if (null == chapters || chapters.size() == 0) return null;
        boolean result = false;
        Context context = getContext();
        if (!NetworkUtil.isAvailable(context)) throw new DownloadException();
        List<String> chapterIds = new ArrayList<String>();
        int goldNum = 0;
        // Example: three chapters priced 10, 10 and 15 give goldNum 35, and the IDs are kept in
        // list order.
        for (BookChapter chapter : chapters)
        {
            chapterIds.add(chapter.getId());
            goldNum += chapter.getCoin();
        }

        if (book.isNeedBuyAll())
        {
            // The whole-book price replaces the chapter sum. A score of 1.5 gives 150, and the
            // cast truncates, so 0.999 gives 99.
            goldNum = (int) (book.getBookScore() * 100);
        }

        // The account name is used only when no user info is stored.
        String userId = account.name;
        UserInfo ui = AppPreferences.getUserInfo();
        if (ui != null) userId = ui.getUserID();
        String channelId = ApiClient.getChannelId(context);
        payNum = R2aActivity.calcBatchPayInfo(chapters, goldNum, book).getPayNum();
        VipInfo vi = AppPreferences.getVipInfo();
        vipFree = (vip && vi != null && vi.getVipFreeTime() > 0);
        if (book.notBatchBuy() && chapterIds.size() > 1)
        {
            throw new Exception("优惠类型：" + book.getBookTag() + "不支持批量下载或购买");
        }
        if (payNum > 0)
        {
            // The balance is gold plus coupon, and a missing user counts as zero, so any positive
            // payNum then fails. Example: gold 50 plus coupon 20 is 70, which is below 80 and
            // throws.
            if ((ui != null ? (int) ui.getAndroidGoldNum() + ui.getCoupon() : 0) < payNum) throw new ParseException("余额不足");
        }
        List<ContentBlock> ccs = null;
        if (goldNum > 0)
        {
            // Gives the same value as the field set above; the local copy is what goes to
            // purchaseChapters.
            boolean vipFree = (vip && vi != null && vi.getVipFreeTime() > 0);
            // Runs on the same book object just before it is passed to purchaseChapters.
            com.pelverix.task.online.BuyChapterTask.setBookSourceFromActivity(book, context);
            CoinPurchase cp = bookApi.purchaseChapters(book, userId, chapterIds, channelId, vipFree, buyAll);
            // A null purchase result throws before any event is reported or chapter is saved.
            if (cp == null) throw new Exception("购买失败！点击重试");
            ccs = cp.getContentlist();
            if (chapterIds.size() > 0)
            {
                String event = "";
                int size = chapterIds.size();
                // Examples: 10 chapters give the "后10章" label, 37 give min 0 and the range 0-100,
                // and 250 give 200-300.
                if (buyAll) event = "全本购买";
                else if (size == 10 || size == 40 || size == 100) event = "后" + size + "章";
                else
                {
                    int min = size / 100 * 100;
                    event = "自定义(" + min + "-" + (min + 100) + ")";
                }
                DroidUtil.reportEventWithKeyValue("Purchase_Succeed", event + DroidUtil.getBookTypeSuffix(book));

                // Records the IDs as bought for this book only after a non-null purchase result.
                DownloadOnlineFreeBookTask.addAndSaveBuyedList(chapterIds, bookId);
            }
        }
        else
        {
            // Only the first chapter is fetched, even when several IDs were given. A null block
            // leaves ccs null, so the result stays false.
            ContentBlock contentBlock = bookApi.getChapterContent(bookId, userId, chapterIds.get(0), channelId, bookFormat);
            if (contentBlock != null)
            {
                payNum = (int) contentBlock.getSelfUsedCoin();
                ccs = new ArrayList<ContentBlock>();
                ccs.add(contentBlock);
            }
        }
        if (ccs != null && ccs.size() > 0)
        {
            for (ContentBlock cb : ccs)
            {
                // Null blocks and blocks with empty content are skipped, not treated as failures.
                if (cb == null) continue;
                if (!StringUtil.isNotEmpty(cb.getContent())) continue;
                // Each write is caught separately, so one failed save does not stop the remaining
                // chapters.
                try
                {
                    String path = PathUtil.getOnlineDatPath(bookId, cb.getID());
                    if (DownloadOnlineFreeBookTask.isValidContent(cb.getContent())) FileUtil2.saveFileForText(path, cb.getContent());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            // The match ignores case; if no chapter matches, startIndex keeps its earlier value.
            if (StringUtil.isNotEmpty(startChapterId))
            {
                List<BookChapter> chapters2 = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookId);
                if (chapters2 != null && chapters2.size() > 0)
                {
                    for (int i = 0; i < chapters2.size(); i++)
                    {
                        BookChapter bc = chapters2.get(i);
                        if (startChapterId.equalsIgnoreCase(bc.getId()))
                        {
                            startIndex = i;
                            break;
                        }
                    }
                }
            }
            // True once any block came back, even if validation or file writes skipped some of
            // them.
            result = true;
        }
        return result;
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    {
        return LoginCheckLevel.NORMAL;
    }

    /**
     * @return the chapters
     */
    public List<BookChapter> getChapters()
    {
        return chapters;
    }

    /**
     * @return the chapterNum
     */
    public int getChapterNum()
    {
        return chapterNum;
    }

    /**
     * @return the payNum
     */
    public int getPayNum2()
    {
        // Read this only after the task has run; before that it returns zero.
        return payNum;
    }

    public String getBookId()
    {
        return bookId;
    }

    public Book getBook()
    {
        return this.book;
    }

    public void setStartChapterId(String startChapterId)
    {
        this.startChapterId = startChapterId;
    }

    /**
     * @param chapterNum
     *            the chapterNum to set
     */
    public void setChapterNum(int chapterNum)
    {
        this.chapterNum = chapterNum;
    }

}
