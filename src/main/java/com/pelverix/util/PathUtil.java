/*
 * Builds the on-disk locations for books, covers, keys, caches, config, online-reading data and
 * splash images by joining static directory strings, and keeps two per-book auto-buy flags as
 * small text files. The directory fields start from the device's external storage with dotted
 * folder names. init replaces them from a saved or configured base path with undotted names, and
 * mkAllDirs then creates the folders. Getters only concatenate onto these fields, so a path read
 * before init still points at the old root. Turning either auto-buy flag on turns the other off.
 */
package com.pelverix.util;

import android.content.Context;
import android.os.Environment;

import com.core.sdk.core.Logger;
import com.pelverix.base.AppConfig;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Advert;
import com.pelverix.model.Book;
import com.pelverix.model.Book.BookType;
import com.pelverix.model.UserInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.util.old.BookKeyUtil;
import com.pelverix.util.old.FileNameUtil;

import commonutil.FileUtil2;
import commonutil.Md5Util;
import commonutil.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件路径工具类
 * 建议规则：
 * 1.称呼时，目录结尾和开头不要加'/'
 * 2.函数返回值，目录必须以'/'结尾
 */
public class PathUtil {

    private static final String TAG = PathUtil.class.getSimpleName();

    //部分数据外置存储集合
    public static String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    //文件app根目录
    private static String appRootPath = externalPath + getAppDirName();

    //缓存目录path
    private static String cachePath = appRootPath + "cache/";
    //配置目录path
    public static String confPath = appRootPath + ".conf/";

    /**
     * This field and the ones below hold dotted defaults such as ".cover/". They stay in effect
     * when init finds no base path.
     */
    private static String booksUnzipPath = appRootPath + ".books_unzip/";

    public static String coverPath = appRootPath+ ".cover/";

    private static String keyDirPath = appRootPath + ".keydir/";

    public       static String tempPath   = appRootPath + ".temp/";

    public       static String  tempCoverPath = appRootPath + ".temp_cover/";

    public       static String  fontsPath = appRootPath + "fonts/";

    private static String wallpaperPath = appRootPath + "wallpaper/";
    public static String splashPath   = appRootPath + "splash/";

    /**
     * The database sits inside confPath, so it moves along with it when init reassigns both.
     */
    public static String dbPath              = confPath + "ireader.db";

    private static String onlinePath         = appRootPath + "online/";


    /**
     * Built from the device storage root; init does not reassign it.
     */
    public static String intentDownloadPath = externalPath + "AllIntentDownload/";


    /**
     * 获取上传路径
     *
     * @return
     */
    public static String getUploadPath() {
        // Follows the current appRootPath, so it reflects whatever init chose.
        return getAppRootPath() + "upload/";
    }

    /**
     * 设备ID文件的外置存储路径列表
     *
     * @return
     */
    public static List<String> getDeviceIdPathList(String category) {

        // category only labels this log line and does not change the result.
        Logger.e("DeviceUtils", "PathUtil->getNewDeviceIdPathList(),from=" + category);

        List<String> list = new ArrayList<>();

        // This local shadows the field, so both device-ID files always sit in the Android folder
        // of the device storage root, whatever base path init chose. The first name carries the
        // app type, e.g. type 2 gives ".did_2".
        String externalPath = Environment.getExternalStorageDirectory()+"/";

        list.add(externalPath + "Android/" + ".did_" + SettingService.getAppType());
        list.add(externalPath + "Android/" + ".did");

        return list;

    }


    //初始化动作
    public static void init(Context context){
        try {
            // The saved root is used unless AppConfig supplies a non-empty base path, which then
            // replaces it.
            String basePath = AppPreferences.getAppRootDir();
            String setBasePath = AppConfig.getInstance().getBasePath();

            if (StringUtil.isNotEmpty(setBasePath)) {
                basePath = setBasePath;
            }

            // When neither source gives a path, every field keeps its class-load default.
            if (basePath != null) {
                externalPath = basePath;

                // Saved before the slash is appended, so the stored value is exactly the chosen
                // path.
                AppPreferences.setAppRootDir(basePath);

                if(!externalPath.endsWith("/")) {
                    externalPath += "/";
                }

                // appRootPath must be set before the derived paths below: the app's folder under
                // the kept root, where MoveStorageTask puts the books. Afterwards the names drop
                // the leading dot, e.g. ".cover/" becomes "cover/".
                appRootPath = externalPath + getAppDirName();

                // The cache directory comes from AppConfig and need not sit under appRootPath. The
                // '/' is added unconditionally, keeping the rule that directory paths end in '/'.
                cachePath = AppConfig.getInstance().getCachePath() + "/";

                booksUnzipPath = appRootPath + "books_unzip/";
                coverPath      = appRootPath + "cover/";
                keyDirPath     = appRootPath + "keydir/";
                tempPath       = appRootPath + "temp/";
                tempCoverPath  = appRootPath + "temp_cover/";
                fontsPath      = appRootPath + "fonts/";
                wallpaperPath  = appRootPath + "wallpaper/";
                splashPath     = appRootPath + "splash/";
                confPath       = appRootPath + "conf/";
                dbPath         = confPath + "ireader.db";
                onlinePath     = appRootPath + "online/";
            }

            Logger.i("PathUtil", "basePath=" + basePath);
        } catch (Exception e) {
            // A failure is only printed. Fields assigned before the throw keep their new values
            // and the rest keep their defaults.
            e.printStackTrace();
        }
    }


    /**
     * Meant to run after init, so the folders match the paths the getters return. Each directory
     * is attempted even if an earlier one throws.
     */
    public static void mkAllDirs() {
        List<String> dirList = new ArrayList<String>();
        dirList.add(appRootPath);
        dirList.add(cachePath);
        dirList.add(booksUnzipPath);
        dirList.add(coverPath);
        dirList.add(keyDirPath);
        dirList.add(fontsPath);
        dirList.add(wallpaperPath);
        dirList.add(splashPath);
        dirList.add(confPath);
        dirList.add(onlinePath);

        for (String path : dirList) {
            boolean isSuc = false;
            try {
                isSuc = FileUtil2.mkDir(path);
            } catch (Exception ex) {
                ex.printStackTrace();
                Logger.e(PathUtil.TAG, "mkAllDirs(),err", ex);
            }

            // Logged at error level for every directory, successes included, so a failed mkDir
            // shows up as suc=false.
            Logger.e(PathUtil.TAG, "mkAllDirs(),suc=" + isSuc + ",path=" + path);
        }

    }

    /**
     * Config data is kept in the splash folder, so it moves with splashPath.
     */
    public static String getConfDataPath() {
        return splashPath + "conf_data";
    }

    /**
     * 获取启动图片本地路径
     *
     * @param imgUrl
     * @return
     */
    public static String getSplashImagePath(String imgUrl) {
        // Naming the file by the URL's MD5 gives each image URL its own file, and repeated calls
        // with the same URL resolve to the same one.
        String md5 = Md5Util.toMd5(imgUrl);
        return splashPath + md5 + "_x_jpg";
    }

    /**
     * 获取热键存储path
     *
     * @return
     */
    public static String getHotkeysPath() {
        return cachePath + "hotkeys.dat";
    }

    /**
     * 获取缓存主目录path,以'/'结束
     *
     * @return
     */
    public static String getCachePath() {
        return cachePath;
    }

    /**
     * 获取用户头像地址
     *
     * @param entity
     * @return
     */
    public static String getUserIconPath(UserInfo2 entity) {
        // entity must not be null. The name comes from the MD5 of the icon URL, so a new avatar
        // URL gives a new file.
        String md5 = Md5Util.toMd5(entity.getUserIconURL());
        return confPath + "user_" + md5 + ".jpgx";
    }

    public static String getWallpaperPath() {
        return wallpaperPath + "wallpaper.jpgx";
    }

    /**
     * 获取图书封面路径
     *
     * @param book
     * @return
     */
    public static String getCoverPath(Book book) {
        // No dot is inserted, so book ID 42 gives coverPath + "42jpgx".
        return coverPath + book.getBookID() + "jpgx";
    }

    /**
     * 获取缓存文件路径
     *
     * @param book
     * @return
     */
    public static String getBookCachePath(Book book) {
        // Gives the same result as getCachePathForId and getCoverCachePath called with this book's
        // ID.
        return cachePath + book.getBookID() + "jpgx";
    }

    /**
     * 获取缓存文件路径
     *
     * @param bookId 书籍Id
     * @return
     */
    public static String getCachePathForId(String bookId) {
        return cachePath + bookId + "jpgx";
    }

    /**
     * 获取删除推送返回的待移除book_id列表文件
     *
     * @return
     */
    public static String getPushRemoveIdListPath() {
        return confPath + "push_remove_id_list.dat";
    }

    public static String getCoverFilePath(String imgURL) {
        String fn = StringUtil.getFileName(imgURL);
        // Names that do not already end in jpgx, pngx or jpegx (in any case) get an "x" appended.
        // For example, "a.jpg" becomes "a.jpgx", while "B.PNGX" is kept as is.
        if (fn == null || (!fn.toLowerCase().endsWith("jpgx") && !fn.toLowerCase().endsWith("pngx") && !fn.toLowerCase().endsWith("jpegx"))) {
            fn += "x";
        }

        return coverPath + fn;
    }

    public static String getAppRootPath() {
        return appRootPath;
    }

    public static String getInstallApkPath(String patchName){
        return getAppRootPath() + "install/" + patchName + ".apk";
    }

    public static String getBookDefaultDir() {
        return getAppRootPath();
    }

    public static String getBooksUnzipPath() {
        return booksUnzipPath;
    }

    public static String getBookDir(Book b) {
        String result = "";

        BookType bt = b.getBookType();

        if (bt == BookType.TXT) {
            // TXT and PDFV2 books sit directly in the app root folder.
            result = getBookDefaultDir();
        } else if (bt == BookType.PDFV2) {
            result = getBookDefaultDir();
        } else {
            // Every other type, PDF included, gets its own folder named by book ID under the unzip
            // directory, ending in '/'.
            result = getBooksUnzipPath() + b.getBookID() + "/";
        }

        return result;
    }

    /**
     * 给定目录 ， 返回一个唯一不重复的目录地址
     * @param dir
     * @return
     */
    public static String getTimestampedPath(String dir) {

        // Works on the parent of dir: both "/a/b/" and "/a/b" give "/a/" followed by the current
        // time in milliseconds, with no trailing '/'. A dir with no '/' at all yields the bare
        // timestamp.
        if (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }

        int idx = dir.lastIndexOf("/");

        String baseDir = dir.substring(0, idx + 1);

        return baseDir + System.currentTimeMillis();
    }

    public static String getKeyDirPath() {
        return keyDirPath;
    }

    public static String getBookKeyPath(Book b) {
        // A non-empty nbk value on the book is returned as the key path. Otherwise BookKeyUtil
        // derives it, and it is also called when b is null.
        if (b != null && StringUtil.isNotEmpty(b.getNbk())) {
            return b.getNbk();
        }
        return BookKeyUtil.getBookKey(b);
    }

    public static String getBookFilePath(Book book) {

        String result = null;

        BookType bt = book.getBookType();

        // PDF yields a directory rather than a file; UMD and EBK2 stay as one file, like EPUB.
        // UNKNOW and any unlisted type return null.
        if (bt == BookType.TXT) {
            result = getTxtFilePath(book);
        } else if (bt == BookType.EPUB) {
            result = getEpubDirPath(book);
        } else if (bt == BookType.PDF) {
            result = getBookDir(book);
        } else if (bt == BookType.PDFV2 || bt == BookType.UMD || bt == BookType.EBK2) {
            result = getEpubDirPath(book);
        } else if (bt == BookType.UNKNOW) {
            Logger.w(TAG, "UnKnow BookType,book.id=" + book.getBookID() + " book.title=" + book.getBookTitle());
        }

        return result;
    }

    public static String getTxtFilePath(Book book) {
        String fn = StringUtil.getFileName(book.getBookURL());

        int idx = fn.lastIndexOf(".");
        // Only the part from the last dot is compared, lowercased. So "x.YLTXT" gets ".yltxte"
        // appended, giving "x.YLTXT.yltxte", while "x.txt" stays unchanged.
        String ext = fn.substring(idx).toLowerCase();
        String extStr = "";
        if (ext.startsWith(".yltxt")) {
            extStr = ".yltxte";//加密文件，追加 .yltxte 后缀
        }

        return getBookDefaultDir() + fn + extStr;
    }

    public static String getEpubDirPath(Book book) {
        String fn = StringUtil.getFileName(book.getBookURL());
        // Falls back to the name of the temporary import file when the URL yields none, then to
        // "unknow", so the result always has a file name after the root.
        if (fn == null || fn.trim().length() == 0) {
            fn = StringUtil.getFileName(book.getTmpImportFilePath());
        }
        fn = (fn == null || fn.trim().length() == 0) ? "unknow" : fn;
        return getBookDefaultDir() + fn;
    }

    public static String getAdvCachePath(Advert adv) {
        String advFileKey = FileNameUtil.toLowerMd5(adv.getCoverUrl());

        // The key comes from the cover URL, so adverts that share a cover also share a cache file.
        return cachePath + "adv_loc_" + advFileKey + ".x";
    }

    public static String getKeyInfoPath(String bkURL) {
        // Returns null whenever getFileNameFromUrl does. Otherwise, e.g. "a/b/Book.EPUB" gives
        // keyDirPath + "book.epub.kinfo2".
        String fn = getFileNameFromUrl(bkURL);
        if (fn == null) {
            return null;
        }
        return getKeyDirPath() + fn + ".kinfo2";
    }

    /**
     * 获取书籍阅读记录存放路径
     *
     * @return
     */
    public static String getBookReadRecordPath() {
        return confPath + "book_read_record.conf";
    }

    /**
     * 获取书签存放路径
     *
     * @return
     */
    public static String getBookMarkPath() {
        return confPath + "book_mark.conf";
    }


    /**
     * 获取书籍分类存放路径
     *
     * @return
     */
    public static String getBookGroupPath() {
        return confPath + "book_group.conf";
    }

    public static String getFileNameFromUrl(String newURL) {
        if (newURL == null || newURL.trim().length() == 0) {
            return null;
        }

        // Lowercasing happens before the split, so any name returned is lowercase.
        newURL = newURL.trim().toLowerCase();

        // Null for blank input, for a trailing '/', and for input without any '/'. For example,
        // "a/b/C.txt" gives "c.txt", while "C.txt" gives null.
        if (newURL.endsWith("/")) {
            return null;
        }

        int idx = newURL.lastIndexOf("/");

        if (idx < 0) {
            return null;
        }

        return newURL.substring(idx + 1);
    }

    public static String getXpathPath() {
        return onlinePath + "xpath.dat";
    }

    /**
     * 获取在线读书的存放目录
     *
     * @param bookID
     * @return
     */
    public static String getBookOnlinePath(String bookID) {
        return onlinePath + bookID + "/";
    }

    private static String getOnlineHashDir(String dirName) {
        // The folder name is the String hash of "_" + dirName's hash + "_". String.hashCode is
        // fixed by the language, so the name stays the same between runs. For example, "a" hashes
        // to 97 and "_97_" hashes to 2886722, giving onlinePath + "2886722/". Negative hashes keep
        // their minus sign.
        int dirHashCode = String.valueOf("_" + dirName.hashCode() + "_").hashCode();
        return onlinePath + dirHashCode + "/";
    }

    // 在线读书，存放dat文件
    public static String getOnlineDatPath(String bookID, String datName) {
        // Unlike dat3 files, these sit in the book's plain ID folder.
        return getBookOnlinePath(bookID) + datName + ".dat";
    }

    // 在线读书，存放dat3文件
    public static String getOnlineDat3Path(String bookID, String datName) {
        // The file name is hashed the same way as the folder, so dat3 files live under the hashed
        // folder from getOnlineHashDir, not under getBookOnlinePath.
        int datHashCode = String.valueOf("_" + datName.hashCode() + "_").hashCode();
        return getOnlineHashDir(bookID) + datHashCode + ".dat3";
    }

    /**
     * 在线读书，章节列表缓存文件名
     *
     * @return
     */
    public static String getChapterInfoListPath(String bookID) {
        return getBookOnlinePath(bookID) + "chapter_info_list.online";
    }

    public static String getChapterReadRecordPath(String bookID) {
        return getBookOnlinePath(bookID) + "chapter_info_read_record.online";
    }

    /**
     * 购买的章节
     *
     * @return
     */
    public static String getBuyedListPath(String bookID) {
        return getBookOnlinePath(bookID) + "buyed_list.dat";
    }

    /**
     * app 开启广告购买功能，是否自动购买
     *
     * @param bookID
     * @return
     */
    private static String getAdvertBuyFlagAutoPath(String bookID) {
        return getBookOnlinePath(bookID) + "advert_buy_flag_auto.dat";
    }


    /**
     * 缓存用
     */
    private volatile static Map<String, String> advertAutoBuyCache = new HashMap<>();

    /**
     * Writes the flag to memory and as a "1"/"0" file in the book's online folder. Turning it on
     * switches online auto-buy off. That call passes false, so it never calls back here and the
     * pair cannot loop.
     */
    public static void setAdvertAutoBuyFlag(String bookID, boolean autoBuy, String source) {

        Logger.e(TAG, "setAdvert_AutoBuy_Flag(),bookId=" + bookID + ",autoBuy=" + autoBuy+",from="+source);

        try {
            // The cache is updated before the file write, so within this process the new value is
            // reported even if the write throws.
            advertAutoBuyCache.put(bookID, String.valueOf(autoBuy));
            String path = getAdvertBuyFlagAutoPath(bookID);
            FileUtil2.mkDir(getBookOnlinePath(bookID));
            FileUtil2.saveFileForText(path, autoBuy ? "1" : "0");

            if (autoBuy) {
                setOnLineAutoBuyFlag(bookID, false);
            }

        } catch (Exception e) {
            Logger.e(TAG, "setAdvert_AutoBuy_Flag(),bookId=" + bookID + ",配置写入出错~", e);
            e.printStackTrace();
        }
    }

    /**
     * 获取广告购买是否自动购买
     *
     * @return
     */
    public static boolean getAdvertAutoBuyFlag(String bookID) {


        // Cached values are the strings "true" and "false", parsed back with Boolean.valueOf.
        if (advertAutoBuyCache.containsKey(bookID)) {
            String txt = advertAutoBuyCache.get(bookID);
            boolean isAutoBuy = Boolean.valueOf(txt);

            Logger.e(TAG, "get_Advert_AutoBuy_Flag(a),bookId=" + bookID + ",autoBuy=" + isAutoBuy);

            return isAutoBuy;
        }

        String path = getAdvertBuyFlagAutoPath(bookID);

        File file = new File(path);

        // A missing, empty or non-regular file answers false without caching, so the file is
        // checked again on the next call.
        if (!file.exists() || file.length() == 0 || !file.isFile()) {
            Logger.e(TAG, "get_Advert_AutoBuy_Flag(b),bookId=" + bookID + ",autoBuy=false");
            return false;
        }

        boolean isAuto = false;

        try {
            String txt = FileUtil2.getFileForText(path);
            // Only the exact text "1" counts as on. A read error leaves false, and that result is
            // cached below.
            isAuto = "1".equals(txt);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        Logger.e(TAG, "get_Advert_AutoBuy_Flag(c),bookId=" + bookID + ",autoBuy=" + isAuto);

        advertAutoBuyCache.put(bookID, String.valueOf(isAuto));

        return isAuto;
    }


    public static String getBuyFlagAutoPath(String bookID) {
        return getBookOnlinePath(bookID) + "buy_flag_auto.dat";
    }

    /**
     * 设置在线自动购买标记
     *
     * @param autoBuy
     */
    public static void setOnLineAutoBuyFlag(String bookID, boolean autoBuy) {
        try {
            String path = getBuyFlagAutoPath(bookID);
            // The book's online folder is created first, since the flag file lives inside it.
            FileUtil2.mkDir(getBookOnlinePath(bookID));
            FileUtil2.saveFileForText(path, autoBuy ? "1" : "0");

            // Keeps the two modes exclusive: turning online auto-buy on clears the advert flag
            // both in the cache and on disk.
            if (autoBuy) {
                setAdvertAutoBuyFlag(bookID, false, "PathUtil.setOnLineAutoBuyFlag()");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * 读取在线自动购买标记,与 setOnLineAutoBuyFlag 对应. With no saved flag for the book it is on,
     * as the buy screens show it; a saved "0" is off.
     */
    public static boolean isAutoBuy(String bookID) {
        String path = getBuyFlagAutoPath(bookID);
        return !FileUtil2.fileExist(path) || "1".equals(FileUtil2.getFileForText(path));
    }

    public static String getOnlinePath() {
        return onlinePath;
    }

    /**
     * 在线读书，章节目录是否已缓存
     */
    public static boolean isChapterCached(String bookID) {
        // The mere existence of the chapter list file counts as cached; its content is not
        // checked.
        return FileUtil2.fileExist(getChapterInfoListPath(bookID));
    }

    /**
     * 是否有已购买章节
     */
    public static boolean isBookPurchased(String bookID) {
        // True as soon as a purchased-list file exists for the book, whatever it holds.
        return FileUtil2.fileExist(getBuyedListPath(bookID));
    }

    /**
     * 有声书章节的本地mp3文件
     */
    public static String getChapterMp3Path(String bookID, String chapterID) {
        return getBookOnlinePath(bookID) + chapterID + ".mp3";
    }

    /**
     * 书籍解密后的临时文件
     */
    public static String getTempPath(Book book) {
        // 明文 txt 不解密(CreatContent.decryptBook 原样返回),读的就是书籍文件本身
        String url = book.getBookURL();
        // The URL is trimmed and lowercased before the check, so " X.TXT " also counts as plain
        // text.
        if (url != null && url.trim().toLowerCase().endsWith(".txt")) {
            return getTxtFilePath(book);
        }
        return tempPath + StringUtil.getFileName(url);
    }

    /**
     * 获取友盟配置data路径
     *
     * @return
     */
    public static String getUmengUserCenterCfgPath() {
        return cachePath + "umeng_user_center_cfg.dat";
    }

    public static String getAppDirName() {
        // Special channels get a subfolder named by the package suffix, e.g. suffix "lite" gives
        // "AIReader/lite/". An empty suffix keeps "AIReader/".
        String result = "AIReader/";
        if (isSpecialChannel()) {
            String suffix = getAppSuffix();

            if (StringUtil.isNotEmpty(suffix)) {
                result = "AIReader/" + suffix + "/";
            }
        }

        return result;
    }

    public static String getAppSuffix() {
        String packageName = SupperApplication.getInstance().getPackageName();
        // split takes a regex, so the dot is escaped. For example, "a.b.c" yields "c".
        String[] tArr = packageName.split("\\.");
        if (tArr.length == 0) {
            return "";
        }

        return tArr[tArr.length - 1];
    }

    /**
     * WeChat Pay is offered only when the WeChat app is installed, as the recharge screens check.
     */
    public static boolean isWxPayAvailable() {
        try {
            // getPackageInfo throws when the package is not installed, and any exception here is
            // read as not installed.
            SupperApplication.getInstance().getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Sharing to WeChat needs the WeChat app too.
     */
    public static boolean isWeChatShareDisabled() {
        // True exactly when isWxPayAvailable returns false.
        return !isWxPayAvailable();
    }

    public static boolean isDefaultChannel() {
        return (SettingService.getAppType() == 0);
    }

    public static boolean isSpecialChannel() {
        int appType = SettingService.getAppType();
        // appType 3 and any value outside 0 to 7 count as neither the default nor a special
        // channel.
        return appType == 1 || appType == 2 || appType == 4 || appType == 5 || appType == 6 || appType == 7;
    }


    public static String getConfPath(){
        return confPath;
    }

    public static String getConfFilePath(String name){
       return getConfPath() + name + ".dat";
    }

    public static String getExternalRootPath() {
        // Built straight from device storage, ignoring the base path set by init.
        return Environment.getExternalStorageDirectory() + "/";
    }


    public static String getBackupZipPath() {
        String userAgent = StringUtil.toLowerCase("backup_sx_yj.zip");
        StringBuilder stringBuilder = new StringBuilder(Environment
                .getExternalStorageDirectory().getPath());
        String result = stringBuilder.toString();
        // A '/' is inserted only when the storage root lacks one, so the zip lands directly at the
        // device storage root, independent of init.
        if (StringUtil.isNotEmpty(result) && !result.endsWith("/")) {
            stringBuilder.append("/");
        }
        return stringBuilder.toString() + userAgent;
    }

    public static String getCoverCachePath(String cid) {
        // Same naming as getCachePathForId, so the same ID gives the same file.
        return cachePath + cid + "jpgx";
    }

    public static boolean isAvailable(String path){
        return true;
    }

}
