/*
 * Extends the page builder for books read online. It loads the chapter list from a cached JSON
 * file or the book API, decides which chapters around the current one to preload, fetches each
 * chapter's text, and splits that text into paragraph showables with an optional advert entry at
 * the end. initSpacing must run first, because it fills the shared chapters list that every
 * per-index method reads. Fetching and page building both take their advert decision from the
 * status code computed by checkAdvertCondition, where a value above zero or equal to -1024 means
 * an advert is shown. The reading progress shared with the base class is adjusted when the current
 * chapter's showables are built.
 */
package app.reader;

import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.gson.reflect.TypeToken;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.R2aActivity;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.ChatMessage;
import com.pelverix.model.ContentBlock;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.task.AdvFlagTask;
import com.pelverix.task.BookLoadTask2;
import com.pelverix.task.online.BuyChapterTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.DroidUtil;
import com.yq.adt.ADRunnable;
import com.yq.adt.NativeAdResponse;

import app.api.BookApi;
import app.exception.DownloadException;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OnlineReadHelper extends PageBuilder {

	private static final String TAG = OnlineReadHelper.class.getSimpleName();

	public OnlineReadHelper(Context context, ReaderStyle readerStyle,
							ReadRecord readRecord, Book book) {
		super(context, readerStyle, readRecord, book);
	}

	/**
	 * Must run before any page is built: it replaces and caches the chapter list, then loads the
	 * current chapter and whichever neighbours the pricing rules in syncOffsets allow.
	 */
	public void initSpacing() throws Exception {
		resetPageOffsets();
        // 加载该章节相邻章节
        syncOffsets();
	}

    /**
     * 加载当前章相邻的章节
     *
     * @throws Exception
     */
    private void syncOffsets() throws Exception {
        // Nothing can be loaded without a chapter list or a saved reading position.
        if (this.chapters == null || this.chapters.size() == 0) {
            return;
        }
        if (this.progress == null) {
            return;
        }
        this.progress.logRecord("TAG_CHAPTER_UPDATE");
        int curChapterIndex = this.progress.getChapterIndex();
        Logger.e("TAG_CHAPTER_UPDATE", "OnLineReadHelper-->cutAllShwoableList(),curChapterIndex=" + curChapterIndex);
        // Clamps the saved index into the list range, so with 10 chapters a saved index of 12
        // becomes 9 and -1 becomes 0.
        if (curChapterIndex < 0) {
            curChapterIndex = 0;
        } else if (curChapterIndex >= this.chapters.size()) {
            curChapterIndex = this.chapters.size() - 1;
        }
        //当前章的原始数据
        loadChapter(true, curChapterIndex, "c1");
        //如果是打折享优惠
        Book book1 = getBook();
        // Discounted books stop after the current chapter and preload no neighbours; getBook must
        // return non-null here because hasDiscount is called on it directly.
        if (book1.hasDiscount()) {
            //1、什么都不需要做。
            return;
        }

        int preChapterIndex = curChapterIndex - 1;
        int nextChapterIndex = curChapterIndex + 1;

        // Both neighbours are bounds-checked, so on chapter 0 hasPre is false and on the last
        // chapter hasNext is false.
        boolean hasPre = preChapterIndex >= 0 && preChapterIndex < this.chapters.size();
        boolean hasNext = nextChapterIndex >= 0 && nextChapterIndex < this.chapters.size();
        Logger.e("TAG_CHAPTER_UPDATE", "OnLineReadHelper-->cutAllShwoableList(),curChapterIndex=" + curChapterIndex + ",curTitle=" + getChapterTitle(curChapterIndex) + ",hasNext=" + hasNext);
        //判断是否要循环出前一页和后一页的数据
        Book book = getBook();
        // A book-level or global free period preloads both neighbours without checking price or
        // download status.
        if (book != null && (book.hasFree() || UserInfo2.hasGlobalFree())) {
            //2、限免或全局限免
            if (hasPre) {
                loadChapter(true, preChapterIndex, "c2");
            }
            if (hasNext) {
                loadChapter(true, nextChapterIndex, "c3");
            }
            return;
        }

        VipMembership vipInfo = AppPreferences.getVipInfo();
        // A VIP book read while the stored VIP free time is positive is preloaded the same way.
        if (book1 != null && book1.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            //3、VIP会员限免
            if (hasPre) {
                loadChapter(true, preChapterIndex, "c4");
            }
            if (hasNext) {
                loadChapter(true, nextChapterIndex, "c5");
            }
            return;
        }
        //4、需要下载章节，才可以缓存几页
        if (hasPre) {
            com.pelverix.core.BookChapter pci = this.chapters.get(preChapterIndex);
            BookChapter preBookChapter = pci.getBook();
            // Otherwise a neighbour is preloaded only if its price passes the auto-download check
            // or its advert status is positive. A failure is printed and ignored, so a bad
            // neighbour does not abort the load of the current chapter.
            if (preBookChapter != null && (getDownloadStatus(preChapterIndex) == DownloadOnlineFreeBookTask.STATUS_OK || getChapterAdvCount(this.book, pci) > 0)) {
                try {
                    loadChapter(true, preChapterIndex, "c6");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        if (hasNext) {
            com.pelverix.core.BookChapter nci = this.chapters.get(nextChapterIndex);
            BookChapter nextBookChapter = nci.getBook();
            if (nextBookChapter != null && (getDownloadStatus(nextChapterIndex) == DownloadOnlineFreeBookTask.STATUS_OK || getChapterAdvCount(this.book, nci) > 0)) {
                try {
                    loadChapter(true, nextChapterIndex, "c7");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

	/**
	 * Replaces the shared chapter list and hands it to the reading activity's cache, keyed by book
	 * id. Exceptions from loadChapterList reach the caller.
	 */
	public void resetPageOffsets() throws Exception {
		this.chapters = loadChapterList(this.book.getBookID());
        BookReadingActivityNew.cacheChapters(this.book.getBookID(),this.chapters);
        Logger.e("TAG_CHAPTER_UPDATE", "OnLineReadHelper-->loadChapterInfoList(),mChapterInfoList.size()="
                + (this.chapters == null ? 0 : this.chapters.size()));
	}

	/**
	 * Returns the text for one chapter index. It returns null when the chapter has no data or is
	 * type 1. A DownloadException's non-empty message is returned in place of the text. Two
	 * full-width spaces are returned when the fetched content is empty.
	 */
	@Override
	public String readChapter(int chapterIndex) throws Exception {
		com.pelverix.core.BookChapter bci = this.chapters
				.get(chapterIndex);
		BookChapter bc = bci.getBook();
		String chapterContent = null;
		if (bc == null) {
			return null;
		}
		if (bc.getType() == 1) {
			return null;
		}
		ContentBlock chapterString = null;
		try {
			BuyChapterTask.setBookSourceFromActivity(this.book,
					getContext());
			int need_show_adv = checkAdvertCondition(this.book,
					bc);
			boolean m = PathUtil.isChapterCached(this.book
					.getBookID());

			// m3 is true when the status asks for an advert and PathUtil reports the book as
			// cached; for example, status 1024 with a cached book gives true, and status -6 gives
			// false.
			boolean m3 = (need_show_adv == -1024 || need_show_adv > 0) && m;
			boolean hasTips = StringUtil.isNotEmpty(AdvFlagTask.getExpireInfo().getTips());

			// The chapter requests an advert only when hasAdvertGdt is true and either m3 holds or
			// the advert flag task's expiry tips are non-empty.
			if (!AppPreferences.hasAdvertGdt())
				bc.setUseAdvertRequest(false);
			else
				bc.setUseAdvertRequest(m3 || hasTips);

			chapterString = DownloadOnlineFreeBookTask.getAndSaveChapterContentStr(bc, this.book, chapterIndex,
					getContext());
		} catch (Exception e) {
			// A DownloadException that carries a message becomes the returned chapter text, so the
			// message is paginated like content. Any other failure, or an empty message, is
			// rethrown.
			if (e instanceof DownloadException) {
				if (StringUtil.isNotEmpty(e.getMessage())) {
					return e.getMessage();
				}
			}
			throw e;
		}

		if (chapterString != null) {
			chapterContent = chapterString.getContent();
			// A positive self-used coin count means the fetch spent coins on this chapter, and
			// that is reported as a purchase event.
			if (chapterString.getSelfUsedCoin() > 0) {
				DroidUtil.reportEventWithKeyValue("Purchase_Succeed",
						"自动购买" + DroidUtil.getBookTypeSuffix(this.book));
			}
		}

		// Full-width spaces survive String.trim, so buildShowables still sees one non-blank
		// paragraph.
		if (chapterContent == null || chapterContent.length() <= 0) {
			chapterContent = "　　";
		}

		return chapterContent;
	}

	/**
	 * Builds a title paragraph, one paragraph per ##p# segment (with pieces of at most 2000
	 * characters), and an optional advert message. When the reader's uploaded progress points at
	 * this chapter, it also moves the saved position.
	 */
	@Override
	public ArrayList<Showable> buildShowables(String chapterContent, int index) throws Exception {
		boolean isErrorOfNet = false;

		if (chapterContent == null || chapterContent.trim().length() == 0) {
			chapterContent = "　　";
		}

		// This exact text marks a network error, and every paragraph is then added with type 2
		// instead of 0.
		if ("网络不好,请检查网络设置\n重新获取".equals(chapterContent)) {
			isErrorOfNet = true;
		}

		ArrayList<Showable> chapterContentShowables = new ArrayList<Showable>();
		// The title goes first as a type 3 paragraph, so it counts toward the size checks below.
		this.addParagraph(chapterContentShowables, book.getBookTitle(), 3);
		// Paragraph and line-break tags and raw line breaks all become ##p# before the split.
		chapterContent = setInsertAdv2(chapterContent);

		String[] chapterParas = chapterContent.split("##p#");
		int chapterParaCount = chapterParas.length;

		int pgraphType = 0;

		if (isErrorOfNet) {
			pgraphType = 2;
		}

		for (int j = 0; j < chapterParaCount; j++) {
			String pgraph = chapterParas[j];

			// Blank segments, such as the empty one between two adjacent markers, are skipped.
			if (pgraph == null || pgraph.trim().length() == 0)
				continue;

			// 过长的段落按2000字切分
			if (pgraph.length() > 2000) {
				// A 4500-character paragraph yields the ranges 0–2000, 2000–4000 and 4000–4500.
				int max_offset = 0;
				while (true) {
					if (max_offset >= pgraph.length())
						break;

					int ne = max_offset + 2000;
					if (ne > pgraph.length()) {
						ne = pgraph.length();
					}

					if (max_offset == ne)
						break;

					String subPara = pgraph.substring(max_offset, ne);
					addParagraph(chapterContentShowables, subPara, pgraphType);

					max_offset = ne;
				}
			} else {
				addParagraph(chapterContentShowables, pgraph, pgraphType);
			}
		}

		// An advert entry is considered only when containsMsgShowable finds none. It is added only
		// when the status asks for an advert, this is not the last chapter, and the list holds at
		// least the title plus one paragraph.
		if (!containsMsgShowable(chapterContentShowables)) {
			int unShowAdvReason = checkAdvertCondition(this.book, getChapter(index).getBook());

			boolean _advert_flag = unShowAdvReason == -1024 || unShowAdvReason > 0;

			boolean isLastChapter = index >= getChapterCount() - 1;

			if (!isLastChapter && _advert_flag && chapterContentShowables.size() >= 2) {
				ADRunnable ar = MainActivity.getAdByWifi();
				String title = getChapterTitle(index);
				if (ar != null) {
					// A video advert is requested first. useNetAdv is set only when the video came
					// from the C2C video source. A failed request from that source falls back to
					// an image advert from the C2C normal source.
					NativeAdResponse nar = ar.getAdvertEntity("ONLINE_VIDEO_" + title, null);
					boolean useNetAdv = false;
					if(nar!=null){
						if(ar==MainActivity.getC2CVideoAd()){
							useNetAdv=true;
						}
					}else{
						if(ar==MainActivity.getC2CVideoAd()){
							Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "createShowableList(R),视频获取失败，偿试获取大图");
							nar = MainActivity.getC2CNormalAd().getAdvertEntity("ONLINE_IMG_" + title, null);
						}
					}
					if (nar != null) {
						// The advert response is stored as JSON in a ChatMessage from 1.
						// Placeholders with the text EMPTY use from -1 when no advert was returned
						// and from -2 when there is no advert source.
						String chatJson = JsonUtil.getGson().toJson(nar);
						chapterContentShowables.add(new ChatMessage(chatJson, useNetAdv).setFrom(1));
						Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "createShowableList(A),添加成功,chapter_title=" + title);
					} else {
						chapterContentShowables.add(new ChatMessage("EMPTY", false).setFrom(-1));
						Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "createShowableList(B),添加失败,nar is null" +
								",chapter_title=" + title);
					}
				} else {
					String chatJson = "EMPTY";
					boolean useNetAdv = false;
					chapterContentShowables.add(new ChatMessage(chatJson, useNetAdv).setFrom(-2));
					Logger.e("FLAG_CHAPTER_MIDDLE_TAG", "createShowableList(C),添加失败,ar is null" +
							",chapter_title=" + title);
				}
			}
		}

		//判断是否是上次看到当前章的最后一行，就设置为行数减两行
		if (this.progress != null) {
			// With uploaded progress for this chapter, the position moves to two showables before
			// the end, at most 100 characters before that showable's end. For example, 12
			// showables and a 250-character entry give showable 10 at offset 150. The flag is
			// cleared even when the list is too short to move, so this happens once.
			if (this.progress.getChapterIndex() == index) {
				if (progress.isUploaded()) {
					//所以设置为减两行
					int loadedCount = chapterContentShowables.size();
					int restLoadedCount = loadedCount - 2;
					if (restLoadedCount > 0) {
						progress.setShowableIndex(restLoadedCount);
						Showable chatMessage = chapterContentShowables.get(restLoadedCount);
						int len = 0;
						if (chatMessage != null) {
							String cc = chatMessage.getContent();
							if (cc != null) {
								len = cc.length();
							}
						}
						int indexnum = 0;
						if (len > 100) {
							indexnum = len - 100;
						}
						progress.setIndexOfShowable(indexnum);
					}
					progress.setUploaded(false);
				}
			}
		}

		return chapterContentShowables;
	}

	/** 判断是否在第一页的最上方 */
	@Override
	public boolean isAtStart() {

		// Beyond the base check, this also reports the start when the view is at the first
		// character of the first showable and no earlier chapter has type 2. The scan runs
		// backward from the previous chapter and skips chapters without data. On chapter 0, or on
		// any exception, it answers false.
		boolean a = super.isAtStart();
		if(a){
			return true;
		}
		try {
			if (this.getStartShowable() == 0 && this.getStartIndex() == 0) {
				int prevCi = this.progress.getChapterIndex() - 1;
				int chapter_count = getChapterCount();
				if (prevCi >= 0 && prevCi < chapter_count) {
					boolean result = true;
					for (int i = prevCi; i >= 0; i--) {
						com.pelverix.core.BookChapter ci = this.chapters.get(i);
						BookChapter _bc = ci.getBook();
						if (_bc == null) {
							continue;
						}
						int type = _bc.getType();
						if (type == 2) {
							result = false;
							break;
						}
					}
					return result;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}


	/**
	 * Uses the cached JSON file when it exists and is longer than 10 bytes, and deletes the file
	 * if parsing fails. Otherwise it checks the network, asks the book API, stamps each chapter
	 * with the book id, and writes the list back. A failed cache write is only printed, while an
	 * empty or null API result throws.
	 */
	private static List<com.pelverix.core.BookChapter> loadChapterList(String bookId) throws Exception {
		String metafile = PathUtil.getChapterInfoListPath(bookId);
		File file = new File(metafile);
		List<BookChapter> bookChapterList = null;
		if (file.exists() && file.length() > 10) {
			try {
				Type btype = new TypeToken<List<BookChapter>>() {
				}.getType();
				String chapterJson = FileUtil2.getFileForText(file.getAbsolutePath());
				bookChapterList = JsonUtil.getGson().fromJson(chapterJson, btype);
			} catch (Exception e) {
				FileUtil2.deleteFile(file);
			}
		}
		if (bookChapterList != null && bookChapterList.size() > 0) {
			return wrapChapters(bookChapterList,bookId);
		}

		DownloadOnlineFreeBookTask.checkNetworkAvailable();
		BookApi bookApi = new BookApi();
		try {
			bookChapterList = bookApi.getChapterInfos(bookId);
		} catch (Exception e) {
			// The retry is not caught, so two consecutive API failures propagate to the caller.
			bookChapterList = bookApi.getChapterInfos(bookId);
		}
		if (bookChapterList == null || bookChapterList.size() == 0) {
			throw new Exception("获取章节列表失败！");
		} else {
			FileUtil2.mkDir(PathUtil.getBookOnlinePath(bookId));
			for (BookChapter bc : bookChapterList) {
				if (bc != null) {
					bc.setBookId(bookId);
				}
			}
			try {
				String bookChapterJson = JsonUtil.getGson().toJson(bookChapterList);
				FileUtil2.saveFileForText(metafile, bookChapterJson);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return wrapChapters(bookChapterList,bookId);
	}
	/**
	 * If any of the first 10 chapters is type 1, every type 1 chapter in the list is dropped;
	 * otherwise all are wrapped. For example, types 0,1,2,1 keep only the 0 and 2 entries, while a
	 * type 1 seen only at position 11 keeps everything.
	 */
	private static List<com.pelverix.core.BookChapter> wrapChapters(List<BookChapter> bookChapterList,String bookId)  {
		List<com.pelverix.core.BookChapter> chapterInfoList = new ArrayList<>();
		if (bookChapterList != null && bookChapterList.size() > 0) {
			// 前10章中出现类型为1的章节时，跳过所有类型为1的章节
			int language = -1;
			for (int i = 0, size = bookChapterList.size(); i < size && i < 10; i++) {
				BookChapter bc = bookChapterList.get(i);
				if (bc.getType() == 1) {
					language = bc.getType();
					break;
				}
			}
			if (language == 1) {
				for (int i = 0, size = bookChapterList.size(); i < size; i++) {
					BookChapter bc = bookChapterList.get(i);
					if (bc.getType() == 1) {
						continue;
					}
					com.pelverix.core.BookChapter chapterInfo = new com.pelverix.core.BookChapter(bookId, bc);
					chapterInfoList.add(chapterInfo);
				}
			} else {
				for (int i = 0, size = bookChapterList.size(); i < size; i++) {
					com.pelverix.core.BookChapter chapterInfo = new com.pelverix.core.BookChapter(bookId, bookChapterList.get(i));
					chapterInfoList.add(chapterInfo);
				}
			}
			return chapterInfoList;
		}
		return chapterInfoList;
	}

	/**
	 * Tags p and br in any case, with optional spaces and slashes, and each CR or LF become ##p#,
	 * and the result is trimmed. For example, a<br/>b followed by CR LF and c becomes
	 * a##p#b##p###p#c.
	 */
	public static String setInsertAdv2(String mCharpterString) {
		mCharpterString = mCharpterString.replaceAll("<(\\s)*[/]*(?i)p[/]*(\\s)*>",
				"##p#").replaceAll(
				"<(\\s)*[/]*(?i)br[/]*(\\s)*>",
				"##p#").replaceAll("[\r\n]",
				"##p#").trim();

		return mCharpterString;
	}

	/**
	 * Picks a price by checking, in order, VIP free time, book free, global free, discount, and
	 * then the computed pay number. Only a positive price goes to the auto-download check, so free
	 * cases and a zero discount answer STATUS_OK.
	 */
	@Override
	public int getDownloadStatus(int index) {
		com.pelverix.core.BookChapter ci = this.chapters.get(index);
		BookChapter bc = ci.getBook();
		String tmpLogCoinInfo;

		int price = 0;
		VipMembership vipInfo = AppPreferences.getVipInfo();
		if (getBook().isVip() && (vipInfo != null && vipInfo.getVipFreeTime() > 0)) { // VIP会员限免
			tmpLogCoinInfo = "VIP";
		} else if (getBook().hasFree()) {
			tmpLogCoinInfo = "限免";
		} else if (UserInfo2.hasGlobalFree()) {
			tmpLogCoinInfo = UserInfo2.getTextOnGlobalFree();
		} else if (getBook().hasDiscount()) {
			price = getBook().getDiscountGoldNum();
			tmpLogCoinInfo = getBook().getDiscountGoldNum() + "分一章";
		} else {
			price = R2aActivity.calcChapterPayInfo(bc, bc.getCoin(), this.book).getPayNum();
			tmpLogCoinInfo = price + "金币";
		}
		Logger.d(TAG, "getAndSaveChapterContentStr(),tmpLogCoinInfo=" + tmpLogCoinInfo);
		if (price > 0) {
			int status = DownloadOnlineFreeBookTask.canAutoDownload(bc, this.getBook(), price);
			Logger.d(TAG, "getAndSaveChapterContentStr(),state=" + status);
			return status;
		}
		return DownloadOnlineFreeBookTask.STATUS_OK;
	}

	/**
	 * Answers 0 for a null book or chapter and -10 if the check throws. Callers testing for a
	 * positive value treat both as no advert.
	 */
	@Override
	public int getChapterAdvCount(Book myBook, com.pelverix.core.BookChapter oci) {

		if (myBook == null || oci == null) {
			Logger.e(TAG, "needShowAdvert(),myBook == null || oci == null");
			return 0;
		}

		int need_show_adv = -10;
		try {
			need_show_adv = checkAdvertCondition(myBook, oci.getBook());
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.e(TAG, "needShowAdvert(),need_show_adv=" + need_show_adv);

		return need_show_adv;
	}

	/**
	 * 计算当前章的广告状态，大于0或等于-1024时显示广告，其余不显示。
	 *
	 * @param myBook 图书
	 * @param bci    图书章节
	 * @return 广告状态
	 */
	private static int checkAdvertCondition(Book myBook, BookChapter bci) {
		// -7、无广告（全局限免）
		if (UserInfo2.hasGlobalFree()) {
			return -7;
		}
		// -1、无广告（一律无广告配置）
		if (!AppPreferences.isNeedShowAdv2()) {
			return -1;
		}

		// -2、无广告（广点通无广告配置）
		if (AppPreferences.hasAdvertGdt() == false) {
			return -2;
		}

		// -3、无广告（myBook为null）
		if (myBook == null) {
			return -3;
		}

		// -8、无广告（本书有广告标志）
		if (BookLoadTask2.hasAdvFlag(myBook.getBookID())) {
			return -8;
		}

		// The first matching rule wins, so global free and the advert settings outrank the VIP,
		// score, price and purchase checks.
		boolean isVipAvailable = false;
		VipMembership vipInfo = AppPreferences.getVipInfo();
		if (vipInfo != null && vipInfo.getVipFreeTime() > 0) {
			isVipAvailable = true;
		}
		// -4、无广告（VIP会员读VIP书）
		if (isVipAvailable && myBook.isVip()) {
			return -4;
		}

		// 1、有广告（评分不大于0）
		if (myBook.getBookScore() <= 0.0f) {
			// A book scored zero or below gets an advert before the chapter price is checked, even
			// for free chapters.
			return 1;
		}
		// -5、无广告（本章不收费）
		if (bci == null || bci.getCoin() == 0) {
			return -5;
		}

		// 2、有广告（限免）
		if (myBook.hasFree()) {
			return 2;
		}

		boolean hasShoppedFlag = false;
		// -6、无广告（本章已经购买）
		if (myBook.isNeedBuyAll()) {
			// For books sold whole, any non-empty bought-book map counts as bought, not only an
			// entry for this book.
			HashMap<String, String> hmp = BookReadingActivityNew.getBuyedBookIds();

			if (hmp != null && hmp.size() > 0) {
				hasShoppedFlag = true;
			}
		} else {
			hasShoppedFlag = BookReadingActivityNew
					.isBought(bci.getId());
		}

		//判断本章是否已经购买过
		if (hasShoppedFlag) {
			return -6;
		}
		boolean m = PathUtil.isChapterCached(myBook
				.getBookID());
		// An unbought paid chapter answers 1024 when PathUtil reports the book cached and -1024
		// otherwise; both values mean an advert is shown.
		return m ? 1024 : -1024;

	}
	/**
	 * Loads from the cache and then the API the same way as loadChapterList, but returns the raw
	 * chapter models without wrapping, so type 1 chapters are kept.
	 */
	public static List<BookChapter> fetchChapterList(String bookId) throws Exception {
		List<BookChapter> bookChapterList = null;
		String metafile = PathUtil.getChapterInfoListPath(bookId);
		File file = new File(metafile);
		if (file.exists() && file.length() > 10) {
			try {
				Type btype = new TypeToken<List<BookChapter>>() {
				}.getType();
				String chapterJson = FileUtil2.getFileForText(file.getAbsolutePath());
				bookChapterList = JsonUtil.getGson().fromJson(chapterJson, btype);
			} catch (Exception e) {
				FileUtil2.deleteFile(file);
			}
		}

		if (bookChapterList != null && bookChapterList.size() > 0) {
			return bookChapterList;
		}


		DownloadOnlineFreeBookTask.checkNetworkAvailable();
		BookApi bookApi = new BookApi();
		try {
			bookChapterList = bookApi.getChapterInfos(bookId);
		} catch (Exception e) {
			bookChapterList = bookApi.getChapterInfos(bookId);
		}
		if (bookChapterList == null || bookChapterList.size() == 0) {
			throw new Exception("获取章节列表失败！");
		} else {
			FileUtil2.mkDir(PathUtil.getBookOnlinePath(bookId));
			for (BookChapter bc : bookChapterList) {
				if (bc != null) {
					bc.setBookId(bookId);
				}
			}
			try {
				String bookChapterJson = JsonUtil.getGson().toJson(bookChapterList);
				FileUtil2.saveFileForText(metafile, bookChapterJson);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return bookChapterList;

	}
}
