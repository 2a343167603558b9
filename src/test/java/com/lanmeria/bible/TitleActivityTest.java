package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {
	@Before
	public void setUp() throws Exception {
		ThePage.newProcess();
	}

	@Test
	public void firstStartInstallsTheBundledBibleWithProgressAndOpensTheReaderOnGenesis1() throws Exception {
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).setup().get();
		ThePage.finish(title);

		Dialog panel = ShadowDialog.getLatestDialog();
		assertEquals("King James Version", ((TextView)panel.findViewById(R.id.text0)).getText().toString());
		assertEquals(100, ((ProgressBar)panel.findViewById(R.id.pbar0)).getProgress());
		assertFalse(panel.isShowing());
		assertTrue(new File(AppHelper.getPreference("storagePath"), "1.jet").exists());

		Intent next = shadowOf(title).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		MainActivity reader = ThePage.open(next);
		assertEquals("Genesis 1", AppHelper.getCurrentReference().getTitle());
		assertTrue(ThePage.text(reader).contains("In the beginning God created the heaven and the earth."));
	}
}
