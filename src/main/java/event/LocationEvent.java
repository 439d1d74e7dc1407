package event;

import java.io.Serializable;

public class LocationEvent implements Serializable {

    private static final long serialVersionUID = 1L;

}
