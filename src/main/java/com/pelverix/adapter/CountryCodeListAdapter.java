/*
 * Backs a country list from a string-array resource and groups entries under header letters taken
 * from the uppercased pinyin of each entry's first character. The constructor scans the entries
 * once to record where each letter run starts, and getView repeats the same comparison to decide
 * whether a row shows its letter. Helper getters split an entry into the text before "+" and its
 * first digit run.
 */
package com.pelverix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.util.PinyinUtil;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 描述：支持国家代码和首字母
 */
public class CountryCodeListAdapter extends BaseAdapter {

    /**
     * Loaded once in the constructor from R.array.country_code_arrays; its order is the list order
     * and defines the letter runs.
     */
    private String[] countryCodes;
    private LayoutInflater inflater;
    /**
     * Maps each initial to the index where its run of entries begins; built only in the
     * constructor.
     */
    private HashMap<String, Integer> sectionIndexMap = new HashMap<>();

    public CountryCodeListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        countryCodes = context.getResources().getStringArray(R.array.country_code_arrays);
        // An index is recorded only where the initial differs from the previous entry's, so
        // initials A, A, B give A→0 and B→2. The first entry is compared with "#", which means a
        // blank first entry is not recorded. If a letter's entries form two separate runs, put
        // overwrites and the start of the later run is kept.
        for (int i = 0; i < countryCodes.length; i++) {
            String currentSectionLetter = toInitial(countryCodes[i]);
            String previousSectionLetter = i - 1 >= 0 ? toInitial(countryCodes[i - 1]) : "#";
            if (!currentSectionLetter.equals(previousSectionLetter)) {
                sectionIndexMap.put(currentSectionLetter, i);
            }
        }
    }

    public String[] getCountryCodes() {
        // Returns null rather than an empty array when the resource has no entries.
        if (countryCodes == null || countryCodes.length == 0) return null;
        return countryCodes;
    }

    public HashMap<String, Integer> getSectionIndexMap() {
        // Returns null rather than an empty map when no run start was recorded.
        if (sectionIndexMap != null && sectionIndexMap.size() > 0) return sectionIndexMap;
        return null;
    }


    /**
     * 位置所在分组(同一首字母)的第一项的位置
     */
    public int getSectionForPosition(int position) {
        // Falls back to the position itself when the map has no index for that initial.
        Integer start = sectionIndexMap.get(toInitial(countryCodes[position]));
        return start != null ? start : position;
    }

    /**
     * Returns the entry's first run of up to four digits, such as "86" from an entry like "China
     * +86", or "" if the entry has no digits. It returns null only when the array is empty.
     */
    public String getSectionLetter(int position) {
        String countryText = getCountryText(position);
        if (countryText != null) {
            return extractDigits(countryText);
        }
        return null;
    }

    /**
     * Returns the entry text before its first "+", so "China +86" gives "China " with the trailing
     * space kept.
     */
    public String getCountryCodeAt(int position) {
        String countryText = getCountryText(position);
        if (countryText != null) {
            return extractCountryName(countryText);
        }
        return null;
    }

    /**
     * 提取国际电话号码内的数字
     */
    private String extractDigits(String countryWithCode) {
        String result = null;
        // The pattern matches one to four digits, so find() takes the first digit run and cuts it
        // at four digits; "+12345" yields "1234".
        Matcher matcher = Pattern.compile("([0-9]{1,4})").matcher(countryWithCode);
        if (matcher.find()) {
            result = matcher.group();
        }
        if (result == null) result = "";
        return result;
    }

    /**
     * 提取国家名称
     */
    private String extractCountryName(String countryWithCode) {
        if (countryWithCode == null) return "";
        // An entry without "+" makes indexOf return -1, and substring then throws
        // StringIndexOutOfBoundsException.
        return countryWithCode.substring(0, countryWithCode.indexOf("+"));
    }

    /**
     * 取首字符的拼音并转为大写，空串返回"#"
     */
    public String toInitial(String name) {
        if (name == null) return "#";
        if (name.trim().length() == 0) return "#";
        // Only the first character is converted, after the null and blank checks. The PinyinUtil
        // result is uppercased so that entries compare equal as section letters.
        return PinyinUtil.toPinyin(name.substring(0, 1)).toUpperCase();
    }

    @Override
    public int getCount() {
        return countryCodes.length;
    }

    public String getCountryText(int pos) {
        String result = null;
        // Returns null for an empty array; otherwise pos must be in range, or the array access
        // throws.
        if (countryCodes.length > 0) {
            result = countryCodes[pos];
        }
        return result;
    }

    @Override
    public long getItemId(int pos) {
        // The position itself serves as the row id.
        return pos;
    }

    @Override
    public Object getItem(int pos) {
        return getCountryText(pos);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryCodeListAdapter.ViewHolder holder;
        // Only a newly inflated row looks up its two TextViews and stores them in the view's tag;
        // recycled rows reuse that cached holder.
        if (convertView == null) {
            holder = new CountryCodeListAdapter.ViewHolder();
            convertView = inflater.inflate(R.layout.item_login_choose_country_list, null);
            holder.letterView = (TextView) convertView.findViewById(R.id.item_login_choose_country_list_alpha);
            holder.countryView = (TextView) convertView.findViewById(R.id.item_login_choose_country_list_country);
            convertView.setTag(holder);
        } else {
            holder = (CountryCodeListAdapter.ViewHolder) convertView.getTag();
        }
        holder.countryView.setText(countryCodes[position]);
        //获取字符串的拼音的第一个字母
        String currentSectionLetter = toInitial(countryCodes[position]);
        // The header letter shows only on the first row of each run. The first row is compared
        // with "#", so it shows its letter unless its own initial is "#". GONE is set explicitly
        // because a recycled row may still be VISIBLE from its previous position.
        String previousSectionLetter = (position - 1) >= 0 ? toInitial(countryCodes[position - 1]) : "#";
        if (currentSectionLetter.equals(previousSectionLetter)) {
            holder.letterView.setVisibility(View.GONE);
        } else {
            holder.letterView.setVisibility(View.VISIBLE);
            holder.letterView.setText(currentSectionLetter);
        }
        return convertView;
    }


    /**
     * Caches the header and country TextViews, found once per inflated row.
     */
    private static class ViewHolder {
        TextView letterView;
        TextView countryView;
    }
}
