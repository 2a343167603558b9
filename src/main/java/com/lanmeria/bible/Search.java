/*
 * A search panel view: a text box, four scope buttons and a result list. filter holds the scope:
 * -1 whole bible, -2 old testament, -3 new testament, any positive value a book number.
 * setSearchText and setFilter update the button colours and call performSearch. performSearch
 * starts a SearchTask on the shared search executor and posts a notice that toasts only if a
 * search is still running a second later. The nested static listeners hold the Search and forward
 * events to it. Most methods use views found in onFinishInflate and need it to have run first.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.SearchResult;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class Search extends LinearLayout {

	Context context;
	int selectedIndex = -1;
	int searchPage = 1;
	int searchLevel = 1;
	
	Volume volume;
	ListView resultList;
	EditText searchBox;
	Button allButton;
	Button otButton;
	Button ntButton;
	Button bookButton;
	/**
	 * Scope code as listed above; set to -1 once inflated, and a positive value is passed to
	 * volume as a book number.
	 */
	int filter;
	
	//keep track of pending results
	ArrayList<String> pendingResults = null;
	public Dialog bookDialog = null;
	/**
	 * Read by SearchingNotice one second after a search starts.
	 */
	boolean searchInProgress = false;
	
	public Search(Context context, AttributeSet attrs) {
		super(context, attrs);

		//blocks ui taps on all of the popup, except searchbox
		setOnTouchListener(new TouchBlocker(this));
	}

	public void setSearchVolume(Volume v) {
		volume = v;
	}
	
	public void clearResults() {
		// Guarded, unlike resetResults, so it can be called before inflation.
		if (resultList != null) {
			resultList.setAdapter(null);
		}
	}
	
	public void resetResults() {
		resultList.setAdapter(null);
		// With the adapter gone, refreshList takes its first branch: empty box, focus and
		// keyboard.
		refreshList();
	}
	
	public void refreshList() {
		// No text or no results: put the panel back in typing state.
		if (searchBox.getText().length() == 0 || resultList.getAdapter() == null || resultList.getAdapter().getCount() == 0) {
			searchBox.setText("");
			searchBox.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		} else {
			// Rebinding the same adapter redraws the rows, then the scroll is restored; a first
			// visible row 12 with top -30 comes back at row 12, offset -30.
			int index = resultList.getFirstVisiblePosition();
			View v = resultList.getChildAt(0);
			int top = (v == null) ? 0 : v.getTop();
			ListAdapter adapter = resultList.getAdapter();
			resultList.setAdapter(null);
			resultList.setAdapter(adapter);
			resultList.setSelectionFromTop(index, top);
		}
	}
	
	//wires up the buttons, search box and result list
	@Override protected void onFinishInflate() {

		super.onFinishInflate();
		
		//in edit mode
		if (isInEditMode()) {
			// In the layout editor the app helpers and views used below are not available.
			return;
		}
		
		//set up go button
		final ImageButton goButton = (ImageButton) findViewById(R.id.go_button);
		goButton.setOnClickListener(new GoButtonListener(this, goButton));
		
		//find search list
		resultList = ((ListView)findViewById(android.R.id.list));
				
		//search bar
		searchBox = (EditText) findViewById(R.id.searchBox);
		
		//shorter hint for small phone screens
		if (!AppHelper.isTablet() && AppHelper.getScreenSizeInches() < 2.0) {
			searchBox.setHint("Enter a word or phrase");
		}
		
		allButton = (Button) findViewById(R.id.filter_all);
		allButton.setOnClickListener(new AllFilterListener(this));
		
		otButton = (Button) findViewById(R.id.filter_ot);
		otButton.setOnClickListener(new OldTestamentFilterListener(this));
		
		ntButton = (Button) findViewById(R.id.filter_nt);
		ntButton.setOnClickListener(new NewTestamentFilterListener(this));
		
		bookButton = (Button) findViewById(R.id.filter_book);
		// Called after bookButton is set, since it skips the text when the button is null.
		updateFilterBookName();
		bookButton.setOnClickListener(new BookFilterListener(this));
				
		//selected filter is white, the others blue
		filter = -1;
		allButton.setTextColor(0xFFFFFFFF);
		otButton.setTextColor(0xFF007AFF);
		ntButton.setTextColor(0xFF007AFF);
		bookButton.setTextColor(0xFF007AFF);

		ImageButton clearButton = (ImageButton) findViewById(R.id.clear_button);
		AppHelper.applyDrawable(getResources(), clearButton, R.drawable.close_x);
		clearButton.setOnClickListener(new ClearButtonListener(this));
		
		searchBox.setOnEditorActionListener(new SearchBoxActionListener(this));
		
		//clear list when the box is touched before it has focus, refresh volume
		searchBox.setOnTouchListener(new SearchBoxTouchListener(this));
		
		//clicks on listview
		resultList.setOnItemClickListener(new ResultClickListener(this));
	}
	
	public void setSearchText(String search) {
		
		int book = -1;
		String bookName = "";
		
		// A symbol search looks like "G26-40": the part before the dash becomes the search text
		// and 40 the book filter.
		Pattern pattern = Pattern.compile("^([HG][0-9]+)-([0-9]+)$");
		Matcher matcher = pattern.matcher(search);
		
		//search for symbol in book
		if (matcher.matches()) {
			
			//get book and book name
			search = matcher.group(1);
			book = Integer.parseInt(matcher.group(2));
			// The cast throws ClassCastException if the current volume is not an OfflineVolume.
			OfflineVolume v = (OfflineVolume)AppHelper.getCurrentReference().volume;
			bookName = v.getBookName(book);
		} else {
			OfflineVolume v = (OfflineVolume)AppHelper.getCurrentReference().volume;
			bookName = v.getBookName(AppHelper.getCurrentReference().book);
		}
		bookButton.setText(bookName);
		
		searchBox.setText(search);
		// A plain search keeps book -1 and so switches scope to the whole bible. setFilter already
		// searches, so performSearch runs here only when the filter is unchanged, avoiding two
		// searches.
		if (book != filter) {
			setFilter(book);
		} else {
			performSearch();
		}
	}
	
	final void performSearch() {
		// An empty box starts no task and posts no notice.
		if (searchBox.getText().length() != 0) {
			String text = searchBox.getText().toString();
			hideKeyboard();
			
			//string to refer to what scope (volumename) we are in
			String scope;
			if (filter == -1) {
				scope = "bible";
			} else if (filter == -2) {
				scope = "ot";
			} else if (filter == -3) {
				scope = "nt";
			} else {
				// A book filter searches by that book's abbreviation in the search volume.
				scope = volume.getBookAbbreviation(filter);
			}
			
			AppHelper.logStudyEvent(getContext(), "studyMode", "search-" + scope + "-for", text);
			resultList.setSelection(0);
			new SearchTask(this).executeOnExecutor(AppHelper.getSearchExecutor(), text);
			// The one-second delay keeps quick searches from showing the toast.
			postDelayed(new SearchingNotice(this), 1000);
		}
	}
	
	public void setFilter(int f) {
		// An unchanged filter does nothing, not even a new search.
		if (f != filter) {
			// Old results are cleared so they are not shown under the new scope.
			resultList.setAdapter(null);
			if (f == -1) {
				allButton.setTextColor(0xFFFFFFFF);
				otButton.setTextColor(0xFF007AFF);
				ntButton.setTextColor(0xFF007AFF);
				bookButton.setTextColor(0xFF007AFF);
			} else if (f == -2) {
				allButton.setTextColor(0xFF007AFF);
				otButton.setTextColor(0xFFFFFFFF);
				ntButton.setTextColor(0xFF007AFF);
				bookButton.setTextColor(0xFF007AFF);
			} else if (f == -3) {
				allButton.setTextColor(0xFF007AFF);
				otButton.setTextColor(0xFF007AFF);
				ntButton.setTextColor(0xFFFFFFFF);
				bookButton.setTextColor(0xFF007AFF);
			} else {
				allButton.setTextColor(0xFF007AFF);
				otButton.setTextColor(0xFF007AFF);
				ntButton.setTextColor(0xFF007AFF);
				bookButton.setTextColor(0xFFFFFFFF);
			}
			filter = f;
			performSearch();
		}
	}
	
	public void updateFilterBookName() {
		
		//if the current book has changed, this will update the filter text to match
		if (volume == null) {
			volume = AppHelper.getCurrentReference().volume;
		}
		
		if (bookButton != null) {
			try {
				int book = AppHelper.getCurrentReference().book;
				
				//keep a book filter in step with the current book
				if (filter > 0) {
					filter = book;
				}
				bookButton.setText(volume.getBookName(book));
			} catch (NullPointerException e) { 
				Log.d("Lanmeria", "NullPointerException in Search.java in updateFilterBookName.");
			}
		}
	}
	
	final void hideKeyboard() {

		//takes keyboard and focus off search
		if (searchBox.hasFocus()) {
			// Focus moves to the panel first so the box loses it along with the keyboard.
			requestFocus();
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}
	
	static class TouchBlocker implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			return true;
		}

		final Search search;

		TouchBlocker(Search searchView) {
			search = searchView;
		}
	}
	
	static class ResultClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Row 0 never opens a reference; only rows from 1 on are read as SearchResult.
			if(position > 0) {
				if(search.bookDialog != null) {
					search.bookDialog.dismiss();
					search.bookDialog = null;
				}
				search.hideKeyboard();
				SearchResult searchResult = (SearchResult)search.resultList.getAdapter().getItem(position);
				// The reference uses the current reading volume, not search.volume.
				Reference reference = Reference.create(searchResult.book, searchResult.chapter, searchResult.verse, AppHelper.getCurrentReference().volume);
				// Assumes the panel is hosted in MainActivity.
				MainActivity mainActivity = (MainActivity)search.getContext();
				mainActivity.openReference(reference, true);
			}
		}

		final Search search;

		ResultClickListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class SearchingNotice implements Runnable {

		@Override
		public void run() {
			if(search.searchInProgress)
				AppHelper.showToast(search.getContext(), search.getContext().getString(R.string.searching));
		}

		final Search search;

		SearchingNotice(Search searchView) {
			search = searchView;
		}
	}
	
	static class GoButtonListener implements View.OnClickListener {

		@Override
		public void onClick(final View v) {
			AppHelper.logStudyEvent(search.getContext(), "studyMode", "search", "");
			// Disabled for 250 ms so a double tap cannot start two searches.
			v.setEnabled(false);
			search.performSearch();
			v.postDelayed(new GoButtonReenabler(this), 250);
		}

		final Search search;

		final ImageButton button;

		GoButtonListener(Search searchView, ImageButton imageButton) {
			search = searchView;
			button = imageButton;
		}
	}
	
	static class GoButtonReenabler implements Runnable {

		@Override
		public void run() {
			// Same button that was clicked, reached through the listener.
			listener.button.setEnabled(true);
		}

		final GoButtonListener listener;

		GoButtonReenabler(GoButtonListener clickListener) {
			listener = clickListener;
		}
	}
	
	static class AllFilterListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			search.setFilter(-1);
		}

		final Search search;

		AllFilterListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class OldTestamentFilterListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			search.setFilter(-2);
		}

		final Search search;

		OldTestamentFilterListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class NewTestamentFilterListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			search.setFilter(-3);
		}

		final Search search;

		NewTestamentFilterListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class BookFilterListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			try {
				// Any error, such as no current reference, leaves the filter unchanged.
				search.setFilter(AppHelper.getCurrentReference().book);
			}
			catch(Exception e) { }
		}

		final Search search;

		BookFilterListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class ClearButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			search.resetResults();
		}

		final Search search;

		ClearButtonListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class SearchBoxActionListener implements TextView.OnEditorActionListener {

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			search.performSearch();
			return true;
		}

		final Search search;

		SearchBoxActionListener(Search searchView) {
			search = searchView;
		}
	}
	
	static class SearchBoxTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Only the first press on an unfocused box clears the list and picks up the current
			// volume; touches while focused keep the results.
			if(!search.searchBox.isFocused() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				search.resultList.setAdapter(null);
				search.volume = AppHelper.getCurrentReference().volume;
			}
			// Returning false lets the EditText still place the cursor and take focus.
			return false;
		}

		final Search search;

		SearchBoxTouchListener(Search searchView) {
			search = searchView;
		}
	}
	
}
