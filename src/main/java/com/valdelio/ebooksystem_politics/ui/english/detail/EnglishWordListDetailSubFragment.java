/*
 * Defines the two calls a word-detail sub-page must answer: taking its parent detail fragment, and
 * reacting to word changes.
 */
package com.valdelio.ebooksystem_politics.ui.english.detail;

import android.support.v4.app.Fragment;

public abstract class EnglishWordListDetailSubFragment extends Fragment {

    public abstract EnglishWordListDetailSubFragment setEnglishWordListDetailFragment(EnglishWordListDetailFragment englishWordListDetailFragment);
    public abstract boolean onEnglishWordChanged();

}
