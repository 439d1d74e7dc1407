/*
 * Loads images into ImageViews through the shared Universal Image Loader instance, naming cache
 * files after an "id" query parameter. The display helpers append id=<name> to the image URL, and
 * the file name generator uses that id as the disk cache file name. The downloader looks for a
 * file with that name in the book directory before it goes to the network. URLs with cartoon=1 and
 * a book_id are kept in that book's own directory instead. initImageLoader must run before the
 * display helpers are used, since they all call the same ImageLoader singleton.
 */
package com.pelverix.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.pelverix.R;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.Advert;
import com.pelverix.model.Book;
import com.pelverix.model.BannerItem;
import com.pelverix.model.CategoryCard;
import com.pelverix.model.ChannelItem;
import com.pelverix.model.FriendIcon;
import com.pelverix.model.SeriesInfo;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.old.FileNameUtil;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.Md5Util;
import commonutil.StringUtil;

@SuppressWarnings("deprecation")
public class ImageLoaderUtil {

    /**
     * 初始化ImageLoader
     * 
     * @param context
     */
    public static void initImageLoader(Context context) {
    	// The book default directory is both the disk cache root and the place ImageDownloaderImpl
    	// checks for files, so both look for a named file in the same place.
    	String basePath= PathUtil.getBookDefaultDir();
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(context);
        // Loader threads run two steps below normal priority, at most four at a time, and tasks
        // are taken in FIFO order.
        config.threadPriority(Thread.NORM_PRIORITY - 2);

        config.denyCacheImageMultipleSizesInMemory();
        config.diskCacheSize(200 * 1024 * 1024);
        config.tasksProcessingOrder(QueueProcessingType.FIFO);
        // No reserve directory; file names come from createFileNameGenerator.
        config.diskCache(new CartoonDiskCache(new File(basePath),null, createFileNameGenerator()));
        config.threadPoolSize(4);
        config.imageDownloader(new ImageDownloaderImpl(context));
        ImageLoader.getInstance().init(config.build());
    }

    private static FileNameGenerator createFileNameGenerator() {
        return new FileNameGenerator() {
            @Override
            public String generate(String s) {
                String key = StringUtil.toLowerCase(s);
                boolean isHttpProtocol = key.startsWith("http:") || key.startsWith("https:");
                boolean isLocalFile = key.startsWith("file:");

                if (!isHttpProtocol && !isLocalFile) {
                    s = Md5Util.toMd5(s);
                } else if (isHttpProtocol) {
                    String id = parseQueryParams(s).get("id");
                    s = TextUtils.isEmpty(id) ? Md5Util.toMd5(s) : id;
                }
                return s;
            }

        };
    }

    public static String appendQueryParam(String url, String key, String param) {
        if (url == null || url.length() == 0) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(url);

        try {
            URL parsedUrl = new URL(url);
            String query = parsedUrl.getQuery();
            if (query == null || query.trim().length() == 0) {
                buffer.append("?" + key + "=" + param);
            } else {
                buffer.append("&" + key + "=" + param);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return buffer.toString();
    }

    /**
     * 解析查询参数 <br>
     * 只适用于简单的情况,例如 xx.png?act=xx&id=xx&type=xx
     */

    private static Map<String, String> parseQueryParams(String url) {
        // Splits the query on & and each pair on =, with no decoding. A pair without = maps to an
        // empty value, and only the text between the first and second = is kept, so a=b=c gives b.
        // A repeated key keeps its last value, and an unparsable URL yields an empty map.
        Map<String, String> map = new HashMap<String, String>();

        try {
            URL parsedUrl = new URL(url);
            String query = parsedUrl.getQuery();
            if (query != null && query.trim().length() > 0) {
                String[] arr = query.split("&");
                for (String s : arr) {
                    String[] kv = s.split("=");
                    map.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return map;
    }

    /**
     * True only when file's canonical path, with .. and links resolved, lies strictly below dir.
     * The added separator stops /data/book from matching /data/bookx/f, and the length check
     * excludes dir itself. An IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix) && path.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * True when name has no separator and is not . or ..; for 12/3, getName gives 3, so the check
     * fails. This keeps book_id to a single directory level.
     */
    private static boolean isSingleName(String name) {
        return name != null && new File(name).getName().equals(name) && !".".equals(name) && !"..".equals(name);
    }

    /**
     * Downloader that serves an existing local file for an http(s) URL with a non-empty id, and
     * otherwise falls back to the standard stream.
     */
    public static class ImageDownloaderImpl extends BaseImageDownloader {

        public ImageDownloaderImpl(Context context) {
            super(context);
        }

        @Override
        public InputStream getStream(String url, Object extra) throws IOException {
            // Only http and https URLs are inspected; for other schemes createID stays null and
            // the default stream is used.
            String lowerUrl = StringUtil.toLowerCase(url);
            boolean isHttpProtocol = lowerUrl.startsWith("http:") || lowerUrl.startsWith("https:");
            String createID = null;
            String book_id = null;
            boolean isCartoon = false;

            if (isHttpProtocol) {
                Map<String, String> params = parseQueryParams(url);
                createID = params.get("id");
                if(params.containsKey("cartoon")&& "1".equals(params.get("cartoon"))){
                    isCartoon=true;
                    book_id=params.get("book_id");
                }

            }
            if (TextUtils.isEmpty(createID)) {
                return super.getStream(url, extra);
            }

            // The id is joined straight onto the directory string, the same name the cache name
            // generator gives this URL.
            String localFilename = PathUtil.getBookDefaultDir() + createID;
            File baseDir = new File(PathUtil.getBookDefaultDir());
            if(isCartoon){
                // A book_id with a separator, or equal to . or .., skips the local lookup and
                // downloads instead.
                if (book_id != null && !isSingleName(book_id)) {
                    return super.getStream(url, extra);
                }
                localFilename= PathUtil.getBookOnlinePath(book_id)+createID;
                baseDir = new File(PathUtil.getBookOnlinePath(book_id));
            }
            File tmpFile=new File(localFilename);
            // The local file is used only if it lies inside its base directory, exists and is
            // longer than 10 bytes; a file of 10 bytes or fewer is treated as absent.
            if (isInsideDir(baseDir, tmpFile) && tmpFile.exists() && tmpFile.length()>10) {
                return new FileInputStream(tmpFile);
            }
            return super.getStream(url, extra);
        }

    }

    /**
     * 构建一个默认的DisplayImageOptions
     * 
     * @param defaultResID 默认的图像
     * @return
     */
    public static DisplayImageOptions buildDefaultDisplayOptions(int defaultResID) {
        // Falls back to ic_book_default when defaultResID is 0, and caches on disk only.
        return buildDisplayOptions(defaultResID, true, false);
    }

    /**
     * 创建DisplayImageOptions
     * 
     * @param defaultResId 默认的图像
     * @param useDefId 是否使用默认
     * @param cacheInMemory 是否缓存到内存
     * @return
     */
    public static DisplayImageOptions buildDisplayOptions(int defaultResId, boolean useDefId, boolean cacheInMemory) {

        if (defaultResId == 0) {
            defaultResId = 0;
        }
        // Without useDefId, a 0 id stays 0, and the library then shows no placeholder.
        if (useDefId && defaultResId == 0) {
            defaultResId = R.drawable.ic_book_default;
        }
        // One resource covers loading, empty URI and failure. Images always go to the disk cache,
        // go to memory only on request, decode as RGB_565 scaled exactly to the view, and fade in
        // over 400 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(defaultResId)
                .showImageForEmptyUri(defaultResId)
                .showImageOnFail(defaultResId)
                .cacheInMemory(cacheInMemory)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .imageScaleType(ImageScaleType.EXACTLY)
                .displayer(new FadeInBitmapDisplayer(400))
                .build();
        return options;
    }

    /**
     * 显示用户头像
     * 
     * @param pHost 头像的url或路径
     * @param pUserinfo 用户信息抽象对象
     * @param pHeaderImageView 头像图像
     * @return realPath 真实的路径
     */
    public static String displayUserIcon(String pHost, UserInfo2 pUserinfo, ImageView pHeaderImageView) {
        String tmp = "";

        // Returns an empty string and displays nothing when the host is empty or the user info is
        // null.
        if (StringUtil.isEmpty(pHost) || pUserinfo == null) {
            return tmp;
        }
        tmp = StringUtil.toLowerCase(pHost);
        String headIconUrl = pHost;
        // A host not starting with http, checked on the lowercased copy, is first passed through
        // ApiClient.toGoodBooksUrl.
        if (!tmp.startsWith("http")) {
            headIconUrl = ApiClient.toGoodBooksUrl(pHost);
        }

        // The name is user_ plus the MD5 of the full URL plus .jpgx, so one avatar URL maps to one
        // file. The returned path joins that name onto the book default directory, where the name
        // generator has the disk cache store it.
        tmp = "user_" + Md5Util.toMd5(headIconUrl) + ".jpgx";
        headIconUrl = appendQueryParam(headIconUrl, "id", tmp);
        String realPath = PathUtil.getBookDefaultDir() + tmp;

        AppPreferences.getHobbyLastSendTagId();

        // Same settings as buildDefaultDisplayOptions(R.drawable.ic_user_default).
        DisplayImageOptions defaultOpt = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.ic_user_default).showImageForEmptyUri(R.drawable.ic_user_default).showImageOnFail(R.drawable.ic_user_default).cacheInMemory(false).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY).displayer(new FadeInBitmapDisplayer(400)).build();

        ImageLoader.getInstance().displayImage(headIconUrl, pHeaderImageView, defaultOpt);
        return realPath;
    }

    /**
     * 显示朋友头像
     * 
     * @param pHost 头像的url
     * @param pFriendIcon 朋友大头贴信息
     * @param pHeaderImageView 显示头像的图像
     */
    public static void displayUserAvatarById(String pHost, FriendIcon pFriendIcon, ImageView pHeaderImageView) {
        // The cache name is the friend's id plus jpgx, so the file follows the friend, not the
        // URL; for id 42 the URL gains id=42jpgx.
        String headIconUrl = appendQueryParam(pHost, "id", pFriendIcon.getId() + "jpgx");
        ImageLoader.getInstance().displayImage(headIconUrl, pHeaderImageView, ImageLoaderUtil.buildDefaultDisplayOptions(R.drawable.ic_user_default));
    }

    /**
     * 显示书籍摘要的图片
     * 
     * @param pHost 图片的url
     * @param pSummary 书籍信息摘要
     * @param pBookCover 显示书籍图片的图像
     */
    public static void displayBookSummaryImage(String pHost, BookSummary pSummary, ImageView pBookCover) {
        // The cache name is the summary id plus jpgx; a 0 default gives the ic_book_default
        // placeholder.
        String url = appendQueryParam(pHost, "id", pSummary.getId() + "jpgx");
        ImageLoader.getInstance().displayImage(url, pBookCover, ImageLoaderUtil.buildDefaultDisplayOptions(0));
    }

    /**
     * 显示书籍封面
     * 
     * @param pHost 封面的url
     * @param pBook 书\分卷信息实体对象
     * @param pBookCover 书籍图像
     */
    public static void displayBookCover(String pHost, Book pBook, ImageView pBookCover) {
        // The cache name is the book id plus jpgx, so one book shares one cover file across
        // screens.
        String url = appendQueryParam(pHost, "id", pBook.getBookID() + "jpgx");
        ImageLoader.getInstance().displayImage(url, pBookCover, ImageLoaderUtil.buildDefaultDisplayOptions(0));
    }

    /**
     * 显示频道的图片
     * 
     * @param pHost 图片的url
     * @param pItem 通道条目, 包含图片的url 和 标题
     * @param pIconImageView 显示iconUrl 的imageview
     */
    public static void displayIconByUrl(String pHost, ChannelItem pItem, ImageView pIconImageView) {
        // Hashes the item's icon URL, not pHost, so the cache name changes only when that icon URL
        // changes.
        String iconUrl = appendQueryParam(pHost, "id", Md5Util.toMd5(pItem.getIconUrl()) + "jpgx");
        ImageLoader.getInstance().displayImage(iconUrl, pIconImageView, ImageLoaderUtil.buildDefaultDisplayOptions(R.drawable.ic_default_square_loading));
    }

    /**
     * 显示广告图像(长条形的)
     * 
     * @param pHost 图像的url
     * @param pBanner 广告界面元素信息
     * @param pImageView 显示广告条目背景图像的图像
     */
    public static void displayBannerImage(String pHost, BannerItem pBanner, ImageView pImageView) {
        String iconUrl = appendQueryParam(pHost, "id", Md5Util.toMd5(pBanner.getImg()) + "jpgx");
        ImageLoader.getInstance().displayImage(iconUrl, pImageView, ImageLoaderUtil.buildDefaultDisplayOptions(R.drawable.ic_book_default_hor));
    }

    /**
     * 显示书籍封面
     */
    public static void displayBookEntityImage(String pHost, PageInfoPositionRecordDao.PageInfoSummary pEntity, ImageView pBookCover) {
        // Same name form as displayBookCover: the book id plus jpgx.
        String url = appendQueryParam(pHost, "id", pEntity.getBookId() + "jpgx");
        ImageLoader.getInstance().displayImage(url, pBookCover, ImageLoaderUtil.buildDefaultDisplayOptions(0));

    }

    /**
     * 显示HashedImage
     */
    public static void displayHashedImage(String pImageHost, CategoryCard pItem, ImageView pIconImageView) {

        // The card id is hashed together with the host, so one card loaded from two hosts gets two
        // cache files.
        String imageID = appendQueryParam(pImageHost, "id", Md5Util.toMd5(pItem.getId() + "_" + pImageHost) + ".jpgx");
        ImageLoader.getInstance().displayImage(imageID, pIconImageView, ImageLoaderUtil.buildDefaultDisplayOptions(0));

    }

    // 显示系列专辑头图
    public static void displaySeriesImage(String pImageHost, SeriesInfo pItem, ImageView pIconImageView) {

        String imageID = appendQueryParam(pImageHost, "id", "spec_" + pItem.getSeriesID() + ".jpgx");
        ImageLoader.getInstance().displayImage(imageID, pIconImageView, ImageLoaderUtil.buildDefaultDisplayOptions(R.drawable.ic_book_default_hor));

    }

    /**
     * 显示广告图像(长条形的)
     * 
     * @param pHost 图像的url
     * @param pAdvert 广告信息
     * @param pImageView 显示广告条目背景图像的图像
     */
    public static void displayAdImage(String pHost, Advert pAdvert, ImageView pImageView) {
        // The name is adv_loc_ plus FileNameUtil.toLowerMd5 of the cover URL plus .jpgx.
        String iconUrl = appendQueryParam(pHost, "id", "adv_loc_" + FileNameUtil.toLowerMd5(pAdvert.getCoverUrl()) + ".jpgx");
        ImageLoader.getInstance().displayImage(iconUrl, pImageView, ImageLoaderUtil.buildDefaultDisplayOptions(R.drawable.ic_book_default_hor));
    }

    public static void displayDefaultImage(String pHost, String pDefaultImgGUID, ImageView pImageView, int defaultResID) {
        String iconUrl = appendQueryParam(pHost, "id", "default_" + FileNameUtil.toLowerMd5(pDefaultImgGUID) + ".jpgx");
        ImageLoader.getInstance().displayImage(iconUrl, pImageView, ImageLoaderUtil.buildDefaultDisplayOptions(defaultResID));
    }

    /**
     * 显示图像
     * 
     * @param url 图像的url
     * @param pImageView 显示图像的图像
     */
    public static void displayImage(String url, ImageView pImageView) {
        // A URL starting with / is made absolute first, since appendQueryParam would leave an
        // unparsable path without its id.
        if (StringUtil.isEmpty(url)) {
            return;
        }
        url = url.startsWith("/") ? ApiClient.toGoodBooksUrl(url) : url;
        displayPubImageRes(url, pImageView, R.drawable.ic_book_default);
    }

    /**
     * 显示图像, 加载中或失败时显示默认的书籍图像
     */
    public static void displayImageWithDefault(String url, ImageView pImageView) {
        // Delegates entirely to displayImage, which already uses ic_book_default.
        displayImage(url, pImageView);
    }

    /**
     * 显示公开的图像或资源
     * 
     * @param url 图像或资源的url
     * @param pImageView 显示图像或资源的图像
     * @param pDefaultRes 默认资源
     */
    public static void displayPubImageRes(String url, ImageView pImageView, int pDefaultRes) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (pImageView == null) {
            return;
        }
        // The name is pub_ plus FileNameUtil.toLowerMd5 of the URL plus jpgx, so it is keyed on
        // the URL itself.
        String tmpUrl = "pub_" + FileNameUtil.toLowerMd5(url);
        tmpUrl = appendQueryParam(url, "id", tmpUrl + "jpgx");
        ImageLoader.getInstance().displayImage(tmpUrl, pImageView, ImageLoaderUtil.buildDefaultDisplayOptions(pDefaultRes));
    }

    /**
     * 显示图像或资源. 如果加载失败, 则使用默认资源
     * 
     * @param url 图像或资源的url
     * @param pImageView 显示图像或资源的图像
     * @param pDefaultRes 默认资源
     */
    public static void displayRawImage(String url, ImageView pImageView, int pDefaultRes) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (pImageView == null) {
            return;
        }
        // No id is appended, so an http URL is cached under its own id parameter if it has one,
        // and otherwise under its MD5.
        ImageLoader.getInstance().displayImage(url, pImageView, ImageLoaderUtil.buildDefaultDisplayOptions(pDefaultRes));
    }

    /**
     * 显示图像, 带有监听器
     * 
     * @param url 图像的url
     * @param pImageView 显示图像的图像
     * @param pListener 监听器
     */
    public static void displayImageWithListener(String url, ImageView pImageView, ImageLoadingListener pListener) {
        if (StringUtil.isEmpty(url)) {
            return;
        }
        if (pImageView == null) {
            return;
        }
        String tmpUrl = "pub_" + FileNameUtil.toLowerMd5(url);
        tmpUrl = appendQueryParam(url, "id", tmpUrl + "jpgx");
        // Same pub_ naming as displayPubImageRes, but with no placeholder and the listener
        // receiving the load callbacks.
        DisplayImageOptions defaultOpt = buildDisplayOptions(0, false, false);
        ImageLoader.getInstance().displayImage(tmpUrl, pImageView, defaultOpt, pListener);
    }

    /**
     * 漫画图片缓存到对应书籍的目录中
     */
    private static class CartoonDiskCache extends UnlimitedDiskCache {
        public CartoonDiskCache(File cacheDir, File reserveCacheDir, FileNameGenerator fileNameGenerator) {
            super(cacheDir, reserveCacheDir, fileNameGenerator);
        }

        /**
         *  带有cartoon=1和book_id参数的url使用书籍目录下的文件
         * @param url url
         * @return 返回文件
         */
        @Override
        protected File getFile(String url) {
            // A cartoon URL with a non-empty, single-name book_id is stored under its generated
            // name inside that book's online directory, provided the file stays there. Other URLs
            // use the normal location.
            if(StringUtil.isNotEmpty(url)) {
                Uri uri = Uri.parse(url);
                if ("1".equals(uri.getQueryParameter("cartoon"))) {
                    String bookID = uri.getQueryParameter("book_id");
                    if (StringUtil.isNotEmpty(bookID) && isSingleName(bookID)) {
                        String fileName = fileNameGenerator.generate(url);
                        File bookFile = new File(PathUtil.getBookOnlinePath(bookID) + fileName);
                        if (isInsideDir(new File(PathUtil.getBookOnlinePath(bookID)), bookFile)) {
                            return bookFile;
                        }
                    }
                }
            }

            // If the generated name, such as an id holding ../, resolves outside cacheDir, the MD5
            // of the URL is used instead, so every default-location file stays inside cacheDir.
            File file = super.getFile(url);
            if (file != null && !isInsideDir(cacheDir, file)) {
                return new File(cacheDir, Md5Util.toMd5(url));
            }
            return file;
        }
    }

}
