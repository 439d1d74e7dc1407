/*
 * Font choice as a label and value pair, plus two static helpers that interpret a
 * "[custom]"-prefixed font style. getFontStyleLable turns the style into a display name.
 * getTypeface loads the matching Typeface. Both fall back to a default when the style is absent or
 * unusable.
 */
package com.pelverix.model;

import android.content.Context;
import android.graphics.Typeface;

import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.core.ReaderStyle;

import commonutil.StringUtil;

import java.io.Serializable;

public class FontOption implements ListItem, Serializable {

    private static final long serialVersionUID = 1L;

    private String label,value;

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public FontOption(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Example: "[custom]/fonts/Song.TTF" loses its prefix, keeps "Song.TTF" after the last slash,
     * is lowercased to "song.ttf" and loses ".ttf", giving "song". Lowercasing first means
     * uppercase extensions are removed too. Any exception, such as a null style, is caught and
     * leaves "默认". So does "default" or any other style.
     */
    public static String getFontStyleLable(ReaderStyle style){
        String label="默认";
        try {
            String fontStyle=style.getFontStyle();
            if(fontStyle!=null&&fontStyle.startsWith("[custom]")){
                label=fontStyle.replace("[custom]","");
                label=label.substring(label.lastIndexOf("/")+1);
                label=StringUtil.toLowerCase(label);
                label=label.replace(".ttf","");
                label=label.replace(".otf","");
                label=label.replace(".ttc","");
            }else if("default".equalsIgnoreCase(fontStyle)){
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return label;
    }

    /**
     * Returns Typeface.DEFAULT for null, for "default", for any string without the "[custom]"
     * prefix, and when loading from the stripped path throws or yields null. A "[custom]" path
     * that loads successfully returns the font read from that file.
     */
    public static Typeface getTypeface(String typeFaceStyle, Context context){

        if(typeFaceStyle==null){
            return Typeface.DEFAULT;
        }
        Typeface resultTypeface=null;
        try{
            if(typeFaceStyle.equals("default")){
                resultTypeface=Typeface.DEFAULT;
            }else if(typeFaceStyle.startsWith("[custom]")){
                resultTypeface=Typeface.createFromFile(typeFaceStyle.replace("[custom]",""));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        if(resultTypeface==null){
            resultTypeface=Typeface.DEFAULT;
        }
        return resultTypeface;
    }
}
