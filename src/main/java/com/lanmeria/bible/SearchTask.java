/*
 * One-shot AsyncTask on a Search pane. onPreExecute turns the pane's filter into a book range,
 * doInBackground searches the OfflineVolume within it, and onPostExecute fills the list with a
 * count row followed by the results.
 */
package com.lanmeria.bible;

import android.os.AsyncTask;
import android.widget.ArrayAdapter;

import com.lanmeria.bible.model.OfflineVolume;
import com.lanmeria.bible.model.SearchResult;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;

/**
 * Searches the search pane's volume for the given text in its scope and fills the result list:
 * row 0 counts the verses found, the rows after it are the verses. searchInProgress is true while
 * the task runs.
 */
public class SearchTask extends AsyncTask<String, Void, ArrayList<SearchResult>> {
	Search search;
	OfflineVolume volume;
	// books, canonically numbered: the Old Testament ends with book 39
	int first = 1;
	int last = 999;

	public SearchTask(Search search) {
		this.search = search;
	}

	@Override
	protected void onPreExecute() {
		search.searchInProgress = true;
		volume = (OfflineVolume)search.volume;
		// -2 keeps books 1 to 39, -3 keeps books 40 to 999, and a positive filter keeps only that
		// book. Any other value keeps the full range 1 to 999.
		if (search.filter == -2) {
			last = 39;
		} else if (search.filter == -3) {
			first = 40;
		} else if (search.filter > 0) {
			first = search.filter;
			last = search.filter;
		}
	}

	@Override
	protected ArrayList<SearchResult> doInBackground(String... params) {
		return volume.search(params[0], first, last);
	}

	@Override
	protected void onPostExecute(ArrayList<SearchResult> results) {
		search.searchInProgress = false;
		ArrayList<Object> rows = new ArrayList<Object>();
		// Row 0 is the formatted search_results string, so the adapter holds Objects and shows
		// each row by its toString.
		rows.add(search.getContext().getString(R.string.search_results, results.size()));
		rows.addAll(results);
		search.resultList.setAdapter(new ArrayAdapter<Object>(search.getContext(), R.layout.xref_row, rows));
	}
}
