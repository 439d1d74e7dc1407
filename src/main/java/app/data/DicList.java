package app.data;

import java.io.Serializable;

public class DicList implements Serializable {

    private static final long serialVersionUID = 1L;


    private String dics;

    public String getDics() {
        return dics;
    }
}
