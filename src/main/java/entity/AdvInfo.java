package entity;

import java.io.Serializable;

public class AdvInfo implements Serializable {

    private static final long serialVersionUID = 1L;

}
