package essay;

import java.io.Serializable;

public class EssayRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private int data;

    public int getData() {
        return data;
    }

    private String appsid;

    public void setAppsid(String appsid) {
        this.appsid = appsid;
    }
    private String token;

    public void setToken(String token) {
        this.token = token;
    }
}
