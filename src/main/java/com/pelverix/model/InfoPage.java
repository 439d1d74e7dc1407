package com.pelverix.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 收支明细的一页: the records of one page and whether it is the last.
 */
public class InfoPage implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArrayList<SignedAmountRecord> infos;

    public boolean isEnd;
}
