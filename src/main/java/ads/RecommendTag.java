package ads;

import java.io.Serializable;

public class RecommendTag implements Serializable {

    private static final long serialVersionUID = 1L;

}
