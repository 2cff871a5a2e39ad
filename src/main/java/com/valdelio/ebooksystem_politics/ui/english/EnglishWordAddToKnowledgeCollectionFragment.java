/*
 * Shows the user-defined knowledge collections of the current learning subject as a list, lets the
 * user select one, create new ones, and then add the selected words to the chosen collection
 * before closing the activity. loadData fills userDefinedKnowledgeCollections, which the inner
 * adapter reads directly, so every create reloads the list and then calls the adapter's update to
 * redraw. Row clicks set selectedKnowledgeCollection, which getView uses for the check image and
 * the confirm button passes on. New names come either from the inline edit text or from a popup
 * whose OK button acts on editAction. The logic instance is acquired lazily on first use and
 * released in onStop.
 */
package com.valdelio.ebooksystem_politics.ui.english;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.valdelio.ebooksystem_politics.R;
import com.valdelio.ebooksystem_politics.logic.EBookSystemLogic;
import com.valdelio.ebooksystem_politics.logic.knowledge.KnowledgeCollection;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class EnglishWordAddToKnowledgeCollectionFragment extends Fragment {
	/**
	 * Page name given to MobclickAgent in both onResume and onPause, so the start and end calls
	 * pair on the same key.
	 */
	private final String TAG = "EnglishWordAddToBookFragment";
	
	/**
	 * Null until getEBookSystemLogic first runs, and reset to null in onStop after release, so the
	 * next access acquires a fresh instance.
	 */
	private EBookSystemLogic englishWordLogic = null;
	private UserDefinedBooksListViewAdapter userDefinedBooksListViewAdapter = null;
	/**
	 * Replaced as a whole by loadData and read by the adapter without copying; after each
	 * reassignment the adapter must be told to redraw.
	 */
	private List<KnowledgeCollection> userDefinedKnowledgeCollections = null;
	/**
	 * Compared by reference (==) both in the click toggle and in getView; null means nothing is
	 * selected.
	 */
	private KnowledgeCollection selectedKnowledgeCollection = null;
	/**
	 * Decides what the popup's OK button does; showAddKnowledgeCollectionWindow sets it to ADD
	 * before each show.
	 */
	private EditAction editAction = EditAction.EDIT_ACTION_UNKNOWN;
	/**
	 * The popup's name field; it stays null until setupAddWindow runs.
	 */
	private EditText nameInput = null;
	
	private View rootView = null;
	private ListView userDefinedBooksListView = null;
	private EditText addToNewBookEditText = null;
	private TextView confirmAddTextView = null;
	private TextView createNewBookTextView = null;
	private TextView confirmAddWordsTextView = null;
	
	/**
	 * Built once on first show and reused afterwards, together with its listeners.
	 */
	private PopupWindow addNewBookWindow = null;
	
	private enum EditAction {
		EDIT_ACTION_UNKNOWN,
		EDIT_ACTION_ADD,
		EDIT_ACTION_RENAME
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment framework attaches the returned view itself.
		rootView = inflater.inflate(R.layout.english_word_add_to_book_fragment, container, false);
		// Data is loaded before the views, so the adapter's first getCount already sees the list.
		loadData();
		initViews(rootView);
		return rootView;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(TAG);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(TAG);
	}
	
	@Override
	public void onStop() {
		// Balances the getInstance call in getEBookSystemLogic; clearing the field makes later
		// actions acquire the instance again.
		if (englishWordLogic != null) {
			englishWordLogic.releaseInstance(this.getActivity());
			englishWordLogic = null;
		}
		super.onStop();
	}
	
	
	private EBookSystemLogic getEBookSystemLogic() {
		if (englishWordLogic == null) {
			englishWordLogic = EBookSystemLogic.getInstance(this.getActivity());
		}
		return englishWordLogic;
	}
	
	
	/**
	 * Returns false only when no logic instance is available; the list may still be null, which
	 * the adapter treats as zero rows.
	 */
	private boolean loadData() {
		boolean hasLoaded = true;
		EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
		
		if (theEBookSystemLogic == null) {
			hasLoaded = false;
		} else {
			String knowledgeSubjectId = theEBookSystemLogic
						.getCurLearnKnowledgeSubjectId(getActivity());
			userDefinedKnowledgeCollections = theEBookSystemLogic
					.getUserDefinedKnowledgeCollections(getActivity(), knowledgeSubjectId);
		}
		
		return hasLoaded;
	}
	
	
	private boolean initViews(View rootView) {
		boolean hasInit = true;
		
		if (rootView == null) {
			hasInit = false;
		} else {
			TextView backText = (TextView) rootView
					.findViewById(R.id.back_text);
			if (backText != null) {
				backText.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View view) {
						// Back simply finishes the hosting activity without adding anything.
						getActivity().finish();
					}
				});
			}
			
			userDefinedBooksListView = (ListView) rootView
					.findViewById(R.id.user_defined_book_list);
			userDefinedBooksListViewAdapter = new UserDefinedBooksListViewAdapter(getActivity());
			userDefinedBooksListView.setAdapter(userDefinedBooksListViewAdapter);
			userDefinedBooksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, final View view, final int position,
						long id) {
					
					if (userDefinedBooksListViewAdapter != null) {
						// toggle selection of the clicked item
						KnowledgeCollection knowledgeCollection =
								userDefinedBooksListViewAdapter.getKnowledgeCollection(position);
						if (knowledgeCollection != null) {
							// Toggle: with nothing selected, clicking A selects A; clicking A
							// again clears the selection; clicking B while A is selected switches
							// to B.
							selectedKnowledgeCollection =
									(selectedKnowledgeCollection == knowledgeCollection) ?
									null : knowledgeCollection;
							
							if (userDefinedBooksListViewAdapter != null) {
								// Redraws every row so that the check image shows only on the
								// newly selected one.
								userDefinedBooksListViewAdapter.update();
							}
						}
					}
				}
			});
			
			addToNewBookEditText = (EditText) rootView
						.findViewById(R.id.english_word_add_to_book_create_new_text_edit);
			if (addToNewBookEditText != null) {
				addToNewBookEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Returning false leaves the editor action to the default handling of the
						// text field.
						return false;
					}
				});
			}
					
			confirmAddTextView = (TextView) rootView
					.findViewById(R.id.english_word_add_to_book_create_new_confirm);
			if (confirmAddTextView != null) {
				confirmAddTextView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						addUserDefinedKnowledgeCollection();
					}
				});
			}
			
			createNewBookTextView = (TextView) rootView
					.findViewById(R.id.english_word_add_to_book_create_new_book);
			createNewBookTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					showAddKnowledgeCollectionWindow();
				}
			});
			
			confirmAddWordsTextView = (TextView) rootView
					.findViewById(R.id.english_word_add_to_book_confirm_add_words);
			confirmAddWordsTextView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Passes the current selection; when it is null nothing is added and the
					// activity stays open.
					addSelectedWordsToKnowledgeCollection(selectedKnowledgeCollection);
				}
			});

		}
		
		return hasInit;
	}
	
	
	/**
	 * Inline creation path: unlike the popup path, the name is neither trimmed nor checked against
	 * existing names, and true is returned whenever a non-empty name was submitted.
	 */
	private boolean addUserDefinedKnowledgeCollection() {
		boolean hasOperated = false;
		
		if (addToNewBookEditText != null) {
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic != null) {
				String knowledgeSubjectId = theEBookSystemLogic
								.getCurLearnKnowledgeSubjectId(getActivity());
				String newBookName = addToNewBookEditText.getText().toString();
				if (newBookName != null && !newBookName.equals("")) {
					// The field is cleared before the add call, so the typed text is gone
					// regardless of the call's outcome.
					addToNewBookEditText.setText("");

					theEBookSystemLogic.addUserDefinedKnowledgeCollection(getActivity(),
							knowledgeSubjectId, newBookName);
					// Reload first and then notify, so the adapter redraws from the new list.
					loadData();
					
					if (userDefinedBooksListViewAdapter != null) {
						userDefinedBooksListViewAdapter.update();
					}
					
					hasOperated = true;
				}
			}
		}
		
		return hasOperated;
	}
	
	
	private boolean addSelectedWordsToKnowledgeCollection(
			KnowledgeCollection knowledgeCollection) {
		boolean hasOperated = false;
		
		if (knowledgeCollection != null) {
			
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic != null) {
				String knowledgeSubjectId = theEBookSystemLogic
								.getCurLearnKnowledgeSubjectId(getActivity());		
				
				// The target collection is identified by its display name, not by its id.
				theEBookSystemLogic.addSelectedWordsToUserDefinedKnowledgeCollection(getActivity(),
						knowledgeSubjectId, knowledgeCollection.getDisplayName());

				getActivity().finish();
				// Called right after finish, it replaces the closing transition: no enter
				// animation for the activity beneath, and the custom exit animation for this one.
				getActivity().overridePendingTransition(0, R.anim.activity_finish_out);

				hasOperated = true;
			}
		}
		
		return hasOperated;
	}

	
	public class UserDefinedBooksListViewAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		
		public UserDefinedBooksListViewAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}
		
		/**
		 * Out-of-range positions and a null or empty list all yield null, which the click handler
		 * ignores.
		 */
		public KnowledgeCollection getKnowledgeCollection(int position) {
			return ((userDefinedKnowledgeCollections != null) && 
					(userDefinedKnowledgeCollections.size() > 0) &&
					(position >= 0) && (position < userDefinedKnowledgeCollections.size()))
					? userDefinedKnowledgeCollections.get(position) : null;
		}

		public boolean update() {
			notifyDataSetChanged();
			return true;
		}
		
		@Override
		public int getCount() {
			return userDefinedKnowledgeCollections == null ? 0
					: userDefinedKnowledgeCollections.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the index rather than the collection; callers use getKnowledgeCollection to
			// get the object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View viewRet = null;
			
			// Rows are built only for positions inside the current list.
			if (userDefinedKnowledgeCollections != null
					&& position < userDefinedKnowledgeCollections.size()
					&& getCount() > 0) {
				KnowledgeCollection curKnowledgeCollection = userDefinedKnowledgeCollections.get(position);
				if (curKnowledgeCollection != null) {
					EnglishWordListViewHolder listViewHolder;
					// View-holder pattern: on first use the row is inflated and its child lookups
					// are cached in the tag; recycled rows reuse that tag.
					if (convertView == null) {
						convertView = inflater.inflate(R.layout.english_word_add_to_book_fragment_list_item, null);
						listViewHolder = new EnglishWordListViewHolder();
						
						listViewHolder.bookNameTextView = (TextView) convertView
								.findViewById(R.id.english_word_add_to_book_fragment_book_name);
						listViewHolder.bookSelectImageView = (ImageView) convertView
								.findViewById(R.id.english_word_add_to_book_fragment_book_select_image);
						convertView.setTag(listViewHolder);
					} else {
						listViewHolder = (EnglishWordListViewHolder) convertView.getTag();
					}
					
					if (listViewHolder.bookNameTextView != null) {
						listViewHolder.bookNameTextView
							.setText(curKnowledgeCollection.getDisplayName());
					}
					
					if (listViewHolder.bookSelectImageView != null) {
						// INVISIBLE keeps the image's space, so a row's layout stays the same
						// whether it is selected or not.
						int curViewVisibility = (selectedKnowledgeCollection != null &&
								selectedKnowledgeCollection == curKnowledgeCollection) ?
								View.VISIBLE : View.INVISIBLE;
						listViewHolder.bookSelectImageView.setVisibility(curViewVisibility);
					}
					
					viewRet = convertView;
				}
			}

			return viewRet;
		}		
	}
	
	
	
	// 弹出对话框, 按照给定文字, 取名
	private void showAddKnowledgeCollectionWindow() {
		// Set before showing, so the OK handler takes the add branch.
		editAction = EditAction.EDIT_ACTION_ADD;

		// 弹出对话窗口, 让其取名	
		if (addNewBookWindow == null) {
			setupAddWindow();
		}
		
		// Clears any text left over from the previous use.
		nameInput.setText("");
		
		addNewBookWindow.showAtLocation(rootView, Gravity.CENTER, 0, 0);
	}
	
	
	private void setupAddWindow() {
		Activity activity = getActivity();
		
		View contentView = LayoutInflater.from(activity).inflate(R.layout.english_add_new_book_popup, null);
		
		// A full-screen focusable popup; focus lets its edit text receive keyboard input, and the
		// translucent background covers the fragment behind the content.
		addNewBookWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
		// 设置背景
		addNewBookWindow.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#66000000")));
		addNewBookWindow.setFocusable(true);
		addNewBookWindow.setOutsideTouchable(true);
		
		nameInput = (EditText) contentView.findViewById(R.id.book_name_edit);
		TextView btnCancel = (TextView)contentView.findViewById(R.id.btn_cancel);
		TextView btnOK = (TextView)contentView.findViewById(R.id.confirm_registration_text);
			
		// 取消取名
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				nameInput.setText("");
				addNewBookWindow.dismiss();				
			}
		});
		
		// 确认取名
		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String newKnowledgeCollectionName = nameInput.getText().toString();				
				// Rejects empty and whitespace-only names before any lookup.
				if (newKnowledgeCollectionName == null || newKnowledgeCollectionName.trim().equals("")) {
					Toast.makeText(getActivity(), "亲, 书名不能为空哟!", Toast.LENGTH_SHORT).show();
					return;
				}

				// 检查是否已经有同名的书了
				if (userDefinedKnowledgeCollections != null) {
					// The duplicate check is exact and case-sensitive on the trimmed name: typing
					// " Verbs " when "Verbs" exists is rejected, but "verbs" is accepted.
					newKnowledgeCollectionName = newKnowledgeCollectionName.trim();
					for(KnowledgeCollection knowledgeCollection : userDefinedKnowledgeCollections) {
						if (knowledgeCollection != null && knowledgeCollection.getDisplayName() != null 
								&& !knowledgeCollection.getDisplayName().equals("")) {
							String knowledgeCollectionName = knowledgeCollection.getDisplayName();
							if (knowledgeCollectionName != null 
									&& knowledgeCollectionName.equals(newKnowledgeCollectionName)) {
								Toast.makeText(getActivity(), "哎呀, 同名书籍已经存在了!", Toast.LENGTH_SHORT).show();
								return;
							}
						}
					}
				}
				
				boolean ret = true;
				// ret starts true, so the default branch, and a rename with no selection, close
				// the window as if they had succeeded.
				switch (editAction) {
					case EDIT_ACTION_ADD:
						// 添加书籍
						ret = addUserDefinedKnowledgeCollection(newKnowledgeCollectionName.trim());
						break;
					case EDIT_ACTION_RENAME:
						// 重命名
						if (selectedKnowledgeCollection != null) {
							String knowledgeCollectionId = selectedKnowledgeCollection
									.getId();
							ret = renameUserDefinedKnowledgeCollection(knowledgeCollectionId, 
									newKnowledgeCollectionName.trim());
						}
						break;
					default:
						break;
				}
				
				// On failure the window stays open with a toast; on success it closes, the list
				// reloads and the rows redraw.
				if (!ret) {
					// Any action other than ADD gets the rename failure message.
					String toastMessage = (editAction == EditAction.EDIT_ACTION_ADD) ?
							"添加失败" : "重命名失败";
					Toast.makeText(getActivity(), toastMessage, Toast.LENGTH_SHORT).show();
				} else {
					addNewBookWindow.dismiss();			
					loadData();
					
					if (userDefinedBooksListViewAdapter != null) {
						userDefinedBooksListViewAdapter.update();
					}
				}
			}
		});
	}
	
	
	/**
	 * Used by the popup; the name is trimmed again, and the result of the logic call is returned
	 * so the caller can report a failure.
	 */
	private boolean addUserDefinedKnowledgeCollection(final String knowledgeCollectionName) {
		boolean hasOperated = false;
		
		if (knowledgeCollectionName != null && !knowledgeCollectionName.trim().equals("")) {
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic != null) {
				String knowledgeSubjectId = theEBookSystemLogic
								.getCurLearnKnowledgeSubjectId(getActivity());
				
				hasOperated = 
						theEBookSystemLogic.addUserDefinedKnowledgeCollection(getActivity(),
								knowledgeSubjectId, knowledgeCollectionName.trim());
			}
		}
		
		return hasOperated;
	}
	
	
	// 修改自定义知识书的名字
	protected boolean renameUserDefinedKnowledgeCollection(String knowledgeCollectionId,
			String newKnowledgeCollectionName) {
		boolean hasOperated = false;
		
		if (knowledgeCollectionId != null && !knowledgeCollectionId.trim().equals("") 
				&& newKnowledgeCollectionName != null 
				&& !newKnowledgeCollectionName.trim().equals("")) {
			EBookSystemLogic theEBookSystemLogic = getEBookSystemLogic();
			if (theEBookSystemLogic != null) {
				String knowledgeSubjectId = theEBookSystemLogic
							.getCurLearnKnowledgeSubjectId(getActivity());
				
				hasOperated = 
						theEBookSystemLogic.renameUserDefinedKnowledgeCollection(getActivity(),
								knowledgeSubjectId, knowledgeCollectionId.trim(), 
								newKnowledgeCollectionName.trim());
			}
		}
		
		return hasOperated;
	}
	
	
	/**
	 * Holds a row's child views so that getView avoids repeated findViewById calls on recycled
	 * rows.
	 */
	class EnglishWordListViewHolder {
		TextView bookNameTextView = null;
		ImageView bookSelectImageView = null;
	}
}
