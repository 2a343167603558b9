package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.OfflineVolume;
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
	int filter;
	
	//keep track of pending results
	ArrayList<String> pendingResults = null;
	public Dialog bookDialog = null;
	boolean searchInProgress = false;
	
	public Search(Context arg0, AttributeSet arg1) {
		super(arg0, arg1);

		//blocks ui taps on all of the popup, except searchbox
		setOnTouchListener(new Search$1(this));
	}

	public void setSearchVolume(Volume v) {
		volume = v;
	}
	
	public void clearResults() {
		if (resultList != null) {
			resultList.setAdapter(null);
		}
	}
	
	public void resetResults() {
		resultList.setAdapter(null);
		refreshList();
	}
	
	public void refreshList() {
		if (searchBox.getText().length() == 0 || resultList.getAdapter() == null || resultList.getAdapter().getCount() == 0) {
			searchBox.setText("");
			searchBox.requestFocus();
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
		} else {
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
			return;
		}
		
		//set up go button
		final ImageButton goButton = (ImageButton) findViewById(R.id.go_button);
		goButton.setOnClickListener(new Search$4(this, goButton));
		
		//find search list
		resultList = ((ListView)findViewById(android.R.id.list));
				
		//search bar
		searchBox = (EditText) findViewById(R.id.searchBox);
		
		//shorter hint for small phone screens
		if (!AppHelper.isTablet() && AppHelper.getScreenSizeInches() < 2.0) {
			searchBox.setHint("Enter a word or phrase");
		}
		
		allButton = (Button) findViewById(R.id.filter_all);
		allButton.setOnClickListener(new Search$5(this));
		
		otButton = (Button) findViewById(R.id.filter_ot);
		otButton.setOnClickListener(new Search$6(this));
		
		ntButton = (Button) findViewById(R.id.filter_nt);
		ntButton.setOnClickListener(new Search$7(this));
		
		bookButton = (Button) findViewById(R.id.filter_book);
		updateFilterBookName();
		bookButton.setOnClickListener(new Search$8(this));
				
		//selected filter is white, the others blue
		filter = -1;
		allButton.setTextColor(-1);
		otButton.setTextColor(-16745729);
		ntButton.setTextColor(-16745729);
		bookButton.setTextColor(-16745729);

		ImageButton clearButton = (ImageButton) findViewById(R.id.clear_button);
		AppHelper.applyDrawable(getResources(), clearButton, R.drawable.close_x);
		clearButton.setOnClickListener(new Search$9(this));
		
		searchBox.setOnEditorActionListener(new Search$10(this));
		
		//clear list when the box is touched before it has focus, refresh volume
		searchBox.setOnTouchListener(new Search$11(this));
		
		//clicks on listview
		resultList.setOnItemClickListener(new Search$2(this));
	}
	
	public void setSearchText(String search) {
		
		int book = -1;
		String bookName = "";
		
		Pattern pattern = Pattern.compile("^([HG][0-9]+)-([0-9]+)$");
		Matcher matcher = pattern.matcher(search);
		
		//search for symbol in book
		if (matcher.matches()) {
			
			//get book and book name
			search = matcher.group(1);
			String bookString = matcher.group(2);
			book = Integer.parseInt(bookString);
			OfflineVolume v = (OfflineVolume)AppHelper.getCurrentReference().volume;
			bookName = v.getBookName(book);
		} else {
			OfflineVolume v = (OfflineVolume)AppHelper.getCurrentReference().volume;
			bookName = v.getBookName(AppHelper.getCurrentReference().book);
		}
		bookButton.setText(bookName);
		
		searchBox.setText(search);
		if (book != filter) {
			setFilter(book);
		} else {
			performSearch();
		}
	}
	
	final void performSearch() {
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
				scope = volume.getBookAbbreviation(filter);
			}
			
			AppHelper.logStudyEvent(getContext(), "studyMode", "search-" + scope + "-for", text);
			resultList.setSelection(0);
			new SearchTask(Search.this).executeOnExecutor(AppHelper.getSearchExecutor(), text);
			postDelayed(new Search$3(this), 1000);
		}
	}
	
	public void setFilter(int f) {
		if (f != filter) {
			resultList.setAdapter(null);
			if (f == -1) {
				allButton.setTextColor(-1);
				otButton.setTextColor(-16745729);
				ntButton.setTextColor(-16745729);
				bookButton.setTextColor(-16745729);
			} else if (f == -2) {
				allButton.setTextColor(-16745729);
				otButton.setTextColor(-1);
				ntButton.setTextColor(-16745729);
				bookButton.setTextColor(-16745729);
			} else if (f == -3) {
				allButton.setTextColor(-16745729);
				otButton.setTextColor(-16745729);
				ntButton.setTextColor(-1);
				bookButton.setTextColor(-16745729);
			} else {
				allButton.setTextColor(-16745729);
				otButton.setTextColor(-16745729);
				ntButton.setTextColor(-16745729);
				bookButton.setTextColor(-1);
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
				String name;
				int book = AppHelper.getCurrentReference().book;
				
				//keep a book filter in step with the current book
				if (filter > 0) {
					filter = book;
				}
				name = volume.getBookName(book);
				bookButton.setText(name);
			} catch (NullPointerException e) { 
				Log.d("Lanmeria", "NullPointerException in Search.java in updateFilterBookName.");
			}
		}
	}
	
	final void hideKeyboard() {

		//takes keyboard and focus off search
		if (searchBox.hasFocus()) {
			requestFocus();
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		}
	}
}
