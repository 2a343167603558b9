/*
 * A plain Dialog that asks for no title bar in its constructor.
 */
package com.lanmeria.bible;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

/**
 * A dialog without the system title bar; its layout draws its own title.
 */
public class ActionDialog extends Dialog
{
	public ActionDialog(Context context)
	{
		super(context);
		// A window feature has to be requested before any content is set on the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}
}
