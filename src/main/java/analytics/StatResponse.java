package analytics;

import java.io.Serializable;

public class StatResponse implements Serializable {

    private static final long serialVersionUID = 1L;

}
