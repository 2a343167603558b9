/*
 * Checks AppHelper's dialogs under Robolectric. The first test opens the same four-button dialog
 * once for each button, clicks button i in the buttonBar, and checks three things: action i's
 * overridden callback ran, the dialog ended closed, and it was dismissed exactly once. The shared
 * ran list records the call order across all rounds. The second test calls showAlert from a worker
 * thread and finds the dialog only after the main looper is idled, so the alert is shown through
 * the UI thread.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmeria.bible.DialogAction;
import com.lanmeria.kjv2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppHelperDialogTest
{
	/**
	 * Collects one entry per callback across all four rounds; the final assertion needs them in
	 * the same order as the buttons.
	 */
	final List<String> ran = new ArrayList<String>();
	
	@Test
	public void eachButtonRunsTheFormItsActionOverrodeAndTheDialogClosesOnce()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Each action overrides a different callback: onSelected gets the button index (0 for the
		// first button), onClick and onAction get the dialog and dismiss it themselves, and act
		// gets nothing. Even when a callback closes the dialog itself, only one dismissal may
		// happen.
		DialogAction[] actions = new DialogAction[] {
			new DialogAction() { @Override public void onSelected(int result) { ran.add("onSelected " + result); } },
			new DialogAction() { @Override public void onClick(Dialog d) { ran.add("onClick " + d.isShowing()); d.dismiss(); } },
			new DialogAction() { @Override public void onAction(Dialog d) { ran.add("onAction " + d.isShowing()); d.dismiss(); } },
			new DialogAction() { @Override public void act() { ran.add("act"); } }
		};
		
		for (int i = 0; i < actions.length; i++)
		{
			AppHelper.showDialog(activity, "Title", "Message", new String[] {"A", "B", "C", "D"}, actions);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertTrue(dialog.isShowing());
			// An array so the anonymous listener can increment it; a dialog closed twice would
			// leave 2 here.
			final int[] dismissed = new int[1];
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface d)
				{
					dismissed[0]++;
				}
			});
			
			((ViewGroup) dialog.findViewById(R.id.buttonBar)).getChildAt(i).performClick();
			// Runs anything the click posted to the main looper before checking, so a deferred
			// dismiss still counts.
			shadowOf(Looper.getMainLooper()).idle();
			
			assertFalse(dialog.isShowing());
			assertEquals(1, dismissed[0]);
		}
		
		// onClick and onAction found the dialog still open: nothing closed it before them
		assertEquals(Arrays.asList("onSelected 0", "onClick true", "onAction true", "act"), ran);
	}
	
	@Test
	public void anAlertFromAnotherThreadOpensOnTheUiThread() throws Exception
	{
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				AppHelper.showAlert(activity, "Update error", "Unable to upload");
			}
		});
		thread.start();
		// join waits for the worker to return; the idle that follows runs what it posted to the
		// main looper, which is where the dialog is shown.
		thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Unable to upload", ((TextView) dialog.findViewById(R.id.txtMessage)).getText().toString());
		((ViewGroup) dialog.findViewById(R.id.buttonBar)).getChildAt(0).performClick();
		assertFalse(dialog.isShowing());
	}
}
