package essay;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

/**
 * 信息流请求: the body of the content-feed request, the app's id and token and the page of the
 * categories to load. Pages count from 1.
 */
public class EssayRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String appsid;
    private String token;
    private Data data = new Data();

    public static EssayRequest getDefault(Context context) {
        EssayRequest request = new EssayRequest();
        request.resetIndex();
        return request;
    }

    public Data getData() {
        return data;
    }

    public void setAppsid(String appsid) {
        this.appsid = appsid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Back to the first page.
     */
    public void resetIndex() {
        data.contentParams.pageIndex = 1;
    }

    /**
     * On to the next page.
     */
    public void nextIndex() {
        data.contentParams.pageIndex++;
    }

    public static class Data implements Serializable {

        private static final long serialVersionUID = 1L;

        private ContentParams contentParams = new ContentParams();

        public ContentParams getContentParams() {
            return contentParams;
        }
    }

    public static class ContentParams implements Serializable {

        private static final long serialVersionUID = 1L;

        private int pageIndex = 1;
        private List<String> catIds;

        public int getPageIndex() {
            return pageIndex;
        }

        public void setCatIds(List<String> catIds) {
            this.catIds = catIds;
        }
    }
}
