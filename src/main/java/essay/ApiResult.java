/*
 * A serializable holder for a feed answer: a status code and a list of items whose data field is
 * raw JSON text that the caller still has to parse.
 */
package essay;

import java.util.List;
import java.io.Serializable;

/**
 * 信息流结果: the answer's status and its items, each holding the JSON text of one Essay.
 */
public class ApiResult implements Serializable {

    /**
     * A fixed id keeps serialized copies readable as long as the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private BaseResponse baseResponse;
    private List<ApiResult.Item> items;

    public BaseResponse getBaseResponse() {
        return baseResponse;
    }

    public List<ApiResult.Item> getItems() {
        return items;
    }

    public static class BaseResponse implements Serializable {

        private static final long serialVersionUID = 1L;

        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }
    }

    public static class Item implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Raw JSON text, not parsed here.
         */
        private String data;

        public String getData() {
            return data;
        }
    }
}
