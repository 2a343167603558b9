package com.lanmeria.bible.model;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A place in a volume: book (canonical number, Genesis 1), chapter and verse, with the end of a
 * verse range (0 when there is no range) and a saved scroll offset.
 */
public class Reference
{
	// bible://<book>/<chapter>[/<verse>], each a number from 1 to 999
	private static final Pattern LINK = Pattern.compile("^bible://([1-9][0-9]{0,2})/([1-9][0-9]{0,2})(?:/([1-9][0-9]{0,2}))?$");
	
	public Volume volume;
	public int book;
	public int chapter;
	public int verse;
	public int endVerse;
	public int scroll;
	
	public static Reference create(int book, int chapter, int verse, Volume volume)
	{
		Reference reference = new Reference();
		reference.book = book;
		reference.chapter = chapter;
		reference.verse = verse;
		reference.volume = volume;
		return reference;
	}
	
	public static Reference copy(Reference other)
	{
		Reference reference = create(other.book, other.chapter, other.verse, other.volume);
		reference.endVerse = other.endVerse;
		reference.scroll = other.scroll;
		return reference;
	}
	
	/**
	 * A link such as "bible://43/3/16" (verse 1 when it names none), without a volume; null when
	 * the link cannot be read.
	 */
	public static Reference fromLink(String link)
	{
		Matcher m = LINK.matcher(link);
		if (!m.matches())
			return null;
		return create(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), m.group(3) == null ? 1 : Integer.parseInt(m.group(3)), null);
	}
	
	/**
	 * 0 for the same chapter of the same volume, whatever the verse; otherwise the order by book,
	 * then chapter, then volume id.
	 */
	public int compareWith(Reference other)
	{
		if (book != other.book)
			return book - other.book;
		if (chapter != other.chapter)
			return chapter - other.chapter;
		// Once book and chapter tie, both references need a volume; one made by fromLink has none
		// until it is set.
		return volume.id - other.volume.id;
	}
	
	public void setVerse(int verse)
	{
		this.verse = verse;
	}
	
	/**
	 * The volume's text: the volume itself, or the Bible of a study or notes volume.
	 */
	public OfflineVolume getBible()
	{
		// The cast requires the Bible to be an OfflineVolume.
		return (OfflineVolume) (volume.isBible() ? volume : VolumeManager.getVolume(volume.bibleId));
	}
	
	/**
	 * "2 Kings 3".
	 */
	public String getLabel()
	{
		return volume.getBookName(book) + " " + chapter;
	}
	
	/**
	 * "2Kgs 3".
	 */
	public String getShortLabel()
	{
		return volume.getBookAbbreviation(book) + " " + chapter;
	}
	
	/**
	 * "John 3" for a chapter; with a verse range, "John 3:16" or "John 3:16-18".
	 */
	public String getTitle()
	{
		if (endVerse == 0)
			return getLabel();
		// An endVerse equal to verse gives just "John 3:16"; an endVerse of 18 after verse 16
		// appends "-18".
		return getDisplayName() + (endVerse > verse ? "-" + endVerse : "");
	}
	
	/**
	 * "John 3:16".
	 */
	public String getDisplayName()
	{
		return getLabel() + ":" + verse;
	}
	
	/**
	 * Verse 1 of the next chapter, in the next book after a book's last chapter; null after the
	 * volume's last chapter.
	 */
	public Reference getNext()
	{
		OfflineVolume bible = getBible();
		// In a book of 50 chapters, chapter 49 gives chapter 50, and chapter 50 moves to verse 1
		// of the next book the Bible holds.
		if (chapter < bible.getChapterCount(book))
			return create(book, chapter + 1, 1, volume);
		
		int nextBook = bible.getNextBook(book);
		return nextBook == 0 ? null : create(nextBook, 1, 1, volume);
	}
}
