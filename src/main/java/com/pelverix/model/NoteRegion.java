/*
 * Rectangle bounds as float start and end X and Y, tied to a BookNote and a flag saying whether
 * the region is a note tag. Everything is set once in the constructor and read through getters.
 */
package com.pelverix.model;

public class NoteRegion {

    private float startX;

    private float endX;

    private float startY;

    private float endY;

    private boolean isNoteTag;

    /**
     * Package-private, so other classes in com.pelverix.model can read or replace this note
     * directly, bypassing the constructor.
     */
    BookNote ppr=null;

    public NoteRegion(float startX,float endX,float startY,float endY,BookNote ppr,boolean isNoteTag){
        this.startX=startX;
        this.endX=endX;
        this.startY=startY;
        this.endY=endY;
        this.ppr=ppr;
        this.isNoteTag=isNoteTag;
    }

    public float getStartX() {
        return startX;
    }

    public float getEndX() {
        return endX;
    }

    public float getStartY() {
        return startY;
    }

    public float getEndY() {
        return endY;
    }

    public BookNote getPpr() {
        return ppr;
    }

    public boolean isNoteTag() {
        return isNoteTag;
    }
}
