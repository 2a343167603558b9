/*
 * Abstract button handler. perform stores the button index, then runs the chain onClick, onAction,
 * onSelected and act, where each default calls the next.
 */
package com.lanmeria.bible;

import android.app.Dialog;

/**
 * What a dialog button does. An action overrides one of the four forms. The defaults hand on
 * from onClick to onAction, which closes the dialog and goes on to onSelected and then act, so
 * the overridden form is the one that runs and the dialog closes once: onClick and onAction
 * bodies dismiss the dialog themselves.
 */
public abstract class DialogAction
{
	private int index;
	
	/**
	 * Called by the dialog helper when button index is pressed.
	 */
	public final void perform(Dialog dialog, int index)
	{
		// The index is stored before onClick because onAction reads it later. For example,
		// perform(d, 2) ends in onSelected(2) after d is dismissed.
		this.index = index;
		onClick(dialog);
	}
	
	public void onClick(Dialog d)
	{
		onAction(d);
	}
	
	public void onAction(Dialog d)
	{
		d.dismiss();
		onSelected(index);
	}
	
	/**
	 * result is the index of the pressed button.
	 */
	public void onSelected(int result)
	{
		act();
	}
	
	public void act()
	{
	}
}
