/*
 * Holds one page of award records together with an end flag that is true when this page closes the
 * list.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class BookResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<AwardGift> awardRecords;
    private boolean end;

    public List<AwardGift> getAwardRecords() {
        return awardRecords;
    }

    public boolean isEnd() {
        return end;
    }
}
