package essay;

import java.util.List;
import java.io.Serializable;

public class ApiResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String baseResponse;
    private List<ApiResult.Item> items;

    public String getBaseResponse() {
        return baseResponse;
    }

    public List<ApiResult.Item> getItems() {
        return items;
    }
}
