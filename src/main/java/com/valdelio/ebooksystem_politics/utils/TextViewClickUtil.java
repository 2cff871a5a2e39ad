/*
 * Turns the text of a TextView into clickable words and colors two things in it: every
 * case-insensitive occurrence of curWord and the word the user last clicked. setTextViewClickable
 * rebuilds the text from its plain string, adds the color spans, then splits the text on spaces
 * and punctuation through getIndices and attaches one ClickableSpan per word. A click stores the
 * word and its range in fields and calls setTextViewClickable again, so the color moves to the new
 * word. The listener is then notified. resetTextViewClickState clears that stored selection and
 * rebuilds the spans.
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

import java.util.Vector;

public class TextViewClickUtil {
    /**
     * Log tag used by the click handler.
     */
    private final String TAG = "TextViewClickUtil";

    private String curWord = null;
    /**
     * Opaque magenta in ARGB, applied to every occurrence of curWord.
     */
    private int curWordColor = 0xffff00ff;
    private boolean shouldHighlightCurWord = true;

    private boolean shouldHighlightUserSelectedWord = true;
    private String userSelectedWord = null;
    /**
     * Opaque green in ARGB, applied to the clicked range.
     */
    private int userSelectedWordColor = 0xff00ff00;
    /**
     * Overwritten on each click with the TextView's current text color.
     */
    private int userUnselectedWordColor = 0xff000000;

    /**
     * Last TextView passed in; resetTextViewClickState falls back to it when given null.
     */
    private TextView curTextView = null;

    /**
     * Character range of the last clicked word in the TextView text, -1 when nothing is selected.
     * When set, it takes priority over searching for userSelectedWord, so a repeated word is
     * colored where it was clicked rather than at its first occurrence.
     */
    private int lastClickStart = -1;
    private int lastClickEnd = -1;


    /**
     * Notified after each click, once the text has been rebuilt, so it can read
     * getUserSelectedWord and the click range.
     */
    private TextViewClickListener textViewClickListener = null;

    /**
     * Stores the view and settings only; nothing is drawn until setTextViewClickable is called.
     */
    public TextViewClickUtil(TextView tw, String curWord, int curWordColor, boolean shouldHighlightCurWord, String userSelectedWord, int userSelectedWordColor, boolean shouldHighlightUserSelectedWord, TextViewClickListener textViewClickListener) {
        setCurTextView(tw);


        setCurWord(curWord);
        setCurWordColor(curWordColor);
        setShouldHighlightCurWord(shouldHighlightCurWord);

        setUserSelectedWord(userSelectedWord);
        setUserSelectedWordColor(userSelectedWordColor);
        setShouldHighlightUserSelectedWord(shouldHighlightUserSelectedWord);

        setTextViewClickListener(textViewClickListener);
    }

    /**
     * Leaves the TextView and listener null; setTextViewClickable supplies the view, and
     * resetTextViewClickState(null) does nothing until it has.
     */
    public TextViewClickUtil(String curWord, int curWordColor, boolean shouldHighlightCurWord, String userSelectedWord, int userSelectedWordColor, boolean shouldHighlightUserSelectedWord) {
        setCurWord(curWord);
        setCurWordColor(curWordColor);
        setShouldHighlightCurWord(shouldHighlightCurWord);

        setUserSelectedWord(userSelectedWord);
        setUserSelectedWordColor(userSelectedWordColor);
        setShouldHighlightUserSelectedWord(shouldHighlightUserSelectedWord);
    }


    /**
     * return true : if succeed to do the operation
     * return false : if failed to do the operation
     */
    public boolean setTextViewClickListener(TextViewClickListener l) {
        // Always returns true; passing null stops click notifications.
        this.textViewClickListener = l;

        return true;
    }

    /**
     * Function: make every word in the given textview clickable,
     * and highlight the current word and the word selected by the user.
     */
    public void setTextViewClickable(TextView tw) {

        setCurTextView(tw);

        // Working from the plain string drops every earlier span, so old highlights and click
        // spans do not pile up across repeated calls.
        String textViewStr = tw.getText().toString();

        SpannableStringBuilder style = new SpannableStringBuilder(textViewStr);

        {
            //set other words color , ignoring case
            if (curWord != null && !curWord.equals("") && getShouldHighlightCurWord()) {
                int startCurWord = 0;
                int endCurWord = 0;
                do {
                    // Lower-casing both sides makes the search case-insensitive, and each pass
                    // searches again after the previous match so later occurrences are colored
                    // too. The loop stops when no match is found or a match ends at the end of the
                    // text.
                    startCurWord = textViewStr.toLowerCase().indexOf(curWord.toLowerCase(), startCurWord);
                    endCurWord = startCurWord + curWord.length();
                    if (startCurWord >= 0 && endCurWord < textViewStr.length()) {
                        //set color，startCurWord表示从第startCurWord到endCurWord-1字符设置setSpan
                        style.setSpan(new ForegroundColorSpan(getCurWordColor()), startCurWord, endCurWord, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                        startCurWord = endCurWord + 1;
                    }
                }
                while (startCurWord >= 0 && startCurWord < textViewStr.length() && endCurWord >= 0 && endCurWord < textViewStr.length()); //find the last word
            }
        }


        {
            if (isShouldHighlightUserSelectedWord() && userSelectedWord != null && !userSelectedWord.equals("")) {
                // A stored click range wins. Without one, the first case-insensitive occurrence of
                // userSelectedWord is used. An end that is unset or past the text is recomputed as
                // start plus word length.
                int startSelectedWord = getLastClickStart();
                if (startSelectedWord < 0)
                    startSelectedWord = textViewStr.toLowerCase().indexOf(userSelectedWord.toLowerCase());
                int endSelectedWord = getLastClickEnd();
                if (endSelectedWord < 0 || endSelectedWord > textViewStr.length())
                    endSelectedWord = startSelectedWord + userSelectedWord.length();

                // indexOf may give -1 and a stored range may no longer fit the text, so both
                // bounds are checked before adding the span.
                if (startSelectedWord >= 0 && endSelectedWord <= textViewStr.length()) {
                    style.setSpan(new ForegroundColorSpan(getUserSelectedWordColor()),startSelectedWord, endSelectedWord, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

        // The SPANNABLE buffer type is what makes the cast on the next line valid. The clickable
        // spans are then added to the view's own text, so they take effect without another
        // setText.
        tw.setText(style, TextView.BufferType.SPANNABLE);
        Spannable spans = (Spannable) tw.getText();
        // The appended space sits at the index equal to the text length, so the last word's end
        // never exceeds the real text.
        String str = tw.getText().toString() + " ";
        // Flat array of start/end pairs, one pair per word, hence the step of two below.
        Integer[] indices = getIndices(str, ' ');
        for (int i = 0; i < indices.length; i += 2) {
            ClickableSpan clickSpan = getClickableSpan(getCurWord());
            // to cause the word to be clickable
            spans.setSpan(clickSpan, indices[i], indices[i + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tw.setHighlightColor(Color.BLUE);
        // LinkMovementMethod routes touches to the ClickableSpans; without it onClick never fires.
        tw.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Function : clear the user selection of the given text view (or the current one if null),
     * then re-apply the current word color and make every word clickable again
     */
    public void resetTextViewClickState(TextView tw) {
        TextView realTW = null;
        if (tw != null)
            realTW = tw;
        else
            realTW = getCurTextView();

        // When no view is given and none is stored, nothing happens.
        if (realTW != null) {
            // The range must be reset to -1 as well; otherwise a later setTextViewClickable would
            // color the old range again.
            setUserSelectedWord(null);
            setLastClickStart(-1);
            setLastClickEnd(-1);

            String str = realTW.getText().toString();

            SpannableStringBuilder style = new SpannableStringBuilder(str);

            if (curWord != null && !curWord.equals("") && getShouldHighlightCurWord()) {
                int startCurWord = 0;
                int endCurWord = 0;
                // Unlike setTextViewClickable, only the first case-insensitive occurrence of
                // curWord is colored here.
                startCurWord = str.toLowerCase().indexOf(curWord.toLowerCase());
                endCurWord = startCurWord + curWord.length();
                if (startCurWord >= 0 && endCurWord < str.length()) {
                    style.setSpan(new ForegroundColorSpan(getCurWordColor()), startCurWord, endCurWord, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }

            realTW.setText(style, TextView.BufferType.SPANNABLE);
            Spannable spans = (Spannable) realTW.getText();
            String strWithSpace = realTW.getText().toString() + " ";
            Integer[] indices = getIndices(strWithSpace, ' ');
            for (int i = 0; i < indices.length; i += 2) {
                ClickableSpan clickSpan = getClickableSpan(getCurWord());
                // to cause the word to be clickable
                spans.setSpan(clickSpan, indices[i], indices[i + 1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            realTW.setHighlightColor(Color.BLUE);
            realTW.setMovementMethod(LinkMovementMethod.getInstance());
            realTW.invalidate();
        }
    }

    /**
     * Each word gets its own span instance. The handler reads the clicked word from the TextView
     * selection, which LinkMovementMethod sets to the touched span's range.
     */
    private ClickableSpan getClickableSpan(final String curWord) {
        return new ClickableSpan() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                String s = tv.getText().toString();

                String clickedWord = "";
                try {
                    // If the selection range is invalid, subSequence throws and the click is
                    // ignored without touching any state.
                    clickedWord = tv.getText().subSequence(tv.getSelectionStart(), tv.getSelectionEnd()).toString();
                } catch (Exception ex) {
                    return;
                }

                //关于tw颜色等的设置，必须在setTextViewClickable之前进行，具体到这个事例中，本函数后面的setTextViewClickable覆盖了任何在此之前做的设置，所以颜色设置在本函数后面的setTextViewClickable
                //（在setTextViewClickable中进行颜色设置时该函数会采用之前设置的颜色）

                setUserSelectedWord(clickedWord);
                // Fields are updated before the rebuild so setTextViewClickable colors the new
                // range. The listener is called last so it sees the rebuilt text and updated
                // fields.
                setUserUnselectedWordColor(tv.getCurrentTextColor());
                setLastClickStart(tv.getSelectionStart());
                setLastClickEnd(tv.getSelectionEnd());

                Log.d(TAG, "onClick(), clickedWord: " + clickedWord);
                setTextViewClickable(tv);

                if (getTextViewClickListener() != null) {
                    getTextViewClickListener().onWordClicked(TextViewClickUtil.this);
                }

                return;
            }

            // Drops the link underline; since the default drawing is not applied, color comes only
            // from the ForegroundColorSpans.
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(false); // this remove the underline
            }
        };
    }

    /**
     * Splits s into words and returns their [start, end) offsets as consecutive pairs. Punctuation
     * is first turned into spaces. The loop then skips each run of spaces and ends the word at the
     * next c or at the end of the string. Example: for "Hi, you " the working string is "Hi  you "
     * and the result is [0, 2, 4, 7]. An empty string gives an empty array.
     */
    private Integer[] getIndices(String s, char c) {
        Vector<Integer> vRet = new Vector<Integer>();
        if (s.length() == 0)
            return vRet.toArray(new Integer[0]);

        // punctuation is treated as a word separator
        String spaceStr = s.replaceAll("[\\p{Punct}]"," ");
        int pos = 0;
        do {
            int startPos;
            int endPos;
            if (spaceStr.charAt(pos) == ' ') {
                startPos = pos + 1;
            } else {
                startPos = pos;
            }
            for (int i = startPos; i < spaceStr.length(); ++i) {
                if (spaceStr.charAt(i) == ' ') {
                    startPos += 1;
                } else {
                    break;
                }
            }
            // Only separators were left, so there are no more words.
            if (startPos == spaceStr.length()) {
                break;
            }
            pos = spaceStr.indexOf(c, startPos);
            // No further separator: the word runs to the end of the string and the loop exits.
            if (pos == -1) {
                endPos = spaceStr.length();
            } else {
                endPos = pos;
            }
            vRet.add(new Integer(startPos));
            vRet.add(new Integer(endPos));
        } while (pos != -1);

        return vRet.toArray(new Integer[0]);
    }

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

    private boolean isShouldHighlightUserSelectedWord() {
        return shouldHighlightUserSelectedWord;
    }

    private void setShouldHighlightUserSelectedWord(boolean shouldHighlightUserSelectedWord) {
        this.shouldHighlightUserSelectedWord = shouldHighlightUserSelectedWord;
    }


    /**
     * Implemented by callers to react to clicks; it receives this util so the selected word and
     * range can be queried.
     */
    public interface TextViewClickListener {
        void onWordClicked(TextViewClickUtil textViewClickUtil);
    }
}
