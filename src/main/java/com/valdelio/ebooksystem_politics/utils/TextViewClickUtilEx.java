/*
 * Makes only chosen words or patterns in a TextView clickable, colors the first occurrence of
 * curWord and colors a selected range. setTextViewClickable runs three steps in a fixed order.
 * First, highlightCurWord rebuilds the text from its plain string and so drops old spans. Next,
 * highlightUserSelectedWord or highlightPos copies the current spans and adds one more color.
 * Last, makeClickable attaches ClickableSpans to each match found by getIndices. A click stores
 * the word and its range, reruns setTextViewClickable so the color follows it, then calls the
 * listener. resetTextViewClickState clears the stored selection and repeats only the first and
 * last steps.
 */
package com.valdelio.ebooksystem_politics.utils;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextViewClickUtilEx {
    private final String TAG = "TextViewClickUtil";

    //<editor-fold desc="属性">
    private String curWord = null;
    /**
     * Opaque magenta in ARGB, used for curWord.
     */
    private int curWordColor = 0xffff00ff;
    private boolean shouldHighlightCurWord = true;

    /**
     * Words or regular expressions whose matches become clickable; null or empty leaves the text
     * without click spans.
     */
    private List<String> selectableWords = null;

    private String userSelectedWord = null;
    /**
     * Opaque green in ARGB, used for the clicked or explicitly given range.
     */
    private int userSelectedWordColor = 0xff00ff00;
    /**
     * Overwritten on each click with the TextView's current text color.
     */
    private int userUnselectedWordColor = 0xff000000;

    private TextView curTextView = null;

    /**
     * Range of the last click, -1 when cleared; when set, it takes priority over searching for
     * userSelectedWord.
     */
    private int lastClickStart = -1;
    private int lastClickEnd = -1;

    private TextViewClickListener textViewClickListener = null;
    //</editor-fold>

    //<editor-fold desc="类 TextViewClickListener ">
    public interface TextViewClickListener {
        /**
         * Called after a click, once the text has been rebuilt with the new selection.
         */
        void onWordClicked(TextViewClickUtilEx textViewClickUtilEx);
    }
    //</editor-fold>

    //<editor-fold desc="构造函数">
    public TextViewClickUtilEx(TextView tw
            , String curWord
            , int curWordColor
            , boolean shouldHighlightCurWord
            , List<String> selectableWords
            , String userSelectedWord
            , int userSelectedWordColor
            , TextViewClickListener textViewClickListener) {
        // Only stores settings; nothing is drawn until setTextViewClickable is called.
        setCurTextView(tw);


        setCurWord(curWord);
        setCurWordColor(curWordColor);
        setShouldHighlightCurWord(shouldHighlightCurWord);

        setSelectableWords(selectableWords);
        setUserSelectedWord(userSelectedWord);
        setUserSelectedWordColor(userSelectedWordColor);

        setTextViewClickListener(textViewClickListener);
    }
    //</editor-fold>

    //<editor-fold desc="私有方法">
    private boolean highlightCurWord(TextView tw) {
        if (tw == null)
            return false;
        String textViewStr = tw.getText().toString();

        SpannableStringBuilder style = new SpannableStringBuilder(textViewStr);

        if (textViewStr == null || textViewStr.equals("") || curWord == null || curWord.equals("")) {
            tw.setText(style, TextView.BufferType.SPANNABLE);
            return true;
        }

        //set other words color , ignoring case
        if (getShouldHighlightCurWord()) {
            int startCurWord = 0;
            int endCurWord = 0;
            startCurWord = textViewStr.toLowerCase().indexOf(curWord.toLowerCase());
            endCurWord = startCurWord + curWord.length();
            if (startCurWord >= 0 && endCurWord < textViewStr.length()) {
                //set color，startCurWord表示从第startCurWord到endCurWord-1字符设置setSpan
                style.setSpan(new ForegroundColorSpan(getCurWordColor()), startCurWord, endCurWord, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        tw.setText(style, TextView.BufferType.SPANNABLE);

        return true;
    }

    private boolean highlightUserSelectedWord(TextView tw) {
        if (tw == null)
            return false;
        String textViewStr = tw.getText().toString();

        // Copying from getText() rather than the string keeps the curWord color added by
        // highlightCurWord.
        SpannableStringBuilder style = new SpannableStringBuilder(tw.getText());

        // Uses the stored click range when set. Otherwise it takes the first case-insensitive
        // occurrence of userSelectedWord and sets the end to start plus the word length.
        int startSelectedWord = getLastClickStart();
        if (startSelectedWord < 0 && userSelectedWord != null && !userSelectedWord.equals(""))
            startSelectedWord = textViewStr.toLowerCase().indexOf(userSelectedWord.toLowerCase());
        int endSelectedWord = getLastClickEnd();
        if ((endSelectedWord < 0 || endSelectedWord > textViewStr.length()) && userSelectedWord != null && !userSelectedWord.equals(""))
            endSelectedWord = startSelectedWord + userSelectedWord.length();

        // When neither a range nor a word is available, the start stays -1 and no color is added,
        // but the text is still set again.
        if (startSelectedWord >= 0 && startSelectedWord <= textViewStr.length()
                && endSelectedWord >= 0 && endSelectedWord <= textViewStr.length()) {
            style.setSpan(new ForegroundColorSpan(getUserSelectedWordColor()), startSelectedWord, endSelectedWord, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        tw.setText(style, TextView.BufferType.SPANNABLE);

        return true;
    }

    /**
     * Colors an explicit range instead of the stored one and does not record it in lastClickStart
     * or lastClickEnd. Out-of-range indices leave the text uncolored.
     */
    private boolean highlightPos(TextView tw, int startIndex, int endIndex) {
        if (tw == null)
            return false;
        String textViewStr = tw.getText().toString();
        SpannableStringBuilder style = new SpannableStringBuilder(tw.getText());

        if (startIndex >= 0 && startIndex <= textViewStr.length()
                && endIndex >= 0 && endIndex <= textViewStr.length()) {
            style.setSpan(new ForegroundColorSpan(getUserSelectedWordColor()), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        tw.setText(style, TextView.BufferType.SPANNABLE);

        return true;
    }

    /**
     * Adds a ClickableSpan over every match of every selectable word. The cast needs spannable
     * text, which the earlier setText with BufferType.SPANNABLE in highlightCurWord provides.
     * Returns false without setting the movement method when the text is empty or there are no
     * selectable words.
     */
    private boolean makeClickable(TextView tw) {
        if (tw == null)
            return false;

        String textViewStr = tw.getText().toString();
        Spannable spans = (Spannable) tw.getText();
        List<IndexInfo> indexInfoList = getIndices(textViewStr, selectableWords);
        if (indexInfoList != null && indexInfoList.size() > 0) {
            for (int i = 0; i < indexInfoList.size(); ++i) {
                IndexInfo indexInfo = indexInfoList.get(i);
                if (indexInfo == null || indexInfo.indices == null || indexInfo.indices.size() <= 0)
                    continue;
                for (int j = 0; j < indexInfo.indices.size(); ++j) {
                    IndexInfo.Index index = indexInfo.indices.get(j);
                    if (index == null || index.startIndex < 0 || index.endIndex < 0)
                        continue;
                    ClickableSpan clickSpan = getClickableSpan(getCurWord());
                    // to cause the word to be clickable
                    spans.setSpan(clickSpan, index.startIndex, index.endIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            }

            // Color of the selection highlight that covers a clicked span.
            tw.setHighlightColor(Color.GRAY);
            // Without LinkMovementMethod the spans never receive onClick.
            tw.setMovementMethod(LinkMovementMethod.getInstance());
            return true;
        }

        return false;
    }

    /**
     * Each span reads the clicked text from the TextView selection, which LinkMovementMethod sets
     * to the touched span's range.
     */
    private ClickableSpan getClickableSpan(final String curWord) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                String s = tv.getText().toString();

                String selectedString = s;

                int start = tv.getSelectionStart();
                int end = tv.getSelectionEnd();
                if (start < 0 || start >= s.length() || end < 0 || end > s.length()) {
                    return;// sometimes when click on the outside of the clickable area, tv.getSelectionStart(),tv.getSelectionEnd() may return invalid data, we will take this as a invisible click.
                }

                selectedString = tv.getText().subSequence(start, end).toString();

                //关于tw颜色等的设置，必须在setTextViewClickable之前进行，具体到这个事例中，本函数后面的setTextViewClickable覆盖了任何在此之前做的设置，所以颜色设置在本函数后面的setTextViewClickable
                //（在setTextViewClickable中进行颜色设置时该函数会采用之前设置的颜色）

                setUserSelectedWord(selectedString);
                // Fields change before setTextViewClickable so the rebuild colors the new range.
                // The listener runs after the rebuild and sees the updated text.
                setUserUnselectedWordColor(tv.getCurrentTextColor());
                setLastClickStart(tv.getSelectionStart());
                setLastClickEnd(tv.getSelectionEnd());

                Log.d(TAG, "onClick(), clickedWord: " + selectedString);

                /*上面的位置索引只是(利用ClickableSpan)把当前点击的词获取到了，但是其它不可点击的词(资料里指定这个词拿来点击）还没有高亮显示
                  所以要在本来setTextViewClickable中先把关键词高亮显示*/
                setTextViewClickable(tv);

                if (getTextViewClickListener() != null) {
                    getTextViewClickListener().onWordClicked(TextViewClickUtilEx.this);
                }

                return;
            }

            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // this remove the underline
            }
        };
    }

    /**
     * Returns every match in sourceStr as [start, end) offsets, grouped by each non-empty
     * selectable word. A word with no match still gets an entry with an empty list. Returns null,
     * not an empty list, when the text or the word list is empty.
     */
    private List<IndexInfo> getIndices(String sourceStr, List<String> selectableWords) {

        List<IndexInfo> indexInfoList = new ArrayList<IndexInfo>();

        if (sourceStr == null || sourceStr.length() <= 0 || selectableWords == null || selectableWords.size() <= 0)
            return null;

        for (String selectableWord : selectableWords) {
            if (selectableWord == null || selectableWord.equals(""))//glance over it
                continue;

            IndexInfo indexInfo = new IndexInfo(sourceStr, selectableWord, new ArrayList<IndexInfo.Index>());
            indexInfoList.add(indexInfo);

            //selectableWord 可能是正则表达式,所以需要自己找出合法的索引
            String targetWord = selectableWord;
            // Only '[', '?' and ']' are escaped, so every other metacharacter still acts as regex
            // syntax. For example, "a?b" becomes a\?b and matches the literal text a?b, while
            // "a.b" also matches "axb".
            targetWord = targetWord.replaceAll("\\[", "\\\\[");
            targetWord = targetWord.replaceAll("\\?", "\\\\?");
            targetWord = targetWord.replaceAll("\\]", "\\\\]");
            Pattern pattern = Pattern.compile(targetWord);
            Matcher matcher = pattern.matcher(sourceStr);
            // find() resumes after the previous match, so matches of one word never overlap.
            while (matcher.find()) {
                int startIndex = matcher.start();
                int endIndex = matcher.end();

                if (startIndex >= 0 && endIndex <= sourceStr.length()) {
                    IndexInfo.Index index = indexInfo.new Index();
                    index.startIndex = startIndex;
                    index.endIndex = endIndex;
                    indexInfo.indices.add(index);
                }
            }
        }

        return indexInfoList;
    }
    //</editor-fold>

    //<editor-fold desc="公有方法">
    public boolean setTextViewClickListener(TextViewClickListener l) {
        this.textViewClickListener = l;
        return true;// return true : if succeed to do the operation, return false : if failed to do the operation
    }

    /**
     * The order matters. The first step clears old spans, the second adds the selection color on
     * top, and makeClickable relies on the spannable text they leave.
     */
    public void setTextViewClickable(TextView tw) {
        setCurTextView(tw);
        highlightCurWord(tw);
        highlightUserSelectedWord(tw);
        makeClickable(tw);
    }

    /**
     * Colors the given range instead of the stored click range, without recording it.
     */
    public void setTextViewClickable(TextView tw, int startIndex, int endIndex) {
        setCurTextView(tw);
        highlightCurWord(tw);
        highlightPos(tw, startIndex, endIndex);
        makeClickable(tw);/**后两者有先后顺序，不能颠倒，否则之前设置的颜色就没了*/
    }

    /**
     * Function : clear the user selection of the given text view (or the current one if null) and make the selectable words clickable again
     * curWord指的是会被高亮显示的词
     */
    public void resetTextViewClickState(TextView tw) {
        TextView realTW = null;
        if (tw != null)
            realTW = tw;
        else
            realTW = getCurTextView();

        // When no view is given and none is stored, nothing happens.
        if (realTW != null) {
            // Clearing both the word and the range keeps later rebuilds from recoloring the old
            // selection; highlightCurWord then drops the old selection color from the text.
            setUserSelectedWord(null);
            setLastClickStart(-1);
            setLastClickEnd(-1);

            highlightCurWord(realTW);
            makeClickable(realTW);
        }
    }
    //</editor-fold>

    //<editor-fold desc="基本get()、set()">
    public String getCurWord() {
        return curWord;
    }

    public void setCurWord(String curWord) {
        this.curWord = curWord;
    }

    public int getCurWordColor() {
        return curWordColor;
    }

    public void setCurWordColor(int curWordColor) {
        this.curWordColor = curWordColor;
    }

    public boolean getShouldHighlightCurWord() {
        return shouldHighlightCurWord;
    }

    public void setShouldHighlightCurWord(boolean shouldHighlightCurWord) {
        this.shouldHighlightCurWord = shouldHighlightCurWord;
    }

    public String getUserSelectedWord() {
        return userSelectedWord;
    }

    public void setUserSelectedWord(String userSelectedWord) {
        this.userSelectedWord = userSelectedWord;
    }

    public int getUserSelectedWordColor() {
        return userSelectedWordColor;
    }

    public void setUserSelectedWordColor(int userSelectedWordColor) {
        this.userSelectedWordColor = userSelectedWordColor;
    }

    public TextView getCurTextView() {
        return curTextView;
    }

    public void setCurTextView(TextView curTextView) {
        this.curTextView = curTextView;
    }

    public TextViewClickListener getTextViewClickListener() {
        return textViewClickListener;
    }

    public int getUserUnselectedWordColor() {
        return userUnselectedWordColor;
    }

    public void setUserUnselectedWordColor(int userUnselectedWordColor) {
        this.userUnselectedWordColor = userUnselectedWordColor;
    }

    public int getLastClickStart() {
        return lastClickStart;
    }

    public void setLastClickStart(int lastClickStart) {
        this.lastClickStart = lastClickStart;
    }

    public int getLastClickEnd() {
        return lastClickEnd;
    }

    public void setLastClickEnd(int lastClickEnd) {
        this.lastClickEnd = lastClickEnd;
    }

    public List<String> getSelectableWords() {
        return selectableWords;
    }

    public void setSelectableWords(List<String> selectableWords) {
        this.selectableWords = selectableWords;
    }
    //</editor-fold>

    class IndexInfo {
        String sourceStr = null;
        String selectableWord = null;

        class Index {
            /**
             * -1 until filled; makeClickable skips any index that is still negative.
             */
            int startIndex = -1;
            int endIndex = -1;
        }

        public IndexInfo(String sourceStr, String selectableWord, List<Index> indices) {
            this.sourceStr = sourceStr;
            this.selectableWord = selectableWord;
            this.indices = indices;
        }

        List<Index> indices = null;

    }
}
