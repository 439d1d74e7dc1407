/*
 * Opens a book for reading on a background task and builds the PageBuilder that renders it. Work
 * flows from run through loadInBackground into openReader; only an instance built with
 * downloadMode true first prepares the local source file (imported copy, key lookup, path repair,
 * TXT decryption) via prepareSourceFile and reloads the stored read record. openReader then picks
 * a loader by book type, resolves the start position from a character offset, a BookGroupInfo
 * position or the saved record, saves the record and publishes notes through PageBuilder's static
 * note list. In download mode a downloadable book also gets a parallel fetch of reward
 * information, read afterwards through getResult2. A static map keyed by file name is consulted
 * when resolving keys.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.core.sdk.core.Logger;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderStyle;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.db.BuyRecordDao;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.BookInfo3;
import com.pelverix.model.BookNote;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.BookKeyUtil;
import com.pelverix.util.old.CreatContent;
import com.pelverix.util.old.FileNameUtil;
import com.pelverix.model.BookFileInfo;
import commonutil.DateUtil2;
import commonutil.FileUtil2;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import app.exception.DownloadException;
import app.exception.ServiceException;
import app.reader.Ebk2Reader;
import app.reader.EpubAnalyzer;
import app.reader.OnlineReadHelper;
import app.reader.PageBuilder;
import app.reader.Showable;
import app.reader.TxtChapterLoader;
import app.reader.UmdChapterLoader;
import ads.RewardRankInfo;
import app.api.BookApi;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.zeroturnaround.zip.commons.FileUtils;

public class ReadBookTask extends BaseRoboAsyncTask {

	/**
	 * Written by the task thread once the background fetch ends; volatile so a caller on another
	 * thread sees it. Stays null outside download mode, for a non-download book, or when the fetch
	 * failed.
	 */
	private volatile RewardRankInfo result;
	@Inject
	ReadStyleDao readStyleDao;

	@Inject
	ReadRecordDao readRecordDao;

	@Inject
	BuyRecordDao epubDao;
	
	private Book book;
	private ReadRecord readRecord;
	private ReaderStyle readStyle;
	/**
	 * Set only by the constructor taking a ReadRecord; while false, openReader skips source
	 * preparation and record reloading, and no reward fetch starts.
	 */
	private boolean downloadMode = false;

	/**
	 * -1 means no offset was given; only the first constructor sets another value, which
	 * openReader maps onto a showable within the current chapter.
	 */
	private int charOffset = -1;

	/**
	 * Non-null only for the BookGroupInfo constructor; openReader then takes chapter and
	 * in-chapter position from it instead of from the saved record.
	 */
	private BookGroupInfo chapterPosition = null;

	@Inject
	BookDao bookDao;

	@Inject
	BookExtraInfoDao extraDao;

	@Inject
	PageInfoPositionRecordDao pageInfoDao;

	/**
	 * False while openReader runs and after any failure inside it; set true only after the record
	 * is saved and notes are published.
	 */
	private boolean finished = false;

	/**
	 * Null until openReader picks a loader for the book type; it is also the value
	 * loadInBackground returns.
	 */
	PageBuilder reader;

	/**
	 * Only the chapter index is put on the new record here; charOffset decides the position inside
	 * that chapter later.
	 */
	public ReadBookTask(Context context, Book book, ReaderStyle readStyle,
			int chapterIndex, int charOffset) {
		super(context);
		this.book = book;
		this.readStyle = readStyle;
		this.readRecord = ReadRecord.newRecord(book.getBookID());
		this.readRecord.setChapterIndex(chapterIndex);
		this.charOffset = charOffset;
	}

	/**
	 * readRecord may be null; openReader then loads it from readRecordDao or creates a new one.
	 */
	public ReadBookTask(Context context, Book book, ReaderStyle readStyle,
                        ReadRecord readRecord, boolean downloadMode) {
		super(context);
		this.book = book;
		this.readStyle = readStyle;
		this.readRecord = readRecord;
		this.downloadMode = downloadMode;
	}

	/**
	 * position must be non-null, since its chapter index is read at once.
	 */
	public ReadBookTask(Context context, Book book, ReaderStyle readStyle,
			BookGroupInfo position) {
		super(context);
		this.book = book;
		this.readStyle = readStyle;
		this.readRecord = ReadRecord.newRecord(book.getBookID());
		this.readRecord.setChapterIndex(position.getChapterIndex());
		this.chapterPosition = position;
	}


	@Override
	protected int getRetryCount() {
		return 0;
	}

	public RewardRankInfo getResult2() {
		return result;
	}

	public PageBuilder getReader() {
		return reader;
	}

	@Override
	protected Object run() throws Exception {
		return loadInBackground();
	}

	/**
	 * The reward fetch starts before openReader so both run in parallel. The finally waits on the
	 * latch, shuts the pool down and stores future.get() in result, even when openReader throws,
	 * so that exception surfaces only after the fetch ends. loadBook catches its own exceptions
	 * and counts down in finally, so the latch opens on every path and get returns a value or
	 * null.
	 */
	protected PageBuilder loadInBackground() throws Exception {
		ExecutorService executorService = null;
		Future<RewardRankInfo> future=null;
		CountDownLatch doneLatch=null;
		if (this.downloadMode) {
			Book b = this.book;
			if (b != null && b.isDownloadBook()) {
				executorService=Executors.newFixedThreadPool(1);
				doneLatch= new CountDownLatch(1);
				future=executorService.submit(new BookLoadCallable(book.getBookID(),doneLatch));
			}
		}
		try {
			this.openReader();
		} finally {
			if(doneLatch!=null){
				try {
					doneLatch.await();
					executorService.shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}finally {
					// In the inner finally, so result is read even if await is interrupted; get
					// then blocks until the callable returns.
					this.result=future.get();
				}
			}
		}
		return reader;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * @return true 书籍文件有变化，false没有变化
	 * @throws Exception
	 */
	private boolean prepareSourceFile() throws Exception {
		// Returns true when something on the book changed and should be saved: a new ID read from
		// the file, a new URL, a different resolved local path, or a rewritten bookFrom.
		boolean result = false;
		String bookURL = book.getBookURL();
		// Normalised copy used only for suffix and emptiness checks: trimmed, lower-cased, spaces
		// removed, or empty for a null URL.
		bookURL = bookURL != null ? StringUtil.toLowerCase(bookURL.trim())
				.replace(" ", "") : "";

		// For these suffixes the file's own book ID is read only when the book's ID equals its md5
		// ID, and a different non-null file ID replaces it; the key is then resolved for the
		// current ID.
		if (bookURL.endsWith(".ylepub") || bookURL.endsWith(".yltxt")
				|| bookURL.endsWith(".ylpdf")) {
			String bookId = book.getBookID();
			String md5BookId = book.getMd5BookId();

			if (bookId != null && bookId.equals(md5BookId)) {
				BookFileInfo bookFileInfo = new BookFileInfo();
				bookFileInfo.getFromSDCard(book.getBookURL());
				String rnBookId = bookFileInfo.getBookID();

				if (rnBookId != null && !rnBookId.equals(bookId)) {
					book.setBookID(rnBookId);
					result = true;
				}
			}

			this.resolveBookKey(book);
		} else if (book.isImportedBook()) {
			// 如果是导入书籍
			if (book.getTmpImportFilePath() != null
					&& book.getTmpImportFilePath().trim().length() > 0) {
				File srcFile = new File(book.getTmpImportFilePath());
				// If the book already has a URL that differs, ignoring case, from the temporary
				// import path, the target is the standard book file path; otherwise the target
				// name is built below.
				String lastBookURL = bookURL.length() > 0
						&& !book.getTmpImportFilePath().equalsIgnoreCase(
								book.getBookURL()) ? com.pelverix.util.PathUtil
						.getBookFilePath(book) : "";// 新复制文件路径

				if (lastBookURL.length() == 0) {
					String exName = "";
					if (this.book.getBookType() == Book.BookType.TXT) {
						exName = ".txt";
					} else if (this.book.getBookType() == Book.BookType.EPUB) {
						exName = ".epub";
					} else if (this.book.getBookType() == Book.BookType.PDF) {
						exName = ".pdf";
					} else if (this.book.getBookType() == Book.BookType.EBK2) {
						exName = ".ebk2";
					} else if (this.book.getBookType() == Book.BookType.UMD) {
						exName = ".umd";
					}

					// A clone carries the new name so getBookFilePath can derive the path without
					// touching the book's URL yet. Example: temp path /a/b/x.txt for a TXT book
					// with ID 42 becomes /a/b/42.txt before mapping; unknown types get no
					// extension.
					Book fileBookOBJ = book.clone();

					lastBookURL = book.getTmpImportFilePath().replace(
							srcFile.getName(), fileBookOBJ.getBookID() + exName);

					fileBookOBJ.setBookURL(lastBookURL);
					lastBookURL = com.pelverix.util.PathUtil
							.getBookFilePath(fileBookOBJ);
				}

				File targetFile = new File(lastBookURL);
				// Copies only when the target is missing; the source must exist and be non-empty
				// and the copy must match its size, or an exception stops the open.
				if (!targetFile.exists()) {
					if (!srcFile.exists() || srcFile.length() == 0) {
						throw new ServiceException("源文件["
								+ srcFile.getAbsolutePath() + "]不存在!");
					}
					FileUtils.copyFile(srcFile, targetFile);

					if (!targetFile.exists()
							|| targetFile.length() != srcFile.length()) {
						throw new Exception("文件复制失败");
					}
					book.setBookURL(lastBookURL);
					result = true;
				}

				// Even when the target already existed, the book is pointed at it.
				if (!lastBookURL.equalsIgnoreCase(book.getBookURL())) {
					book.setBookURL(lastBookURL);
					result = true;
				}
			}
		}


		// Writes the book as JSON to FileNameUtil's info path for its URL. The description is
		// cleared on this book object itself, so it is also empty when the book is saved
		// afterwards. A write failure is only printed.
		if(book!=null&&book.getBookURL()!=null&&book.getBookURL().trim().length()>0) {
			String path=FileNameUtil.getInfoPath(book.getBookURL());
			if(StringUtil.isNotEmpty(path)){
				try {
					book.setBookDesc(null);
					FileUtil2.saveFileForText(path,JsonUtil.getGson().toJson(book));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		String bkURL_old = book.getBookURL();
		// resolveLocalPath may move the file or re-point the book; a returned path differing from
		// the previous URL counts as a change.
		String bkURL_new = this.resolveLocalPath(book);

		if (!bkURL_new.equals(bkURL_old)) {
			result = true;
		}

		// A book that is not ready is converted first. For bookFrom 0 or 3 the digits are prefixed
		// with "1000", so 3 becomes "10003" and is stored as 10003, and the method returns true at
		// once.
		if (!isBookReady(book)) {
			this.convertIfNeeded(book, bkURL_new);

			if (book.getBookFrom() == 0 || book.getBookFrom() == 3) {
				int intBookFrom = Integer.parseInt(String.valueOf("1000"
						+ book.getBookFrom()));
				book.setBookFrom(intBookFrom);
				return true;
			}
		}


		return result;
	}





	/**
	 * Runs on the pool thread started by loadInBackground. loadBook refreshes the free-time cache
	 * for the ID and asks BookApi for award info; any exception is printed and null returned. The
	 * latch is counted down in finally on every path, so the waiting task thread is released
	 * whether the call succeeds or fails.
	 */
	public static class BookLoadCallable implements Callable {
		private final String bookId;
		private final CountDownLatch doneLatch;

		public BookLoadCallable(String bookId, CountDownLatch doneLatch) {
			this.bookId = bookId;
			this.doneLatch = doneLatch;
		}

		@Override
		public Object call() throws Exception {
			return this.loadBook();
		}

		public RewardRankInfo loadBook() throws Exception {
			try {
				new FreeTimeCache(this.bookId)
						.refreshFreeTime();
				BookApi bookService = new BookApi();
				return bookService.getBookAwardInfo(this.bookId, true);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				this.doneLatch.countDown();
			}
			return null;
		}

	}

	/**
	 * 处理书籍密钥 <br/>
	 * 未命中缓存时,依次尝试书籍自带密钥、数据库、文件名、本地密钥文件,<br/>
	 * 都没有则在线获取(不在线则抛出异常)<br/>
	 * 命中缓存时,依次尝试 bk3、缓存中的书籍密钥,最后在线获取
	 *
	 * @throws Exception 尝试获取新密钥过程中发生的异常
	 */
	private void resolveBookKey(Book book) throws Exception {

		// Base name of the book URL; used for the online lookup by name and for matching the old
		// file name.
		String fileName = StringUtil.getBaseFileName(book.getBookURL());
		// 缓存中是否已有该书
		boolean fromCache = PathUtil.isAvailable(PathUtil.tempPath) && ReadBookTask.isCachedBook(book);
		if (!fromCache) {
			String bkCache3 = book.getBookKey2();

			// Throughout this branch a key counts only when its trimmed length exceeds 10; shorter
			// values fall through to the next source.
			if (StringUtil.isNotEmpty(bkCache3)
					&& bkCache3.trim().length() > 10) {
				return;
			}
			// Key stored in the database for this ID, adopted onto the book when long enough.
			bkCache3 = bookDao.getBookKey2ById(book.getBookID());
			if (StringUtil.isNotEmpty(bkCache3)
					&& bkCache3.trim().length() > 10) {
				book.setBookKey2(bkCache3);
				return;
			}

			// A key stored with the file name is decoded before the length check.
			String fileKey = FileNameUtil.readBookKey(book
					.getBookURL());
			if (fileKey != null && fileKey.trim().length() > 10) {
				bkCache3 = BookKeyUtil
						.decodeKey(fileKey);
				if (StringUtil.isNotEmpty(bkCache3)
						&& bkCache3.trim().length() > 10) {
					book.setBookKey2(bkCache3);
					return;
				}
			}

			// Next source is the key-info file for the book URL; read errors are ignored so the
			// search goes on.
			if (bkCache3 == null || bkCache3.trim().length() <= 10) {
				File temFile = null;
				try {
					temFile = new File(PathUtil.getKeyInfoPath(book.getBookURL()));
					if (temFile.exists() && temFile.length() > 0) {
						bkCache3 = BookKeyUtil.readKeyFromFile(temFile.getAbsolutePath());
					}
				} catch (Exception e) {
				}

				if (StringUtil.isNotEmpty(bkCache3)
						&& bkCache3.trim().length() > 10) {
					book.setBookKey2(bkCache3);
					return;
				}
			}

			// Then a .pngx file named after the book file inside the key directory.
			if (bkCache3 == null || bkCache3.trim().length() <= 10) {
				String tmpFileName = StringUtil.getFileName(book.getBookURL());
				File temFile = null;
				try {
					temFile = new File(PathUtil.getKeyDirPath() + tmpFileName + ".pngx");
					if (temFile.exists() && temFile.length() > 0) {
						bkCache3 = BookKeyUtil.readKeyFromFile(temFile.getAbsolutePath());
					}
				} catch (Exception e) {
				}
				if (StringUtil.isNotEmpty(bkCache3)
						&& bkCache3.trim().length() > 10) {
					book.setBookKey2(bkCache3);
					return;
				}
			}

			if (bkCache3 == null || bkCache3.trim().length() <= 10) {

				// 本地不存在，尝试从网络请求密钥
				boolean isOnline = NetworkUtil.isAvailable(this.getContext());
				// With no local key and no network, DownloadException aborts the open.
				if (!isOnline) {
					throw new DownloadException();
				}

				// Only names of at least 30 characters containing a hyphen are looked up online; a
				// failed lookup is ignored. Title and backup ID come from any result, the key only
				// when long enough, and the book is saved either way.
				if (fileName.length() >= 30 && fileName.contains("-")) {
					BookInfo3 bookInfo3 = null;
					try {
						bookInfo3 = BookDownloadTask.fetchBookInfo(book, fileName);// 尝试获取书籍信息
					} catch (Exception e) {

					}

					if (bookInfo3 != null) {
						book.setBookTitle(bookInfo3.getBookTitle());
						book.setBookIdBak(bookInfo3.getBookID());
					}
					if (bookInfo3 != null
							&& bookInfo3.getKey().trim().length() > 10) {
						book.setBookTitle(bookInfo3.getBookTitle());// 重新设置书名
						bkCache3 = BookKeyUtil.decodeKey(bookInfo3.getKey());
					}
					if (StringUtil.isNotEmpty(bkCache3)
							&& bkCache3.trim().length() > 10) {
						book.setBookKey2(bkCache3);
					}
					bookDao.saveBook(book);
				}

				// Last resort: a key request by book ID, made only while the book still has no
				// key.
				if (StringUtil.isEmpty(book.getBookKey2())
						&& StringUtil.isNotEmpty(book.getBookID())) {
					String bkKey3 = null;
					bkKey3 = this.fetchBookKey(book);
					if (StringUtil.isNotEmpty(bkKey3)
							&& bkKey3.trim().length() > 10) {
						book.setBookKey2(bkKey3);
					}
				}
			}
		} else {
			// 先检查 bk3
			String bookKeys = book.getBk3();
			// bk3 wins whenever non-empty, without the length check used in the other branch.
			if (StringUtil.isNotEmpty(bookKeys)) {
				book.setBookKey2(bookKeys);
				return;
			}

			// 再看老的书名
			String oldFileName = book.getOldBookFileName();
			String matchFileName = null;

			// Only when current and old file names match ignoring case. Names under 10 characters
			// are skipped; findCachedBook is tried first, then the cache entry for the name, and
			// the first non-empty key is taken.
			if (fileName.equalsIgnoreCase(oldFileName)) {
				for (String temStr : new String[] { oldFileName, fileName }) {
					if (StringUtil.isEmpty(temStr) || temStr.length() < 10) {
						continue;
					}
					Book _bo = ReadBookTask.findCachedBook(book);
					if (_bo == null) {
						_bo = ReadBookTask.bookCache.get(temStr);
					}
					if (_bo != null
							&& StringUtil.isNotEmpty(_bo.getBookKey2())) {
						matchFileName = _bo.getBookKey2();
						break;
					}
				}

				if (StringUtil.isNotEmpty(matchFileName)
						&& matchFileName.length() > 10) {
					book.setBookKey2(matchFileName);
					return;
				}
			}

			// A key is requested when the book has none or when its key equals the cached book's
			// key; if that gives nothing or was not made, a request is made again, so an empty
			// first answer leads to a second call. The result goes into both key2 and bk3.
			if (StringUtil.isEmpty(matchFileName)) {

				Book _bo = ReadBookTask.findCachedBook(book);
				String oriBK = null;
				String oriBk3 = null;
				if (_bo != null) {
					oriBk3 = _bo.getBookKey2();
				}
				String mayBK = book.getBookKey2();

				if (StringUtil.isEmpty(mayBK)) {
					oriBK = this.fetchBookKey(book);
				} else if (StringUtil.isNotEmpty(oriBk3)
						&& oriBk3.equalsIgnoreCase(mayBK)) {
					oriBK = this.fetchBookKey(book);
				}
				if (StringUtil.isEmpty(oriBK)) {
					oriBK = this.fetchBookKey(book);
				}

				if (StringUtil.isNotEmpty(oriBK)) {
					book.setBookKey2(oriBK);
					book.setBk3(oriBK);
				}
			}

		}
	}

	/**
	 * 根据给定的书籍，远程下载书籍Key
	 *
	 * @param book
	 * @return
	 * @throws Exception
	 */
	private String fetchBookKey(Book book) throws Exception {
		// Null or keys of 10 characters or fewer count as absent and give null; any other value is
		// decoded with BookKeyUtil.
		String key = BookDownloadTask.requestKey(book);

		if (key == null || key.length() <= 10) {
			return null;
		}

		key = com.pelverix.util.old.BookKeyUtil.decodeKey(key);

		return key;
	}

	/**
	 * 判断指定书籍是否已经就绪
	 *
	 * @param book
	 * @return
	 */
	private static boolean isBookReady(Book book) {
		// ONLINE, EBK2, UMD and EPUB need no preparation. TXT is ready when its temp path exists,
		// PDF only when the temp path is a non-empty directory, and other types fall back to the
		// book file path.
		if (book.getBookType() == Book.BookType.ONLINE
				|| book.getBookType() == Book.BookType.EBK2
				|| book.getBookType() == Book.BookType.UMD) {
			return true;
		}

		if (book.getBookType() == Book.BookType.EPUB) {
			return true;
		}

		String tempPath = PathUtil.getTempPath(book);
		Boolean fileExist = FileUtil2.fileExist(tempPath);

		if (book.getBookType() == Book.BookType.TXT) {
			return fileExist;
		}

		if (book.getBookType() == Book.BookType.PDF) {
			if (fileExist == false) {
				return false;
			}
			File temFile = new File(tempPath);
			String[] files = null;
			if (temFile.isDirectory()
					&& (files = temFile.list()) != null
					&& files.length > 0) {
				return true;
			} else {
				return false;
			}
		}

		String bookURL_old = com.pelverix.util.PathUtil
				.getBookFilePath(book);
		return FileUtil2.fileExist(bookURL_old);
	}

	/**
	 * 解析本地存放书籍路径
	 *
	 * @param book
	 * @return 合理的存放路径
	 * @throws ServiceException
	 */
	private String resolveLocalPath(Book book) throws ServiceException {
		String bookURL = book.getBookURL();
		// trimmedURL is only tested for emptiness; the raw URL is used for file access.
		String trimmedURL = (bookURL != null) ? StringUtil.toLowerCase(bookURL.trim()).replace(" ", "") : bookURL;
		File file = null;
		String bookURL_N = com.pelverix.util.PathUtil
				.getBookFilePath(book);

		boolean fileExist = FileUtil2
				.fileExist(bookURL_N);

		// When the standard path holds no file, a null or blank URL throws first; then the old URL
		// is copied if it exists, then a same-named file in an AIReader folder on external storage
		// is moved in.
		if (!fileExist) {// 新位置文件不存在
			if (TextUtils.isEmpty(trimmedURL)) {
				throw new ServiceException("源文件" + trimmedURL
						+ "已不存在,请删除后重新下载,bookFrom="
						+ book.getBookFrom() + "!");
			}
			boolean exist_Old = FileUtil2.fileExist(bookURL);

			if (exist_Old) {
				// Only the standard path is checked after this call.
				FileUtil2.copyFile(bookURL_N, bookURL);
			}

			fileExist = FileUtil2.fileExist(bookURL_N);

			if (!fileExist) {
				try {
					String destDir = Environment
							.getExternalStorageDirectory()
							.getAbsolutePath()
							+ "/AIReader/";
					String simpleFileName = StringUtil.getFileName(bookURL);
					String possiblePath = destDir + simpleFileName;
					file = new File(possiblePath);

					if (file.exists() && file.length() > 0) {
						File newFile = new File(bookURL_N);
						// Move failures are only printed; the existence check below decides.
						FileUtils.moveFile(file, newFile);
						fileExist = newFile.exists()
								&& newFile.length() > 0;
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (!fileExist) {
				throw new ServiceException("源文件" + bookURL_N
						+ "已不存在,请删除后重新下载,bookFrom="
						+ book.getBookFrom() + "!!");
			}

			// The book is re-pointed only after a file was found at the standard path; every
			// non-throwing return gives that path.
			book.setBookURL(bookURL_N);
		}

		return bookURL_N;
	}

	private void convertIfNeeded(Book book, String tempPath_Old)
			throws Exception {

		// Creates the book's cache directory first. Only TXT gets work, decryption into a temp
		// file; EPUB, EBK2 and UMD pass, and any other type, PDF included, throws.
		BookDownloadTask.ensureDirectory(com.pelverix.util.PathUtil.getBookDir(book));// 书籍缓存目录

		// 根据书籍格式，对书籍进行各自的格式更新操作
		if (book.getBookType() == Book.BookType.EPUB) {
		} else if (book.getBookType() == Book.BookType.TXT) {
			this.createTempTxt(tempPath_Old, book);
		} else if (book.getBookType() == Book.BookType.EBK2
				|| book.getBookType() == Book.BookType.UMD) {
		} else {
			throw new RuntimeException("未受支持的书籍格式-2,bookType="
					+ book.getBookType());
		}
	}

	private void createTempTxt(String tempPath, Book book) throws Exception {
		// The path decryptBook returns is only logged.
		String newTempTxtPath = CreatContent.decryptBook(tempPath, book);
		Logger.i(this.tag, "newTempTxtPath=" + newTempTxtPath);
	}

	private void loadReadRecord() {
		String bookID = this.book.getBookID();

		try {
			// A non-null record whose isDirty is true is kept; otherwise the stored record
			// replaces it, even with null.
			if (this.readRecord == null || !this.readRecord.isDirty()) {
				this.readRecord = this.readRecordDao.getReadRecord(bookID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.readRecord != null) {
			return;
		}

		try {
			// bookFrom 1 or 2 gets a fresh record; others also look up a position, and a null
			// position sets chapter 0, page 0 and zero progress.
			if (this.book.getBookFrom() == 1 || this.book.getBookFrom() == 2) {
				this.readRecord = ReadRecord.newRecord(bookID);
			} else {
				this.readRecord = ReadRecord.newRecord(bookID);

				ReadPosition readPosition = this.findPosition(book, context);

				// 设置阅读位置
				if (readPosition == null) {
					this.readRecord.setChapterIndex(0);
					this.readRecord.setPageIndex(0);
					this.readRecord.setProgressOfAll(0.0F);
					this.readRecord.setProgressOfChapter(0.0F);
				} else {
					int chapterIndex = readPosition.getChapterIndex();
					this.readRecord.setChapterIndex(chapterIndex);
					float percent = readPosition.getPercent();
					// Negative percent becomes 0 and values above 100 become 95, e.g. 120 gives
					// 95; the record is marked synced so openReader relocates by chapter progress.
					percent = (percent < 0.0F) ? 0.0F
							: ((percent > 100.0F) ? 95.0F : percent);

					this.readRecord.setProgressOfChapter(percent);
					this.readRecord.setSynced(true);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Guarantees a record even when creating one above threw.
		if (this.readRecord == null) {
			this.readRecord = ReadRecord.newRecord(bookID);
		}
	}

	private ReadPosition findPosition(Book book, Context context) throws Exception{
		return null;
	}

	public static class ReadPosition {
		private int chapterIndex;
		private float percent;

		public int getChapterIndex() {
			return chapterIndex;
		}

		public float getPercent() {
			return percent;
		}

	}

	public Book getBook() {
		return book;
	}

	public ReadRecord getReadRecord() {
		return readRecord;
	}

	public boolean isDownloadMode() {
		return downloadMode;
	}

	/**
	 * Static map shared by every task, keyed by StringUtil.getBaseFileName of a book URL; lookups
	 * try the current and the old file name.
	 */
	private static HashMap<String, Book> bookCache = new HashMap<String, Book>();

	public static boolean isCachedById(String bookId2) {
		return ReadBookTask.bookCache.containsKey(bookId2);
	}

	public static boolean isCachedBook(Book book) {
		// True when either the current or the old base file name is a key.
		String fileName_N = StringUtil.getBaseFileName(book.getBookURL());
		boolean result = ReadBookTask.bookCache.containsKey(fileName_N);
		String oldFileName = StringUtil.getBaseFileName(book
				.getOldBookFileName());
		boolean son_old = ReadBookTask.bookCache.containsKey(oldFileName);
		return result || son_old;
	}

	/**
	 * 返回从缓存中查找到的书籍
	 *
	 * @param book
	 * @return
	 */
	public static Book findCachedBook(Book book) {
		// Current name is tried first, then the old one.
		String fileName_N = StringUtil.getBaseFileName(book.getBookURL());
		Book _bo = ReadBookTask.bookCache.get(fileName_N);

		if (_bo == null) {
			String oldFileName = StringUtil.getBaseFileName(book
					.getOldBookFileName());
			_bo = ReadBookTask.bookCache.get(oldFileName);
		}

		return _bo;
	}


	private void openReader() throws Exception {
		this.finished = false;
		// Source preparation runs only in download mode and never for online books; a changed book
		// is saved before its record and reader are loaded.
		if (this.downloadMode && this.book.getBookType() != Book.BookType.ONLINE) {
			boolean bookHasChanged = this.prepareSourceFile();
			if (bookHasChanged) {// 书籍有变化则保存
				this.bookDao.saveBook(this.book);
			}

			this.loadReadRecord();
		}

		String bookID = this.book.getBookID();
		List<BookNote> notes = null;
		// Note loading failures are tolerated; notes stay null and none are published.
		try {
			notes = this.pageInfoDao
					.getPageInfoPositionRecordListByBookId(bookID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (this.readStyle == null) {
			this.readStyle = this.readStyleDao.getReadStyle();
		}
		if (this.readRecord == null) {
			this.readRecord = this.readRecordDao.getReadRecord(bookID);
		}
		if (this.readRecord == null) {
			this.readRecord = ReadRecord.newRecord(bookID);
		}

		// A negative chapter index is clamped to 0 before the loader reads the record.
		if (this.readRecord.getChapterIndex() < 0) {
			this.readRecord.setChapterIndex(0);
		}

		Book bo = this.bookDao.getBook(bookID);

		// For primary category "1" in the stored row, the ID goes into preferences and the stored
		// bookSF is copied onto this book as bookSF2.
		if (bo != null && StringUtil.isNotEmpty(bo.getPrimaryCategory())
				&& "1".equals(bo.getPrimaryCategory().trim())) {
			AppPreferences.setPrimaryCategoryBook(this.book.getBookID());
			if (bo != null && bo.getBookSF() != null) {
				this.book.setBookSF2(bo.getBookSF());
			}
		}

		// The temp path feeds only the TXT loader; UMD reads the book file path and the others
		// work from the book itself.
		String tempPath = PathUtil.getTempPath(this.book);
		Book.BookType bookType = this.book.getBookType();

		if (bookType == Book.BookType.TXT) {
			TxtChapterLoader chapterLoader = new TxtChapterLoader(
					this.getContext(), this.readStyle, this.readRecord,
					tempPath, this.book);
			chapterLoader.initSpacing();
			this.reader = chapterLoader;
		} else if (bookType == Book.BookType.EPUB) {
			EpubAnalyzer epubAnalyzer = new EpubAnalyzer(this.getContext(),
					this.readStyle, this.readRecord, this.book, this.extraDao,
					this.epubDao);
			epubAnalyzer.initSpacing();
			this.reader = epubAnalyzer;
		} else if (bookType == Book.BookType.ONLINE) {
			OnlineReadHelper onlineReadHelper = new OnlineReadHelper(
					this.getContext(), this.readStyle, this.readRecord,
					this.book);
			this.reader = onlineReadHelper;
			onlineReadHelper.initSpacing();
		} else if (bookType == Book.BookType.EBK2) {
			Ebk2Reader ebk2chapterLoader = new Ebk2Reader(this.getContext(),
					this.readStyle, this.readRecord, this.book);
			ebk2chapterLoader.initSpacing();
			this.reader = ebk2chapterLoader;
		} else if (bookType == Book.BookType.UMD) {
			UmdChapterLoader chapterLoader = new UmdChapterLoader(this
					.getContext(), this.readStyle, this.readRecord, com.pelverix.util.PathUtil
					.getBookFilePath(book), this.book);
			chapterLoader.initSpacing();
			this.reader = chapterLoader;
		} else {
			throw new Exception("格式" + bookType + "未受支持!");
		}

		// An empty or missing chapter list stops the open.
		if (this.reader.getChapters() == null
				|| this.reader.getChapters().size() == 0) {
			throw new Exception("书籍：" + book.getBookTitle() + "的章节信息为空");
		}

		if (bo != null && ((bookType == Book.BookType.UMD) || (bookType == Book.BookType.EBK2))) {
			this.bookDao.saveBook(book);
			// The file's title and author are the shelf's from now on.
			BookShelfFragment.sendReloadEvent();
		}

		// Position order: charOffset first, then chapterPosition, then the record's own values.
		// Example: showables of lengths 100 and 50 with charOffset 120: sum is 100, then 150 ≥ 120
		// at index 1, so indexOfShowable = 50 − (150 − 120) = 20. An offset past the end resets to
		// 0 and 0.
		boolean gotRecord = false;
		if (this.charOffset != -1) {
			ArrayList<Showable> showables = this.reader.getCurrentShowables();
			if (showables != null && showables.size() > 0) {
				int sum = 0;
				for (int i = 0; i < showables.size(); i++) {
					Showable showable = showables.get(i);
					sum += showable.getContent().length();
					if (sum >= this.charOffset) {
						this.readRecord.setShowableIndex(i);
						this.readRecord.setIndexOfShowable(showable
								.getContent().length()
								- (sum - this.charOffset));
						gotRecord = true;
						break;
					}
				}
			}

			if (!gotRecord) {
				this.readRecord.setShowableIndex(0);
				this.readRecord.setIndexOfShowable(0);
			}
		} else {
			if (this.chapterPosition != null) {
				this.readRecord.setChapterIndex(this.chapterPosition
						.getChapterIndex());
				// Negative indices in the position mean locate by its scale; locatePosition
				// returns a record that replaces the current one.
				if (this.chapterPosition.getShowableIndex() < 0
						|| this.chapterPosition.getIndexOfShowable() < 0) {
					this.readRecord = BookReadingActivityNew
							.locatePosition(this.chapterPosition.getScale(),
									this.reader);

				} else {
					this.readRecord.setShowableIndex(this.chapterPosition
							.getShowableIndex());
					this.readRecord.setIndexOfShowable(this.chapterPosition
							.getIndexOfShowable());
				}
			} else {
				if (this.readRecord != null) {
					// A synced record or one with negative indices is re-located from its chapter
					// progress, and the new record is marked unsynced.
					if (this.readRecord.getIndexOfShowable() < 0
							|| this.readRecord.getShowableIndex() < 0
							|| this.readRecord.isSynced()) {
						this.readRecord = BookReadingActivityNew
								.locatePosition(this.readRecord
										.getProgressOfChapter(), this.reader);
						if (this.readRecord != null) {
							this.readRecord.setSynced(false);
						}
					}
				}
			}
		}

		// locatePosition may give null, which stops the open here.
		if (this.readRecord == null) {
			throw new Exception("readRecord is null");
		}

		this.readRecord.setBookId(bookID);
		this.readRecord.setLastReadDate(DateUtil2.formatDate(System
				.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));

		// The dated record is saved before the reader takes its progress. Notes are static on
		// PageBuilder, so earlier notes are cleared before this book's are added.
		this.readRecordDao.saveReadRecord(this.readRecord);
		this.reader.setProgress(this.readRecord);
		PageBuilder.clearNotes();

		if (notes != null && notes.size() > 0) {
			PageBuilder.addNotes(notes);
		}

		// finished is set before ChapterListTask.loadRecord, so an exception there still leaves it
		// true.
		this.finished = true;

		ChapterListTask.loadRecord(this.book.getBookID());
	}

}
