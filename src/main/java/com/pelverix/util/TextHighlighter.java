/*
 * Builds SpannableStringBuilder text for TextViews. setDescription collects the bracketed titles
 * in a comment, plus an optional "@nickname " prefix, through findMatches. buildHighlightSpans
 * then turns each one into a coloured ClickableSpan that sends taps to the view's
 * OnHighlightTextListener. The static highlight methods only colour search keywords, with empty
 * click handlers. setRelativeTime writes a Chinese relative or calendar time straight into a
 * TextView.
 */
package com.pelverix.util;

import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelverix.widget.ExpandableSpanTextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 字符串处理工具类
 *
 */
public class TextHighlighter {


    /**
     * Read by the spans from buildHighlightSpans every time they draw, so changing it recolours
     * existing spans on their next redraw.
     */
    private boolean nightMode = false;

    public void setNightMode(boolean nightMode) {
        this.nightMode = nightMode;
    }

    /**
     * 对TextView用特殊样式设置文本
     *
     */
    private SpannableStringBuilder buildHighlightSpans(String spanOriginalText,
                                                       final String replyId, ArrayList<String> testValues) {
        SpannableStringBuilder spanRet = new SpannableStringBuilder(); // 用于返回
        spanRet.append(spanOriginalText);

        if (testValues != null && testValues.size() != 0) {

            for (final String item : testValues) {

                // Each item is spanned at its first occurrence only, so a title that appears twice
                // gets two spans over the same range. Every item comes from this text, so the
                // index is never -1.
                int testValueIndex = spanOriginalText.indexOf(item);

                spanRet.setSpan(new ClickableSpan() {
                            @Override
                            public void onClick(View textview) {
                                final ExpandableSpanTextView textView;
                                // Taps that reach any view other than an ExpandableSpanTextView,
                                // or one with no listener, are ignored.
                                if (textview instanceof ExpandableSpanTextView) {
                                    textView = (ExpandableSpanTextView) textview;
                                } else {
                                    textView = null;
                                }
                                if (textView == null) {
                                    return;
                                }
                                final ExpandableSpanTextView.OnHighlightTextListener highlightTextListener = textView.getOnHighlightTextListener();
                                if (highlightTextListener == null) {
                                    return;
                                }
                                // Only the reply header starts with "@", because regex matches
                                // start with a bracket or "|". Removing the "@" from "@nick "
                                // leaves "nick " with its trailing space.
                                if (item.startsWith("@")) {
                                    if (replyId == null) {
                                        return;
                                    }
                                    final String name = item.substring(1, item.length());
                                    highlightTextListener.onUserClick(name, replyId);
                                } else {
                                    highlightTextListener.onTextClick(item);
                                }
                            }

                            @Override
                            public void updateDrawState(TextPaint ds) {
                                super.updateDrawState(ds);
                                // The colour is chosen at draw time from the outer nightMode
                                // field, not when the span is created.
                                if (nightMode) {
                                    ds.setColor(0xFF2A4A74);
                                } else {
                                    ds.setColor(0xFF529BFF);
                                }
                                ds.setUnderlineText(false);
                            }
                        }, testValueIndex, testValueIndex + item.length(),
                        0);
            }
        }
        return spanRet;
    }

    // 传递时间
    public static void setRelativeTime(long createTime, TextView tv) {

        // A createTime in the future gives a negative gap, so the TextView is left unchanged.
        long now = System.currentTimeMillis();
        long timeGap = now - createTime;
        if(timeGap<0){
            return;
        }

        // The pattern puts the year at 0-4, the month at 5-7 and the day at 8-10, and the
        // substrings below slice the fields by position, which relies on a four-digit year. Both
        // dates use the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日,HH:mm");
        java.util.Date fdate = new java.util.Date(createTime);
        java.util.Date tdate = new java.util.Date(now);

        String Fdate = sdf.format(fdate).toString();
        String Tdate = sdf.format(tdate).toString();
        int fromYear = Integer.parseInt(Fdate.substring(0, 4));
        int toYear = Integer.parseInt(Tdate.substring(0, 4));

        int yearDiff = toYear - fromYear;
        if (yearDiff == 0) {
            // 同一年份
            if (timeGap < 1000 * 60 * 60) {
                // 一小时内
                int minutes = (int) (timeGap / 1000 / 60);
                // Minutes are truncated: a 90 s gap shows "1分钟前", and anything under a minute
                // shows "0分钟前".
                tv.setText(minutes + "分钟前");
            } else {
                int fmonth = Integer.parseInt(Fdate.substring(5, 7));
                int tmonth = Integer.parseInt(Tdate.substring(5, 7));

                int fday = Integer.parseInt(Fdate.substring(8, 10));
                int tday = Integer.parseInt(Tdate.substring(8, 10));

                int fm_ = fmonth - tmonth;
                int td_ = tday - fday;
                // Same month and day shows truncated hours, so a gap of 3 h 59 min shows "3小时前".
                if (fm_ - 0 == 0 && td_ - 0 == 0) {
                    // 是同一天
                    int hour = (int) (timeGap / 1000 / 60 / 60);
                    tv.setText(hour + "小时前");
                } else {
                    // 同一年不同天
                    tv.setText(Fdate.substring(5, 11));
                }
            }

        } else if (yearDiff >= 1) {
            // An earlier year shows the first 11 characters, "yyyy年MM月dd日". The same-year branch
            // drops the year with substring(5, 11), which gives "MM月dd日".
            tv.setText(Fdate.substring(0, 11));
        }
    }

    // 处理特殊字段

    /**
     * 设置高亮文字内容
     *
     * @param description
     */
    public void setDescription(String description, final String replyId, String replyNickName, TextView contentView) {
        // An empty description shows a fixed default text with no spans.
        if (CommonUtil.StringUtil.isEmpty(description)) {
            contentView.setText("好书，值得一看。");
            return;
        }

        final String descText = description.trim();

        ArrayList<String> testValues = new ArrayList<>();

        // The first class matches 《, [ or |. The lazy group then runs to the first ], | or 》.
        // Example: in "看《三体》" the whole match, brackets included, is "《三体》".
        String regex = "[《|\\[](.*?)[\\]|》]";

        findMatches(testValues, descText, regex);
        String finalStr = descText;
        // The header is added last to testValues but placed at index 0 of the shown text.
        if (CommonUtil.StringUtil.isNotEmpty(replyNickName)) {
            String iHeader = "@" + replyNickName + " ";
            testValues.add(iHeader);
            finalStr = iHeader + finalStr;
        }
        // Without this movement method the ClickableSpans would not receive taps.
        contentView.setMovementMethod(ExpandableSpanTextView.ClickableMovementMethod.getInstance());
        contentView.setText(buildHighlightSpans(finalStr, replyId, testValues));

    }


    //匹配到的结果存在testValues集合中
    private void findMatches(ArrayList<String> testValues, String str, String regex) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            String value = matcher.group(0);
            testValues.add(value);
        }
    }

    /**
     * 处理搜索高亮：仅高亮处理第一个
     *
     * @param str
     * @param keywords
     * @return
     */
    public static SpannableStringBuilder highlightFirst(String str, String keywords, final int color) {
        // Tries the exact keyword first and then the keyword with punctuation stripped, spanning
        // only the first hit. Example: "三体！" is not found in "三体全集", but the stripped "三体" is
        // found at 0.
        int keyStart = str.indexOf(keywords);
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(str);
        if (keyStart == -1) {
            keywords = stripPunctuation(keywords);
            keyStart = str.indexOf(keywords);
        }
        if (keyStart == -1) {
            return style;
        }
        style.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(color);
                ds.setUnderlineText(false);
            }
        }, keyStart, keyStart + keywords.length(), 0);
        return style;
    }

    /**
     * 去除标点符号(中英文)
     *
     * @param str
     * @return
     */
    public static String stripPunctuation(String str) {
        String after = "";
        try {
            // Removes each character listed in the class. If that throws or leaves an empty
            // string, the input is returned unchanged.
            after = str.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……& amp;*（）——+|{}【】‘；：”“’。，、？|-]", "");
        } catch (Exception e) {

        }
        if (!CommonUtil.StringUtil.isEmpty(after)) {
            return after;
        }
        return str;
    }

    /**
     * 关键字高亮显示
     *
     * @param target 需要高亮的文字
     * @param color  高亮颜色
     */
    public static SpannableStringBuilder highlightAll(String target, final String[] selectWords, final int color) {
        // Each word gets a span only at its first occurrence; a word that does not occur is skipped.
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(target);
        if (selectWords == null || selectWords.length == 0) {
            return style;
        }
        for (final String word : selectWords) {
            int startIndex = target.indexOf(word);
            if (startIndex < 0) {
                continue;
            }
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, startIndex, startIndex + word.length(), 0);
        }
        return style;
    }

    public static SpannableStringBuilder highlightSequence(String target, final String[] selectWords, final int color) {
        SpannableStringBuilder style = new SpannableStringBuilder();
        style.append(target);
        if (selectWords == null || selectWords.length == 0) {
            return style;
        }
        // The next word is searched after the end of the previous one when that one was found.
        // For example, "x ab ab" with words ab, ab gives spans at 2 and 5.
        int startIndex = -1;
        for (int i = 0; i < selectWords.length; i++) {
            final String word = selectWords[i];
            if (startIndex >= 0) {
                startIndex = target.indexOf(word, startIndex + selectWords[i - 1].length());
            } else {
                // After a miss, startIndex is -1, so the next word is searched again from the
                // start of the text.
                startIndex = target.indexOf(word);
            }
            if (startIndex < 0) {
                continue;
            }
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {

                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, startIndex, startIndex + word.length(), 0);
        }
        return style;
    }
}
