/*
 * Shows the English entrance screen: a video banner header above an expandable list whose groups
 * are numbered phases and whose children are the knowledge collections (books) of the current
 * subject. All data comes from the lazily cached EBookSystemLogic instance. The current subject's
 * phaseNum sets the group count, and the collections are bucketed into a TreeMap by phase, which
 * the adapter reads with group position p mapped to key p + 1. loadData refills both the subject
 * and the map, and onResume repeats it and then notifies the adapter so changes made on other
 * screens appear. Tapping a book either opens a bundled web page for past exams or records a fresh
 * learning position in the logic and opens the book's outline.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.common.Def;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeSubject;
import com.valdelio.ebooksystem_politics.ui.common.IndexBanner;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeCollectionOutlineActivity;
import com.valdelio.ebooksystem_politics.ui.knowledge.KnowledgeWebPageActivity;
import com.valdelio.ebooksystem_politics.ui.mediaplay.GeneralVideoActivity;
import com.umeng.analytics.MobclickAgent;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EnglishEntranceFragment extends Fragment {

    private final String TAG = "EnglishEntranceFragment";
    /**
     * Page name passed to analytics page start and end in onResume and onPause; the two calls must
     * use the same name to stay paired.
     */
    private final String TAG_CH = "英语入口页";

    private EBookSystemLogic eBookSystemLogic = null;
    private KnowledgeSubject curKnowledgeSubject = null;
    /**
     * Maps phase number to the collections of that phase, sorted by ascending phase because a
     * TreeMap is built. It is null until the first load and never null afterwards.
     */
    private Map<Integer, List<KnowledgeCollection>> knowledgeCollections = null;

    /**
     * Created in initViews, so it is still null before the view exists, which is why onResume
     * checks it.
     */
    private ExpandableListAdapter expandableListAdapter = null;

    private TextView backText = null;
    private IndexBanner indexBanner = null;
    private View listHeader = null;
    private ExpandableListView bookListView = null;

    public EnglishEntranceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.english_entrance_fragment, container, false);
        // Data is loaded before initViews so that the group count used to expand every group is
        // already known.
        loadData();
        // The header must be built before initViews, because that is where the list view adds it.
        initListHeader();
        initViews(rootView);
        return rootView;
    }

    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(TAG_CH);
        // Reloads the subject and collections so that changes made elsewhere show up. The adapter
        // reads the fragment's fields on every call, so notifying it is enough to redraw.
        loadData();
        if (expandableListAdapter != null) {
            expandableListAdapter.notifyDataSetChanged();
        }
    }

    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(TAG_CH);
    }

    private void loadData() {
        // The subject is loaded first, then the collections; each step asks the logic for the
        // current subject id on its own.
        loadCurKnowledgeSubject();
        loadKnowledgeCollections();
    }

    private void initListHeader() {
        // The header is a banner that plays an introduction video; the video's description is left
        // empty.
        GeneralVideoActivity.VideoInfo videoInfo = new GeneralVideoActivity.VideoInfo();
        videoInfo.title = "英语考研视频介绍";
        videoInfo.url = "http://media.example/english-intro.mp4";
        videoInfo.desc = "";
        indexBanner = new IndexBanner(getActivity(), videoInfo, R.drawable.english_entrance_video_banner, "english");
        listHeader = indexBanner.getView();
    }

    private void initViews(View rootView) {
        if (rootView == null) {
            return ;
        }

        backText = (TextView) rootView.findViewById(R.id.common_back_text);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The back text closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });

        bookListView = (ExpandableListView) rootView.findViewById(R.id.book_list_view);
        // The header is added before setAdapter, which older ListView versions require. If no
        // header view was built, the list simply has none.
        if (listHeader != null) {
            bookListView.addHeaderView(listHeader);
        }
        expandableListAdapter = new ExpandableListAdapter(getActivity());
        bookListView.setAdapter(expandableListAdapter);

        // Final copy so the anonymous click listener can reach the adapter.
        final ExpandableListAdapter finalAdapter = expandableListAdapter;

        bookListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                                        int groupPosition, int childPosition, long id) {
                if (v == null) {
                    return false;
                }

                // Child positions do not count the header row, so they pass straight to getChild.
                KnowledgeCollection theKnowledgeCollection = (KnowledgeCollection) finalAdapter.getChild(groupPosition, childPosition);
                // The past-exam collection is matched by its fixed id and sent to a bundled web
                // page instead of the outline screen.
                if (theKnowledgeCollection != null && theKnowledgeCollection.getId().equals("english_real_exam")) {

                    Activity ac = getActivity();
                    String url = "file:///android_asset/web/english/real_exam/year_list_page";
                    Intent intent = new Intent(ac, KnowledgeWebPageActivity.class);
                    // The page, GET and POST arguments are passed empty; only the asset path and
                    // the subject name select the content.
                    intent.putExtra("page_id", "");
                    intent.putExtra("get_args", "");
                    intent.putExtra("post_args", "");
                    intent.putExtra("path", url);
                    intent.putExtra("subject_name", "english_real_exam");
                    startActivity(intent);
                    // The transition animation is set right after startActivity, which is when
                    // overridePendingTransition takes effect.
                    ac.overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);

                } else {

                    if (theKnowledgeCollection != null) {
                        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
                        if (theEBookSystemLogic != null) {
                            // Before the outline opens, the learning position is reset: learn
                            // mode, this collection as current, its root component as the only
                            // component, and lesson and knowledge index both 0. If the logic is
                            // unavailable these steps are skipped, but the outline still opens.
                            theKnowledgeCollection.setMode(KnowledgeCollection.Mode.MODE_FOR_LEARN);
                            theEBookSystemLogic.setCurLearnKnowledgeCollectionIdById(getActivity(), theKnowledgeCollection.getId());
                            List<String> componentIds = new LinkedList<String>();
                            componentIds.add(theKnowledgeCollection.getRootComponent().id);
                            theEBookSystemLogic.setCurLearnComponentIds(getActivity(), componentIds);
                            theEBookSystemLogic.setCurLearnLessonId(getActivity(), 0);
                            theEBookSystemLogic.setCurLearnKnowledgeIndexInLesson(getActivity(), 0);
                        }
                    }

                    // Returns false when no collection resolves at this position, so the click is
                    // left unhandled; otherwise it returns true.
                    return gotoKnowledgeCollectionOutlineActivity(theKnowledgeCollection);
                }
                // The past-exam branch always reports the click as handled.
                return true;
            }
        });

        // Every group is expanded once at creation. The count comes from the subject's phaseNum,
        // not from the size of the map.
        int groupCount = expandableListAdapter.getGroupCount();
        for (int i = 0; i < groupCount; i++) {
            bookListView.expandGroup(i);
        }
    }


    /**
     * Caches the logic instance on first use. If getInstance yields null, the next call tries
     * again.
     */
    private EBookSystemLogic getEBookSystemLogic() {
        if (eBookSystemLogic == null) {
            eBookSystemLogic = EBookSystemLogic.getInstance(getActivity());
        }
        return eBookSystemLogic;
    }

    /**
     * Loads the subject lazily in case the adapter is queried before loadData has run. When the
     * logic is unavailable this stays null and the group count falls to 0.
     */
    private KnowledgeSubject getCurKnowledgeSubject() {
        if (curKnowledgeSubject == null) {
            loadCurKnowledgeSubject();
        }
        return curKnowledgeSubject;
    }

    private void loadCurKnowledgeSubject() {
        // If the logic is null the previously loaded subject is kept.
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
            curKnowledgeSubject = theEBookSystemLogic.getKnowledgeSubject(getActivity(), knowledgeSubjectId);
        }
    }

    /**
     * Lazy access used by the adapter; after the first load it returns the last map built by
     * loadKnowledgeCollections.
     */
    private Map<Integer, List<KnowledgeCollection>> getKnowledgeCollections() {
        if (knowledgeCollections == null) {
            loadKnowledgeCollections();
        }
        return knowledgeCollections;
    }

    private void loadKnowledgeCollections() {
        // The map is replaced rather than cleared, so when the logic or its list is null the
        // result is an empty map and not stale data. Example: collections a, b, c with phases 2,
        // 1, 2 give {1=[b], 2=[a, c]}. Order within a phase follows the logic's list, and phases
        // sort ascending.
        knowledgeCollections = new TreeMap<Integer, List<KnowledgeCollection>>();
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        if (theEBookSystemLogic != null) {
            String knowledgeSubjectId = theEBookSystemLogic.getCurLearnKnowledgeSubjectId(getActivity());
            List<KnowledgeCollection> allKnowledgeCollections = theEBookSystemLogic.getKnowledgeCollections(getActivity(), knowledgeSubjectId);
            if (allKnowledgeCollections != null) {
                for (KnowledgeCollection knowledgeCollection : allKnowledgeCollections) {
                    // Null entries in the logic's list are skipped.
                    if (knowledgeCollection != null) {
                        if (!knowledgeCollections.containsKey(knowledgeCollection.getPhase())) {
                            knowledgeCollections.put(knowledgeCollection.getPhase(), new LinkedList<KnowledgeCollection>());
                        }
                        List<KnowledgeCollection> knowledgeCollectionsOfThePhase = knowledgeCollections.get(knowledgeCollection.getPhase());
                        knowledgeCollectionsOfThePhase.add(knowledgeCollection);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 when the logic is unavailable, and getChildView treats a negative value as "show
     * nothing". These six counters take no collection, so every book row shows the same figures.
     */
    public int getReviewedNum() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        return theEBookSystemLogic == null ? -1 : theEBookSystemLogic.getReviewedNum(getActivity());
    }

    /**
     * Same -1 fallback; the row prints this total only when it is above 0.
     */
    public int getToReviewNum() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        return theEBookSystemLogic == null ? -1 : theEBookSystemLogic.getToReviewNum(getActivity());
    }

    /**
     * Same -1 fallback as the other counters; shown with a leading slash only when positive.
     */
    public int getTotalToLearnNum() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        return theEBookSystemLogic == null ? -1 : theEBookSystemLogic.getTotalToLearnNum(getActivity());
    }

    /**
     * Same -1 fallback; shown as a plain number when 0 or more.
     */
    public int getTotalLearnedNum() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        return theEBookSystemLogic == null ? -1 : theEBookSystemLogic.getTotalLearnedNum(getActivity());
    }

    /**
     * Same -1 fallback; shown with a leading slash only when positive.
     */
    public int getTodayToLearnNum() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        return theEBookSystemLogic == null ? -1 : theEBookSystemLogic.getTodayToLearnNum(getActivity());
    }

    /**
     * Same -1 fallback; shown as a plain number when 0 or more.
     */
    public int getTodayLearnedNum() {
        EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
        return theEBookSystemLogic == null ? -1 : theEBookSystemLogic.getTodayLearnedNum(getActivity());
    }


    /**
     * Caches the group title view in the row's tag so recycled group rows skip findViewById.
     */
    private class ListViewHolderForGroup {
        public TextView textView = null;
    }

    /**
     * Caches a child row's views, stored as the row's tag so recycled rows skip findViewById. The
     * weike views belong to an optional extra block under each book.
     */
    private class ListViewHolderForChild {
        public ImageView bookCoverView = null;
        public TextView bookNameView = null;
        public LinearLayout bookInfoLayout = null;
        public TextView reviewedNumTextView = null;
        public TextView toReviewNumTextView = null;
        public TextView todayLearnedNumTextView = null;
        public TextView todayToLearnNumTextView = null;
        public TextView totalLearnedNumTextView = null;
        public TextView totalToLearnNumTextView = null;

        public TextView bookDescTextView = null;

        public View weikeContainerLayout = null;
        public TextView weikeDescTextView = null;

    }

    /**
     * Holds no data of its own and reads the fragment's fields on each call, which is why
     * notifyDataSetChanged after loadData is enough.
     */
    public class ExpandableListAdapter extends BaseExpandableListAdapter {

        private LayoutInflater inflater;

        public ExpandableListAdapter(Activity ac) {
            inflater = LayoutInflater.from(ac);
        }

        @Override
        public boolean hasStableIds() {
            // Ids are plain positions and are not tied to a collection, so they do not stay stable
            // across reloads.
            return false;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Groups below the subject's phaseNum map position p to phase key p + 1, so group 0
            // reads phase 1 and group 2 reads phase 3. A missing phase key or an out-of-range
            // child gives null, which getChildView draws as an invisible row.
            Map<Integer, List<KnowledgeCollection>> theKnowledgeCollections = getKnowledgeCollections();
            if (theKnowledgeCollections != null) {
                if (groupPosition < getGroupCount()) {
                    if (theKnowledgeCollections.containsKey(groupPosition + 1)) {
                        List<KnowledgeCollection> knowledgeCollectionsInTheGroup = theKnowledgeCollections.get(groupPosition + 1);
                        if (knowledgeCollectionsInTheGroup != null && childPosition >= 0 && childPosition < knowledgeCollectionsInTheGroup.size()) {
                            return knowledgeCollectionsInTheGroup.get(childPosition);
                        }
                    }
                } else {
                    // Groups past the phase count draw from the last phase key
                    List<Integer> keys = new LinkedList<>();
                    // Copies the TreeMap keys in ascending order, so the last element is the
                    // highest phase.
                    for (Integer key : theKnowledgeCollections.keySet()) {
                        keys.add(key);
                    }
                    Integer key = keys.get(keys.size() - 1);
                    if (null != key) {
                        List<KnowledgeCollection> knowledgeCollectionsUnderTheKey = theKnowledgeCollections.get(key);
                        if (knowledgeCollectionsUnderTheKey != null && knowledgeCollectionsUnderTheKey.size() > 0) {
                            // When users may create their own collections, every collection in
                            // that last phase is a child. Otherwise only user-defined ones whose
                            // id starts with "nw_kc_" are listed, and child positions index that
                            // filtered list. Example: last phase [A built-in, B user-defined
                            // "nw_kc_1"] gives child 0 = A in the first mode and child 0 = B in
                            // the second.
                            if (Def.Mode.userDefinedKnowledgeCollectionMode == Def.UserDefinedKnowledgeCollectionMode.ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION) {
                                if (childPosition >= 0 && childPosition < knowledgeCollectionsUnderTheKey.size()) {
                                    return knowledgeCollectionsUnderTheKey.get(childPosition);
                                }
                            } else {
                                List<KnowledgeCollection> newWordsKnowledgeCollections = new LinkedList<>();
                                for (KnowledgeCollection knowledgeCollection : knowledgeCollectionsUnderTheKey) {
                                    if (knowledgeCollection != null
                                            && knowledgeCollection.getSource() == KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
                                        if (knowledgeCollection.getId().startsWith("nw_kc_")) {
                                            newWordsKnowledgeCollections.add(knowledgeCollection);
                                        }
                                    }
                                }

                                if (childPosition >= 0 && childPosition < newWordsKnowledgeCollections.size()) {
                                    return newWordsKnowledgeCollections.get(childPosition);
                                }
                            }
                        }
                    }
                }
            }
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child position is the id, so ids repeat across groups.
            return childPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Must mirror getChild exactly, including the same mode check and id-prefix filter. If
            // the two differ, the list asks for children that getChild returns as null.
            Map<Integer, List<KnowledgeCollection>> theKnowledgeCollections = getKnowledgeCollections();
            if (theKnowledgeCollections != null) {
                if (groupPosition < getGroupCount()) {
                    if (theKnowledgeCollections.containsKey(groupPosition + 1)) {
                        List<KnowledgeCollection> knowledgeCollectionsInTheGroup = theKnowledgeCollections.get(groupPosition + 1);
                        if (knowledgeCollectionsInTheGroup != null) {
                            return knowledgeCollectionsInTheGroup.size();
                        }
                    }
                } else {
                    List<Integer> keys = new LinkedList<>();
                    for (Integer key : theKnowledgeCollections.keySet()) {
                        keys.add(key);
                    }
                    Integer key = keys.get(keys.size() - 1);
                    if (null != key) {
                        List<KnowledgeCollection> knowledgeCollectionsUnderTheKey = theKnowledgeCollections.get(key);
                        if (null != knowledgeCollectionsUnderTheKey) {
                            if (Def.Mode.userDefinedKnowledgeCollectionMode == Def.UserDefinedKnowledgeCollectionMode.ALLOW_USER_TO_CREATE_KNOWLEDGE_COLLECTION) {
                                return knowledgeCollectionsUnderTheKey.size();
                            } else {
                                int result = 0;
                                for (KnowledgeCollection knowledgeCollection : knowledgeCollectionsUnderTheKey) {
                                    if (knowledgeCollection != null
                                            && knowledgeCollection.getSource() == KnowledgeCollection.KnowledgeCollectionSource.KNOWLEDGE_COLLECTION_SOURCE_USER_DEFINED) {
                                        if (knowledgeCollection.getId().startsWith("nw_kc_")) {
                                            result++;
                                        }
                                    }
                                }

                                return result;
                            }
                        }
                    }
                }
            }
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            ListViewHolderForChild holder;
            // A row is inflated only when there is no recycled view. The placeholder click
            // listener is set once here and survives recycling because it does not depend on the
            // row's data.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.english_entrance_book_item_child, parent, false);
                holder = new ListViewHolderForChild();
                holder.bookCoverView = (ImageView) convertView.findViewById(R.id.book_cover);
                holder.bookNameView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_book_name);
                holder.bookInfoLayout = (LinearLayout) convertView.findViewById(R.id.english_entrance_book_item_book_info);
                holder.reviewedNumTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_already_reviewed_num_text);
                holder.toReviewNumTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_total_to_review_num_text);
                holder.todayLearnedNumTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_today_already_learned_num_text);
                holder.todayToLearnNumTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_today_total_to_review_num_text);
                holder.totalLearnedNumTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_book_learned_num_text);
                holder.totalToLearnNumTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_book_total_to_learn_num_text);
                holder.bookDescTextView = (TextView) convertView.findViewById(R.id.english_entrance_book_item_book_desc_text);
                holder.weikeContainerLayout = convertView.findViewById(R.id.english_book_weike_wrap);
                holder.weikeDescTextView = (TextView) convertView.findViewById(R.id.english_book_weike_text);
                holder.weikeContainerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any tap on the extra block only shows a short toast; which collection
                        // the row holds makes no difference.
                        Toast.makeText(getActivity(), "即将开启，敬请期待:)", Toast.LENGTH_SHORT).show();
                    }
                });
                convertView.setTag(holder);
            } else {
                // The holder was attached as the tag when this row was first inflated.
                holder = (ListViewHolderForChild) convertView.getTag();
            }

            if (holder != null) {
                KnowledgeCollection theKnowledgeCollection = (KnowledgeCollection) getChild(groupPosition, childPosition);

                // A null child hides the row but keeps its space, because it is set INVISIBLE
                // rather than GONE.
                if (theKnowledgeCollection == null) {
                    if (convertView != null) {
                        convertView.setVisibility(View.INVISIBLE);
                    }

                } else if (theKnowledgeCollection != null) {
                    if (convertView != null) {
                        // Recycled rows may have been hidden earlier, so visibility is restored
                        // explicitly. The same reason makes the views below set their visibility
                        // in both branches.
                        convertView.setVisibility(View.VISIBLE);
                    }

                    if (holder.bookNameView != null) {
                        holder.bookNameView.setText(theKnowledgeCollection.getDisplayName());
                    }
                    if (holder.bookCoverView != null) {
                        // The collection with this special display name gets a fixed drawable and
                        // hidden stats. Other collections load a cover from
                        // default_subjects/<subjectId>/<indexPath>/<cover file name>; for example,
                        // subject "s1", index path "p" and file "c.png" give
                        // "default_subjects/s1/p/c.png".
                        if (!theKnowledgeCollection.getDisplayName().equals("生词本")) {
                            String imageFilename = "default_subjects/" +
                                    theKnowledgeCollection.getSubjectId() + "/" +
                                    theKnowledgeCollection.getIndexPath() + "/" +
                                    theKnowledgeCollection.getCoverImageFileName();

                            Bitmap bitmap = getLocalBitmap(imageFilename);
                            // If no bitmap loads, the cover image view is left unchanged.
                            if (bitmap != null) {
                                holder.bookCoverView.setImageBitmap(bitmap);
                            }
                            if (holder.bookInfoLayout != null) {
                                holder.bookInfoLayout.setVisibility(View.VISIBLE);
                            }
                        } else {
                            holder.bookCoverView.setImageResource(R.drawable.english_entrance_cover_new_words);
                            if (holder.bookInfoLayout != null) {
                                holder.bookInfoLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    // Done counts print as plain numbers when 0 or more, and totals print with a
                    // leading slash only when above 0. For reviewed 3 and to-review 10 the two
                    // views read "3" and "/10". A -1 from an unavailable logic leaves both empty.
                    if (holder.reviewedNumTextView != null) {
                        String text = "";
                        int num = getReviewedNum();
                        if (num >= 0) {
                            text = num + "";
                        }
                        holder.reviewedNumTextView.setText(text);
                    }
                    // A total of 0 prints nothing, unlike a done count of 0, which prints "0".
                    if (holder.toReviewNumTextView != null) {
                        String text = "";
                        int num = getToReviewNum();
                        if (num > 0) {
                            text = "/" + num;
                        }
                        holder.toReviewNumTextView.setText(text);
                    }
                    if (holder.todayLearnedNumTextView != null) {
                        String text = "";
                        int num = getTodayLearnedNum();
                        if (num >= 0) {
                            text = num + "";
                        }
                        holder.todayLearnedNumTextView.setText(text);
                    }
                    if (holder.todayToLearnNumTextView != null) {
                        String text = "";
                        int num = getTodayToLearnNum();
                        if (num > 0) {
                            text = "/" + num;
                        }
                        holder.todayToLearnNumTextView.setText(text);
                    }
                    if (holder.totalLearnedNumTextView != null) {
                        String text = "";
                        int num = getTotalLearnedNum();
                        if (num >= 0) {
                            text = num + "";
                        }
                        holder.totalLearnedNumTextView.setText(text);
                    }
                    if (holder.totalToLearnNumTextView != null) {
                        String text = "";
                        int num = getTotalToLearnNum();
                        if (num > 0) {
                            text = "/" + num;
                        }
                        holder.totalToLearnNumTextView.setText(text);
                    }

                    // This rule sets the info layout's visibility last. Normal books show stats,
                    // hidden for the special name. The past-exam collection drops the stats
                    // entirely (GONE) and shows its description instead when that description is
                    // non-empty.
                    if (!theKnowledgeCollection.getId().equals("english_real_exam")) {
                        holder.bookInfoLayout.setVisibility(theKnowledgeCollection.getDisplayName().equals("生词本") ? View.INVISIBLE : View.VISIBLE);
                        holder.bookDescTextView.setVisibility(View.GONE);

                    } else {
                        holder.bookInfoLayout.setVisibility(View.GONE);
                        if (theKnowledgeCollection != null
                                && theKnowledgeCollection.getDescription() != null
                                && !theKnowledgeCollection.getDescription().equals("")) {
                            holder.bookDescTextView.setText(theKnowledgeCollection.getDescription());
                            holder.bookDescTextView.setVisibility(View.VISIBLE);
                        }
                    }

                    // The extra block is shown only for a non-blank description; a whitespace-only
                    // description counts as blank.
                    String weikeDesc = theKnowledgeCollection.getWeikeDescription();
                    if (weikeDesc == null || weikeDesc.trim().equals("")) {
                        holder.weikeContainerLayout.setVisibility(View.GONE);
                    } else {
                        holder.weikeDescTextView.setText(weikeDesc);
                        holder.weikeContainerLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
            return convertView;
        }

        @Override
        public Object getGroup(int groupPosition) {
            // Walks the phases in ascending order with a counter starting at 1 and returns the
            // list whose counter equals groupPosition. Example: with phases {1, 2}, groupPosition
            // 1 returns phase 1's list. It returns null when the map is null and a boxed -1 when
            // no counter matches.
            Map<Integer, List<KnowledgeCollection>> theKnowledgeCollections = getKnowledgeCollections();
            if (theKnowledgeCollections != null) {
                int curPhase = 1;
                for (Integer phase : theKnowledgeCollections.keySet()) {
                    if (curPhase == groupPosition) {
                        return theKnowledgeCollections.get(phase);
                    }
                    curPhase++;
                }
            } else {
                return null;
            }
            return -1;
        }

        @Override
        public int getGroupCount() {
            KnowledgeSubject theKnowledgeSubject = getCurKnowledgeSubject();
            // The group count comes from the subject's phaseNum, not the map size, so a phase
            // without collections still gets a group with no children. A missing subject or a
            // negative phaseNum gives 0.
            return theKnowledgeSubject != null && theKnowledgeSubject.phaseNum >= 0 ? theKnowledgeSubject.phaseNum : 0;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Same counter walk as getGroup, but it returns the matching counter itself. It
            // returns -1 when the map is null or empty, or when no counter matches.
            Map<Integer, List<KnowledgeCollection>> theKnowledgeCollections = getKnowledgeCollections();
            if (theKnowledgeCollections != null && theKnowledgeCollections.size() > 0) {
                int curPhase = 1;
                for (Integer phase : theKnowledgeCollections.keySet()) {
                    if (curPhase == groupPosition) {
                        return curPhase;
                    }
                    curPhase++;
                }
            } else {
                return -1;
            }
            return -1;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            ListViewHolderForGroup holder;
            if (convertView == null) {
                // Inflated with a null parent, so layout parameters on the layout's root element
                // are not applied.
                convertView = inflater.inflate(R.layout.english_entrance_book_item_group, null);
                holder = new ListViewHolderForGroup();
                holder.textView = (TextView) convertView.findViewById(R.id.group_title);
                convertView.setTag(holder);
            } else {
                holder = (ListViewHolderForGroup) convertView.getTag();
            }

            if (holder != null && holder.textView != null) {
                // The title uses groupPosition + 1, so group 0 shows 1. Positions at or past the
                // group count get a fixed alternate title instead.
                String title = "第" + (groupPosition + 1) + "轮";
                if (groupPosition >= getGroupCount()) {
                    title = "我的书籍";
                }
                holder.textView.setText(title);
            }
            return convertView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning true is what lets the OnChildClickListener receive taps on child rows.
            return true;
        }

    }


    /**
     * Opens the outline with the collection's display name and a one-item list holding its root
     * component id. It returns false only for a null collection, which lets the click listener
     * leave that click unhandled.
     */
    private boolean gotoKnowledgeCollectionOutlineActivity(KnowledgeCollection knowledgeCollection) {
        if (knowledgeCollection == null) {
            return false;
        }

        Intent intent = new Intent(getActivity(), KnowledgeCollectionOutlineActivity.class);

        intent.putExtra("knowledge_collection_name", knowledgeCollection.getDisplayName());
        ArrayList<String> ids = new ArrayList<>();
        ids.add(knowledgeCollection.getRootComponent().id);
        intent.putStringArrayListExtra("component_ids", ids);

        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);

        return true;
    }

    /**
     * Opens the word list screen with the same transition animation as the other screens, and
     * always returns true.
     */
    private boolean gotoWordListActivity() {
        Intent intent = new Intent(getActivity(), EnglishWordListActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.activity_start_in, R.anim.activity_start_out);
        return true;
    }

    /**
     * 加载本地图片
     */
    public Bitmap getLocalBitmap(String url) {
        // Tries the path as an asset first and then as a filesystem path. It returns null if both
        // attempts fail or if the data cannot be decoded as an image.
        Bitmap bitmap = null;

        try {
            InputStream is = getActivity().getResources().getAssets().open(url);
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception ex) {
            // The stack trace is printed and the filesystem fallback runs next.
            ex.printStackTrace();

            try {
                // The fallback catches only IOException, so the same relative path is tried
                // against the filesystem.
                FileInputStream fis = new FileInputStream(url);
                bitmap = BitmapFactory.decodeStream(fis);
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bitmap;
    }

}
