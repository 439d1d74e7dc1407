/*
 * Serializable exact-search hit that is either a book or an image with a jump target, depending on
 * type, along with its position, description and read count. buildUploadParams turns it into a
 * parameter map.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 精确搜索结果
 */
public class QueryItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private int type;
    private String img;
    private JumpTarget land;
    private BookSummary book;
    private int position;
    private String desc;
    private int readNum;

    public int getPosition() {
        return position;
    }

    public String getImg() {
        return img;
    }

    public int getType() {
        return type;
    }

    public JumpTarget getLand() {
        return land;
    }

    public BookSummary getBook() {
        return book;
    }

    public String getDesc() {
        return desc;
    }

    public int getReadNum() {
        return readNum;
    }

    public Map<String, Object> buildUploadParams(){
        Map<String, Object> params = new HashMap<String, Object>();
        // types 1 and 4 are image results that upload their image and jump target
        if(type!=1&&type!=4){
            // Any type other than 1 or 4 reads book.getId(), so book must be non-null for those
            // types.
            params.put("book_id",book.getId());
        }else{
            params.put("URL",img);
            // Puts the JumpTarget object itself into the map, not its text.
            params.put("land",land);
        }
        // Added for every type: type 2 at position 3 gives book_id and position 3.
        params.put("position",position);
        return params;
    }

}
