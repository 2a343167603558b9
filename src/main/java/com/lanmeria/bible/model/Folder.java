/*
 * Lists the folders directly under one parent id, sorted by their ordering column and by name
 * where orderings tie. Each row is copied into a Folder holding its id and name, and the cursor is
 * closed even when reading fails.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;

import java.util.ArrayList;

/**
 * A bookmark folder. Folder 1 always exists (userdb.sql), at the root (parent 0).
 */
public class Folder
{
	public long id;
	public String name;
	
	public static Folder[] getFolders(long parent)
	{
		ArrayList<Folder> list = new ArrayList<Folder>();
		Cursor c = AppHelper.getUserDatabase().rawQuery("select id, name from folders where parent = ? order by ordering, name",
				new String[] {"" + parent});
		try
		{
			while (c.moveToNext())
			{
				Folder folder = new Folder();
				folder.id = c.getLong(0);
				folder.name = c.getString(1);
				list.add(folder);
			}
		}
		finally
		{
			c.close();
		}
		return list.toArray(new Folder[list.size()]);
	}
}
