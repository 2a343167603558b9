/*
 * Serves a volume stored on the device by querying its read-only SQLite database. Properties are
 * read before the superclass is built. Book names, abbreviations and chapter counts are loaded
 * once in the constructor. Verses, cross references, footnotes, lexicon entries and resources are
 * queried on each call. getChapterHtml scans each verse's marked-up text with MARKUP and turns it
 * into spans for the page. Embedded files are copied out to the storage folder once and reused
 * from there.
 */
package com.lanmeria.bible.model;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseIntArray;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A volume whose text is on the device: the SQLite file <id>.jet, opened read-only. Its tables
 * are in src/main/volume-schema.sql, its verse marks described at the top of
 * src/main/volumes/1.sql, a study volume's own tables at the top of
 * stubs/server/files/cdn.example/volumes/4.sql.
 */
public class OfflineVolume extends Volume
{
	// In verse text: a word or a single punctuation mark, white space, or one of the marks
	private static final Pattern MARKUP = Pattern.compile(
			"([\\p{L}\\p{N}'\u2019\u00AD-]+|[^\\s<])|(\\s+)|<w s=\"([^\"]*)\">|(</w>|</j>)|(<j>)|(<f/>)");
	
	// a Strong's number, searched in the marks
	private static final Pattern STRONGS = Pattern.compile("[HG][0-9]+");
	
	/**
	 * Chapter count per book number. SparseIntArray keeps its keys in ascending order, which
	 * getNextBook relies on, and it reads 0 for a book it lacks.
	 */
	final SparseIntArray chapterCounts = new SparseIntArray();
	/**
	 * Null for a volume built from a property map.
	 */
	SQLiteDatabase db;
	
	OfflineVolume(File file)
	{
		this(SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY));
	}
	
	private OfflineVolume(SQLiteDatabase db)
	{
		// readProperties must be static because it runs inside the super(...) argument, before
		// this object or its db field exists.
		super(readProperties(db));
		this.db = db;
		downloaded = true;
		
		// Each row keys the name, abbreviation and chapter count by the book's number.
		Cursor c = db.rawQuery("select book, name, abbreviation, chapters from books", null);
		while (c.moveToNext())
		{
			bookNames.put(c.getInt(0), c.getString(1));
			bookAbbreviations.put(c.getInt(0), c.getString(2));
			chapterCounts.put(c.getInt(0), c.getInt(3));
		}
		c.close();
	}
	
	/**
	 * A volume held in memory, without books.
	 */
	OfflineVolume(Map<String, String> properties)
	{
		// Nothing is read here, so chapterCounts stays empty and db stays null: getChapterCount
		// and getNextBook give 0 for every book.
		super(properties);
	}
	
	private static Map<String, String> readProperties(SQLiteDatabase db)
	{
		Map<String, String> properties = new HashMap<String, String>();
		Cursor c = db.rawQuery("select name, value from properties", null);
		while (c.moveToNext())
			properties.put(c.getString(0), c.getString(1));
		c.close();
		return properties;
	}
	
	/**
	 * Builds the string arguments rawQuery binds, in order: args(43, 3) gives {"43", "3"}.
	 */
	private static String[] args(int... values)
	{
		String[] args = new String[values.length];
		for (int i = 0; i < values.length; i++)
			args[i] = Integer.toString(values[i]);
		return args;
	}
	
	@Override
	public boolean isReady()
	{
		return true;
	}
	
	@Override
	public boolean supportsTts()
	{
		return isBible();
	}
	
	public String getAbbreviation()
	{
		return abbreviation;
	}
	
	/**
	 * The chapters of the book this volume holds, 0 for a book it does not hold.
	 */
	public int getChapterCount(int book)
	{
		return chapterCounts.get(book);
	}
	
	/**
	 * The volume's first book after this one in canonical order, 0 after its last.
	 */
	public int getNextBook(int book)
	{
		// Keys are sorted, so the first key above book is the next book held. With books 40, 41
		// and 43 held, 41 gives 43 and 43 gives 0.
		for (int i = 0; i < chapterCounts.size(); i++)
			if (chapterCounts.keyAt(i) > book)
				return chapterCounts.keyAt(i);
		return 0;
	}
	
	/**
	 * The chapter's last verse number.
	 */
	public int getVerseCount(int book, int chapter)
	{
		return (int) DatabaseUtils.longForQuery(db, "select max(verse) from verses where book = ? and chapter = ?", args(book, chapter));
	}
	
	/**
	 * The verse as plain text, without its marks; null when the volume does not hold it.
	 */
	public String getVerseText(int book, int chapter, int verse)
	{
		Cursor c = db.rawQuery("select text from verses where book = ? and chapter = ? and verse = ?", args(book, chapter, verse));
		// Removes everything from each '<' to the next '>'. This drops marks such as <w s=...>,
		// <j> and <f/> but keeps the words between them.
		String text = c.moveToFirst() ? c.getString(0).replaceAll("<[^>]*>", "") : null;
		c.close();
		return text;
	}
	
	public Reference[] getCrossReferences(int book, int chapter, int verse)
	{
		Cursor c = db.rawQuery("select tobook, tochapter, toverse from xrefs where book = ? and chapter = ? and verse = ? order by rowid",
				args(book, chapter, verse));
		Reference[] references = new Reference[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
			references[i] = Reference.create(c.getInt(0), c.getInt(1), c.getInt(2), this);
		c.close();
		return references;
	}
	
	/**
	 * The verse's footnotes, one a line; null when it has none.
	 */
	public String getFootnote(int book, int chapter, int verse)
	{
		Cursor c = db.rawQuery("select text from footnotes where book = ? and chapter = ? and verse = ? order by rowid", args(book, chapter, verse));
		ArrayList<String> notes = new ArrayList<String>();
		while (c.moveToNext())
			notes.add(c.getString(0));
		c.close();
		return notes.isEmpty() ? null : TextUtils.join("\n", notes);
	}
	
	/**
	 * The lexicon entry of a Strong's number such as "G25", as "lemma (transliteration):
	 * definition"; null when the lexicon has none.
	 */
	public String getStrongs(String number)
	{
		// SQLite's || yields NULL when any part is NULL, so an entry missing its lemma,
		// transliteration or definition also comes back as null.
		Cursor c = db.rawQuery("select lemma || ' (' || transliteration || '): ' || definition from lexicon where number = ?", new String[] {number});
		String entry = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return entry;
	}
	
	/**
	 * The verses of books first to last, in order, that hold the text: for a Strong's number such
	 * as "H430" a word marked with it, otherwise the words themselves, whatever their case.
	 */
	public ArrayList<SearchResult> search(String text, int first, int last)
	{
		// STRONGS must match the whole text, so "H430" takes the Strong's path, while "h430" or
		// "H430 love" is searched as words.
		boolean strongs = STRONGS.matcher(text).matches();
		// in the marks a number stands between a quote or a ';' on each side
		Cursor c = db.rawQuery("select book, chapter, verse, text from verses where book between ? and ? and text glob ? order by book, chapter, verse",
				new String[] {Integer.toString(first), Integer.toString(last), strongs ? "*[\";]" + text + "[\";]*" : "*"});
		// In a word search the glob is "*", so every verse in the books passes the query and this
		// pattern does the filtering on the tag-free text; Pattern.quote keeps '.' or '(' literal.
		// In a Strong's search only the glob decides: "*[\";]H430[\";]*" passes "H430" but not
		// "H4300", because the character after the number must be a quote or ';'.
		Pattern words = Pattern.compile("\\b" + Pattern.quote(text) + "\\b", Pattern.CASE_INSENSITIVE);
		ArrayList<SearchResult> results = new ArrayList<SearchResult>();
		while (c.moveToNext())
		{
			String plain = c.getString(3).replaceAll("<[^>]*>", "");
			if (strongs || words.matcher(plain).find())
			{
				SearchResult result = new SearchResult();
				result.book = c.getInt(0);
				result.chapter = c.getInt(1);
				result.verse = c.getInt(2);
				result.reference = Reference.create(result.book, result.chapter, result.verse, this).getDisplayName();
				result.text = plain;
				results.add(result);
			}
		}
		c.close();
		return results;
	}
	
	/**
	 * The resources the volume links from the chapter's verses, in verse order.
	 */
	public ReadingPosition[] getResources(int book, int chapter)
	{
		Cursor c = db.rawQuery("select id, verse, type, thumbnail from resources where book = ? and chapter = ? order by verse", args(book, chapter));
		ReadingPosition[] resources = new ReadingPosition[c.getCount()];
		for (int i = 0; c.moveToNext(); i++)
		{
			resources[i] = new ReadingPosition();
			resources[i].id = c.getInt(0);
			resources[i].volumeId = id;
			resources[i].verse = c.getInt(1);
			// The type column holds ResourceItemType ordinals, and getStudyNotes filters by the
			// same ordinal. Reordering that enum changes the type every stored row reads as.
			resources[i].type = ResourceItemType.values()[c.getInt(2)];
			resources[i].thumbnail = c.getString(3);
		}
		c.close();
		return resources;
	}
	
	/**
	 * The HTML of an article or a study note.
	 */
	public String getResourceText(int resourceId)
	{
		// stringForQuery throws SQLiteDoneException when no row has this id; it does not return
		// null.
		return DatabaseUtils.stringForQuery(db, "select text from resources where id = ?", args(resourceId));
	}
	
	/**
	 * The chapter's study notes as page markup: each is a block "v" with the id "v<verse>", as a
	 * chapter's verses are.
	 */
	public String getStudyNotes(int book, int chapter)
	{
		StringBuilder html = new StringBuilder();
		Cursor c = db.rawQuery("select verse, text from resources where book = ? and chapter = ? and type = ? order by verse",
				args(book, chapter, ResourceItemType.ResourceItemTypeStudyNote.ordinal()));
		while (c.moveToNext())
			html.append("<div class=\"v\" id=\"v").append(c.getInt(0)).append("\">").append(c.getString(1)).append("</div>\n");
		c.close();
		return html.toString();
	}
	
	/**
	 * One of the volume's pictures or pages, where a local volume keeps them ("<folder>-<name>" in
	 * the storage folder), written there from the files table the first time.
	 */
	public File getFile(String name)
	{
		// Slashes in the name become '-', so the file sits directly in the storage folder. With
		// folder "study", "maps/a.jpg" becomes "study-maps-a.jpg".
		File file = new File(AppHelper.getStorageDir(), folder + "-" + name.replace("/", "-"));
		// An existing file is reused without reading the database, so a file written once is never
		// rewritten.
		if (!file.exists())
		{
			Cursor c = db.rawQuery("select data from files where name = ?", new String[] {name});
			try
			{
				// When the files table has no such name, nothing is written and the returned File
				// does not exist; loadImage checks for that.
				if (c.moveToFirst())
				{
					FileOutputStream out = new FileOutputStream(file);
					out.write(c.getBlob(0));
					out.close();
				}
			}
			catch (IOException e)
			{
				Log.e("Lanmeria", "Cannot write " + file, e);
			}
			c.close();
		}
		return file;
	}
	
	@Override
	public BitmapDrawable loadImage(Resources res, String name)
	{
		// a streamed volume's pictures come from its own file as well
		File file = getFile(name);
		// A picture missing from the files table leaves no file, so the superclass's loading is
		// used instead.
		return file.exists() ? new BitmapDrawable(res, file.getPath()) : super.loadImage(res, name);
	}
	
	/**
	 * The chapter's verses as page markup. Each verse is a span "v" with the id "v<verse>"; each
	 * word and punctuation mark is a span "w", the words the page script measures, lists and
	 * highlights. Links are spans with href and class: "xref" for Strong's numbers and for the
	 * mark of a verse with cross references (href "<book>_<chapter>_<verse>", class "xref xm"),
	 * "footno" for footnote marks (the same href). Words of Christ sit in spans "j".
	 */
	String getChapterHtml(int book, int chapter)
	{
		// Cross-referenced verses are gathered first, so each verse below needs only a set lookup
		// instead of its own query.
		HashSet<Integer> xrefVerses = new HashSet<Integer>();
		Cursor c = db.rawQuery("select distinct verse from xrefs where book = ? and chapter = ?", args(book, chapter));
		while (c.moveToNext())
			xrefVerses.add(c.getInt(0));
		c.close();
		
		StringBuilder html = new StringBuilder();
		c = db.rawQuery("select verse, text from verses where book = ? and chapter = ? order by verse", args(book, chapter));
		while (c.moveToNext())
		{
			int verse = c.getInt(0);
			// This key, such as "43_3_16" for book 43, chapter 3, verse 16, is the href of both
			// the cross-reference mark and every footnote mark of the verse.
			String link = book + "_" + chapter + "_" + verse;
			html.append("<span class=\"v\" id=\"v").append(verse).append("\"><span class=\"vn\">").append(verse).append("</span> ");
			if (xrefVerses.contains(verse))
				html.append("<span href=\"").append(link).append("\" class=\"xref xm\">\u2020</span>");
			
			// find() walks the text one match at a time. Group 1 is tried first, and its
			// punctuation branch excludes '<', so marks fall through to their own groups.
			Matcher m = MARKUP.matcher(c.getString(1));
			while (m.find())
			{
				if (m.group(1) != null)
					html.append("<span class=\"w\">").append(TextUtils.htmlEncode(m.group(1))).append("</span>");
				else if (m.group(2) != null)
					html.append(m.group(2));
				else if (m.group(3) != null)
					html.append("<span href=\"").append(m.group(3)).append("\" class=\"xref\">");
				else if (m.group(4) != null)
					html.append("</span>");
				else if (m.group(5) != null)
					html.append("<span class=\"j\">");
				else
					html.append("<span href=\"").append(link).append("\" class=\"footno\">*</span>");
			}
			html.append("</span>\n");
		}
		c.close();
		return html.toString();
	}
}
