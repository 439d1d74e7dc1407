/*
 * BaseAdapter over plain strings, each holding a name, a '+' and digits. setItems copies a new
 * list in and refreshes the view, and getView shows each string in one TextView using a holder
 * stored in the view's tag. getCountryCode and getCountryName parse the string at a position into
 * its leading digit run and the text before '+'.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverix.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PopSearchCountryAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<String> items;

    public PopSearchCountryAdapter(Context context){
        this.inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(this.items==null){
            this.items=new ArrayList<String>();
        }
    }

    /**
     * getItem does not check bounds, so a position outside 0..getCount()-1 throws
     * IndexOutOfBoundsException and never reaches the null branch.
     */
    public String getCountryCode(int position) {
        String str=(String)getItem(position);
        if(str!=null){
            return this.extractDigits(str);
        }else{
            return null;
        }
    }

    public String getCountryName(int position) {
        String str = (String) getItem(position);
        if(str!=null){
            return this.extractName(str);
        }else{
            return null;
        }
    }

    /**
     * Returns the first run of one to four digits, or an empty string when there is none. For
     * example "Name+86" gives "86", and a longer run such as "12345" yields "1234".
     */
    private String extractDigits(String number){
        Pattern pattern=Pattern.compile("([0-9]{1,4})");
        Matcher matcher=pattern.matcher(number);
        String digits=matcher.find()?matcher.group():null;
        return digits!=null?digits:"";
    }

    private String extractName(String name){
        // Keeps everything before the first '+', so "Name+81" gives "Name". A string with no '+'
        // makes indexOf return -1, and substring then throws StringIndexOutOfBoundsException.
        return name==null?"":name.substring(0,name.indexOf("+"));
    }

    /**
     * A null list is ignored and the current items stay. Otherwise the entries are copied into the
     * adapter's own list, so later changes to the caller's list do not show until setItems is
     * called again.
     */
    public void setItems(List<String> list) {
        if(list!=null){
            this.items.clear();
            for(String item:list){
                this.items.add(item);
            }
            this.notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder mHolder=null;
        // A new row is inflated once and its TextView is cached in the tag. Recycled rows reuse
        // that holder and skip findViewById.
        if (null == convertView) {
            mHolder = new CountryViewHolder();
            convertView = this.inflater.inflate(R.layout.item_login_choose_country_list, null);
            mHolder.countryText= (TextView) convertView.findViewById(R.id.item_login_choose_country_list_country);
            convertView.setTag(mHolder);
        } else {
            mHolder = (CountryViewHolder) convertView.getTag();
        }
        mHolder.countryText.setText(this.items.get(position));
        return convertView;
    }

    private static class CountryViewHolder {

        TextView countryText;

    }

}
