package com.lanmeria.bible;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.bible.model.CompletionTracker;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ReadingPosition;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.VolumeManager;
import com.lanmeria.kjv2.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class LinkView extends WebView {	
	ReaderListener listener = null;
    long lastScrollTime =0;
    boolean scrollCheckPending =false;
    ActionMode actionMode = null;
	String pressedLink = null;
	boolean linkPending = false;
	/**
	 * SparseArray keeps its keys sorted, and ids only grow, so keyAt(0) is always the oldest
	 * pending command. Only that head command is running in the page at any time.
	 */
	SparseArray<ScriptCommand> pendingCommands = new SparseArray<>(); //Pending script commands keyed by id
	int commandCounter = 0;  //ID of the most recently queued command
    GestureDetector gestureDetector;
    int pressX = 0;
    int pressY = 0;
    int pressScrollY = 0;

	public LinkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		if (!isInEditMode()) {
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                public void onLongPress(MotionEvent e) {
                    pressedLink = null;
                    pressX = (int)e.getX();
                    pressY = (int)e.getY();
                    pressScrollY = getScrollY();

                    enqueueCommand(buildLinkPressCommand(e));
                }

                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, final float velocityX, float velocityY) {
                    int THRESHOLD = 100;
                    float SPEED_THRESHOLD = 200;

                    // The vertical drift allowed is 100 dp, converted to pixels. The speed limit
                    // of 200 is compared against the raw velocity from the detector.
                    float dpThreshold = AppHelper.dpToPixels(THRESHOLD);

                    // Only process gesture if the fingers were moving horizontally with minimal vertical movement.
                    if (Math.abs(velocityX) > Math.abs(velocityY) && Math.abs(e1.getY() - e2.getY()) < dpThreshold
                            && Math.abs(velocityX) > SPEED_THRESHOLD && listener != null)
                    {
                        // A negative X velocity means the finger moved toward the left.
                        if (velocityX < 0)
                            listener.onSwipeLeft();
                        else
                            listener.onSwipeRight();
                    }

                    // Returning false leaves the fling unconsumed.
                    return false;
                }
            });

			//Disable haptic feedback
			setHapticFeedbackEnabled(false);
			getSettings().setJavaScriptEnabled(true);
			// The page calls back through the name "JAVA", as in JAVA.jsCommandComplete(...) in
			// runNextCommand.
			addJavascriptInterface(this, "JAVA");
		}
	}

    //Start a custom action mode instead of the default selection mode
    @Override
    public ActionMode startActionMode(ActionMode.Callback callback, int type){
        ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }

        actionMode = parent.startActionModeForChild(this, new FloatingActionCallback(this), type);

        //If a link has been pressed, and we have an active listener that is a dialog, then finish the action mode
        // and handle the pressed link as a cross reference
        if (pressedLink != null && listener != null && listener instanceof Dialog){
            // The 100 ms delay lets the action mode finish starting before it is ended and the
            // pressed link is opened.
            postDelayed(new Runnable(){
                public void run() {
                    actionMode.finish();
                    handleCrossReference();
                }
            }, 100);
        }

        return actionMode;
    }

    @Override
	public ActionMode startActionMode (ActionMode.Callback callback){
        ViewParent parent = getParent();
        if (parent == null) {
            return null;
        }

        actionMode = parent.startActionModeForChild(this, new ActionCallback(this));

        //If a link has been pressed, and we have an active listener that is a dialog, then finish the action mode
        // and handle the pressed link as a cross reference
		if (pressedLink != null && listener != null && listener instanceof Dialog){
            postDelayed(new Runnable(){
                public void run() {
                    actionMode.finish();
                    handleCrossReference();
                }
            }, 100);
        }

		return actionMode;
	}

	final boolean inflateActionMenu(ActionMode mode, Menu menu) {
		// When a link was pressed inside a dialog, no menu items are inflated, because the mode is
		// finished right after it starts.
		if (pressedLink == null || listener == null || !(listener instanceof Dialog))
			mode.getMenuInflater().inflate(R.menu.select_action_menu, menu);
		
		return true;
	}
	
    final boolean handleActionItem(ActionMode mode, MenuItem item) {
        switch (item.getItemId()){
        
			case R.id.select_action_menu_select_all:
                enqueueScript("selectAll()");
				break;
                
			case R.id.select_action_menu_copy:
				enqueueCommand(buildCopyCommand());
				mode.finish();
				break;

            // This case falls through on purpose: after the link opens, the cross-reference
            // handling also runs on the same pressedLink.
            case R.id.select_action_menu_link:
                handleLinkUrl(pressedLink);
                mode.finish();
                enqueueScript("window.getSelection().removeAllRanges()");
                //No break: continue with the cross reference handling
				
			case R.id.select_action_menu_crossreference:
			case R.id.select_action_menu_strongs:
                handleCrossReference();
                mode.finish();
                enqueueScript("window.getSelection().removeAllRanges()");
				break;
				
			case R.id.select_action_menu_web_search:
				enqueueCommand(buildSearchCommand());
				mode.finish();
				break;
				
			case R.id.select_action_menu_share:
                enqueueCommand(buildShareCommand());
				mode.finish();
				break;
        }

        return true;
    }
    
    final void clearActionMode(ActionMode mode) {
    	actionMode = null;
    	// On SDK levels below 23, the page selection is cleared after a 100 ms delay once the mode
    	// ends.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            postDelayed(new Runnable() {
                public void run() {
                    enqueueScript("window.getSelection().removeAllRanges()");
                }
            }, 100);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);

        //If the WebView is scrolled while the action mode is active, notify the mode that its contents have changed
        if (actionMode != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            actionMode.invalidateContentRect();

        // Only one settle check is queued at a time. It re-polls every 100 ms until 250 ms have
        // passed since the last scroll. For example, a scroll that stops at t=0 triggers the verse
        // query at about t=300.
        if (!scrollCheckPending) {
            scrollCheckPending = true;
            postDelayed(new Runnable() {
                public void run() {
                    //Wait until scrolling has settled
                    if (System.currentTimeMillis() - lastScrollTime < 250) {
                        postDelayed(this, 100);
                        return;
                    }

                    if (listener != null && listener.isReaderReady()) {
                        enqueueCommand(buildCurrentVerseCommand());
                    }

                    scrollCheckPending = false;
                }
            }, 100);
        }

        // This is updated on every scroll event, which pushes the pending check further out.
        lastScrollTime = System.currentTimeMillis();
    }

	//Enqueue a javascript command with an empty callback
	private int enqueueScript(String script)
	{
		ScriptCommand command = new ScriptCommand(this);
		command.type = CommandType.QT_NOTHING;
		command.script = script;

		return enqueueCommand(command);
	}

	//Add a script command to the pendingCommands array
	private synchronized int enqueueCommand(ScriptCommand command)
	{
		// Ids start at 1 and rise by one per command. The returned value is the same id that was
		// just stored.
		int id = ++commandCounter;
		pendingCommands.append(id, command);

        // Start the queue only when this command is the only one in it. Otherwise the head
        // command's completion callback runs the next one.
        if (pendingCommands.size() == 1)
            runNextCommand();

        //Return the most recent command id
		return commandCounter;
	}

	//This method is called from javascript to indicate that the current javascript command (called from runNextCommand) have finished executing
    @JavascriptInterface
	public synchronized void jsCommandComplete(int currentCommandIndex, String result) {

        // An unknown id (for example, one already removed) changes nothing, but the queue is still
        // advanced below.
        ScriptCommand command = pendingCommands.get(currentCommandIndex);

        if (command != null) {
            //Run appropriate function depending on the command
            switch (command.type) {
                case QT_CURRENT_VERSE:
                    navigateToVerse(result);
                    break;

                case QT_COPY:
                    enqueueScript("window.getSelection().removeAllRanges()");

                    if (result.length() > 0) {
                        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("text", result);
                        clipboard.setPrimaryClip(clip);
                        AppHelper.showMessage(getContext(), getContext().getString(R.string.copied_to_clipboard));
                    }
                    break;

                case QT_SHARE:
                    enqueueScript("window.getSelection().removeAllRanges()");
                    if (result.length() > 0) {
                        //Post to the message queue so sharing runs after this callback returns
                        post(new Runnable() {
                            @Override
                            public void run() {
                                ShareHelper.share(getContext(), result);
                            }
                        });
                    }
                    break;

                case QT_SEARCH:
                    enqueueScript("window.getSelection().removeAllRanges()");
                    if (result.length() > 0) {
                        try {
                            //If the search phrase is 1 word, look up its definition. Search for a phrase without any prefix
                            String searchString = result;
                            // A single word (no space after trimming) is searched with a "define:
                            // " prefix. Anything with a space is searched as typed.
                            if (result.trim().indexOf(" ") == -1)
                                searchString = "define: " + result;

                            //Google Search
                            String url = "https://www.google.com/search?q=" + URLEncoder.encode(searchString, "UTF-8");
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                            // The browser is started only if some activity can handle the search
                            // intent.
                            if (browserIntent.resolveActivity(getContext().getPackageManager()) != null) {
                                getContext().startActivity(browserIntent);
                            }
                        } catch (Exception e) {
                            AppHelper.showMessage(getContext(), "Error starting web search :(");
                        }
                    }
                    break;

                case QT_GET_LINK_PRESS:
                    //An empty result means that nothing was found (i.e. no link was pressed). In this case, clear the pressed link.
                    if (result == null || result.length() == 0 || result.equalsIgnoreCase("not_found")) {
                        pressedLink = null;
                    } else {
                        pressedLink = result;

                        // This path runs only on SDK levels below 22 with press mode 1. The link
                        // is opened as a cross reference right away, instead of waiting for the
                        // action menu.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1 && AppHelper.getPressMode() == 1)
                        {
                            //On older versions, start the cross reference view directly
                            enqueueScript("window.getSelection().removeAllRanges()");
                            postDelayed(new Runnable() {
                                public void run() {
                                    handleCrossReference();
                                }
                            }, 100);
                        }
                    }
                    break;
            }

            //After we process the current command, remove it from the pending array
            pendingCommands.remove(currentCommandIndex);
        }

        if (pendingCommands.size() > 0) {
            runNextCommand();
        }
	}

	//Gets next javascript command in the queue and runs it. jsCommandComplete calls this at the end, so that the next command is run right away.
	final synchronized void runNextCommand() {
        //If there are any more pending commands, get the next one
        if (pendingCommands.size() > 0) {
            final int commandId = pendingCommands.keyAt(0);
            final ScriptCommand command = pendingCommands.get(commandId);

            // A command with no script completes at once, with a null result, so the queue keeps
            // moving.
            if (command == null || command.script == null)
                jsCommandComplete(commandId, null);
            else {
                // loadUrl has to run on the UI thread. This method is also reached from
                // jsCommandComplete, which the WebView calls on its JavaScript bridge thread, so
                // other threads hop to the UI thread first.
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    // The script is passed as the argument of JAVA.jsCommandComplete, so its value
                    // comes back as the result string. For example,
                    // "window.getSelection().toString()" returns the selected text. The id tells
                    // the callback which command finished.
                    loadUrl("javascript:JAVA.jsCommandComplete(" + commandId + ", " + command.script + ")");
                } else {
                    ((AppActivity) getContext()).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadUrl("javascript:JAVA.jsCommandComplete(" + commandId + ", " + command.script + ")");
                        }
                    });
                }
            }
        }
	}
	
	//Write html data to the WebView and set up clients to respond when it is done loading
	@Override
	public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
		// Each new document starts at the top.
		scrollTo(0, 0);

		setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				Log.d("Lanmeria", consoleMessage.message() + " -- From line "
						+ consoleMessage.lineNumber() + " of "
						+ consoleMessage.sourceId());
                boolean result = false;
                if (pendingCommands != null && pendingCommands.size() > 0)
                {
                    ScriptCommand command = pendingCommands.get(pendingCommands.keyAt(0));

                    // Any console message that arrives while commands are pending counts against
                    // the head command. It is re-run until its retries run out, and then it is
                    // completed with an empty result so the queue does not stall.
                    if (command.retries-- > 0){
                        //try to run command again
                        runNextCommand();
                    }
                    else
                    {
                        //Call complete with blank result
                        jsCommandComplete(pendingCommands.keyAt(0), "");
                    }

                    // Returning true marks the message as handled only when a pending command was
                    // affected.
                    result = true;
                }

                return result;
			}
		});

		//Handle link clicks from the page and block all other navigation
		setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("http://l/l.htm?"))
					handleLinkUrl(url.substring(15));

				// Always returning true keeps the WebView from navigating anywhere, including to
				// the link URLs themselves.
				return true;
			}
			// The clients are replaced on every load. This hook reinstalls the page helpers for
			// each new document.
			public void onPageFinished(WebView view, String url) {
                //Replace the current onclick function with one that transmits a string to the original document location
                // that includes a href value concatenated with a string describing the link type.
                String formatString = "window['spanClickHandler'] = " +
                        "function() {" +
                        "    if (this.className.match('xref') != null || this.className.match('XREF') != null) {" +
                        "        l = this.getAttribute('href') + '_' + this.textContent.replace(/\\s/g, '')" +
                        ".replace(/\\u00ad/g, '') + ':xref';" +
                        "    }" +
                        "    else if (this.className.match('footno') != null || this.className.match('FOOTNO') != null)" +
                        "        l = this.getAttribute('href') + ':fnot';" +
                        "    else if (this.className.match('marginNote') != null || " +
                        "this.className.match('MARGINNOTE') != null)" +
                        "        l = this.getAttribute('href') + ':mnot';" +
                        "    else if (this.className.match('http') != null || this.className.match('HTTP') != null)" +
                        "        l = this.getAttribute('href') + ':http';" +
                        "    else" +
                        "        l = this.getAttribute('href') + ':unkn';" +
                        "    window.location = 'http://l/l.htm?' + l;" +
                        "}";
				// The queue runs commands in order, so spanClickHandler and addClickHandlers are
				// defined before addClickHandlers() is called below.
				enqueueScript(formatString);

                //Function that adds an onclick handler to all of the links in the current page, sending their href as a string
                formatString = "window['addClickHandlers'] = " +
                        "function() {" +
                        "    var spans = document.getElementsByTagName('span');" +
                        "    for (var i = 0; i < spans.length; i++) {" +
                        "        if (spans[i].hasAttribute('href') && spans[i].hasAttribute('class')) {" +
                        "            spans[i].onclick = spanClickHandler;" +
                        "        }" +
                        "    }" +
                        "    return 'ok';" +
                        "}";
				enqueueScript(formatString);

				formatString = "window['selectAll'] = " +
                        "function() {" +
                        "    var r = document.createRange();" +
                        "    r.selectNode(document.body);" +
                        "    window.getSelection().addRange(r);" +
                        "}";
				enqueueScript(formatString);

                enqueueScript("addClickHandlers()");

                if (listener != null) {
                    //Mark as completed verse if that is necessary
                    ReadingPosition rp = listener.getReadingPosition();
                    if (rp != null && CompletionTracker.isComplete(rp.volumeId, rp.verse))
                        enqueueScript("markComplete(1)");

                    //Send page loaded event to let listener execute any special handlers
                    listener.onPageLoaded();
                }
			}
		});
		
		super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
	}

	@Override
	public boolean onTouchEvent(MotionEvent e)
	{
        // The detector only watches the events. The WebView still handles every touch, so
        // scrolling and selection keep working.
        gestureDetector.onTouchEvent(e);

		return super.onTouchEvent(e);
    }

	final void handleCrossReference() {
		if (pressedLink == null)
			return;

		if (AppHelper.isFeatureEnabled("xrefs")) {
			// Cross-reference links carry "_" plus the link text, for example
			// "1/2/3;4/5/6_Gen1:1". Only the part before the first "_" is kept, and a link with no
			// "_", or with "_" first, is ignored.
			int index = pressedLink.indexOf('_');
			if (index > 0) {
				pressedLink = pressedLink.substring(0, index);
	
				// Links that start with G or H go to InfoDialog instead of the reference list. An
				// existing InfoDialog listener shows the link itself; otherwise a new dialog is
				// posted.
				if (pressedLink.startsWith("G") || pressedLink.startsWith("H")) {
					if (listener != null && InfoDialog.class.isInstance(listener))
					{
						((InfoDialog) listener).showLinkText(pressedLink);
					}
					else {
                        final String link = pressedLink;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                InfoDialog dialog = new InfoDialog(getContext(), link, AppHelper.getCurrentState().volume);
                                dialog.show();
                            }
                        });
					}
				}
				else {
					String[] xrefText = pressedLink.split(";");
					ArrayList<Reference> xrefList = new ArrayList<>();
					Volume volume = VolumeManager.getCurrent();

					//Parse xref reference and add it to the adapter's reference list
					for (int i = 0; i < xrefText.length; i++) {
						try {
							// Each ";"-separated part has to be exactly three slash-separated
							// integers, such as "40/5/3". Parts that do not match, or numbers too
							// large for an int, are skipped silently.
							Pattern pattern = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", Pattern.DOTALL);
							Matcher matcher = pattern.matcher(xrefText[i]);
							if (matcher.find()) {
								xrefList.add(Reference.create(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), volume));
							}
						} catch (Exception e1) {
						}
					}

					final Reference[] refs = xrefList.toArray(new Reference[0]);

                    if (refs != null && refs.length > 0) {
						final ActionDialog dialog = new ActionDialog(getContext());
						dialog.setContentView(R.layout.xrefs_dialog);

						ListView listView = (ListView) dialog.findViewById(R.id.listView);
						listView.setAdapter(new XrefAdapter(getContext(), R.layout.xref_row, refs));
						listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
								final Reference ref = (Reference) parent.getAdapter().getItem(pos);
								dialog.dismiss();
								if (listener != null)
									listener.openReference(ref);
							}
						});

						dialog.show();
						// Returning here skips the reset of pressedLink below. Every other path
						// clears it.
						return;
					}
				}
			}
		}

		pressedLink = null;
	}
	
	//Get the bible reference from link and open
	final void handleLinkUrl(String href) {
		if (href == null || href.equalsIgnoreCase("not_found"))
			return;

        //Decode the URL-encoded href
		try {
			href = URLDecoder.decode(href, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			Log.d("Lanmeria", "Unable to decode href: " + e1.getMessage());
		}

        //If this is a link, then parse it
		if (href.endsWith(":http")) {
			String fullHref = href;
			// Removes the 5-character ":http" suffix, so "complete:http" becomes "complete".
			href = href.substring(0, href.length()-5);
			boolean handled = false;

			if (!handled) {
	            if (!handled && href.compareTo("complete") == 0) {
	            	handled = true;
	            	if (CompletionTracker.toggleComplete((android.support.v4.app.FragmentActivity) getContext(), listener.getReadingPosition().volumeId, listener.getReadingPosition().verse))
	            		enqueueScript("markComplete(1)");
	            	else
	            		enqueueScript("markComplete(0)");
	
	            	//Force re-draw (hack)
	            	enqueueScript("window.scrollTo(0, document.body.scrollTop - 1) || window.scrollTo(0, document.body.scrollTop + 1)");
	            }
	            
                if (!handled)
				{
					//Verify that link is good format for a bible verse
					if (href.indexOf(';')>0)
						href = href.substring(0, href.indexOf(';'));
					
					Pattern pattern = Pattern.compile("^([0-9]+)/([0-9]+)/([0-9]+)$", Pattern.DOTALL);
					Matcher matcher = pattern.matcher(href);
					if (matcher.find())
					{
						if (listener != null) {
                            Reference ref = Reference.create(Integer.parseInt(matcher.group(1)),
                                    Integer.parseInt(matcher.group(2)), Integer.parseInt(matcher.group(3)), AppHelper.getCurrentState().volume);
                            listener.openReference(ref);
						}
				        
						handled = true;
					}
				}
				
	            // Reached only when the href was not "complete" and did not match the three-number
	            // reference pattern.
	            if (!handled && (href.endsWith(".jpg") || href.endsWith(".png"))) {
	                Volume volume = AppHelper.getCurrentVolume();

	            	File imageFile;
	            	File imageFolder = null;

	            	//Check for file in volume's base resource folder
	            	if (volume.isLocal())
	            		imageFile = new File(AppHelper.getStorageDir(), volume.folder + "-" + href.replace("/", "-"));
	            	else { //Remote images
	            		imageFolder = new File(AppHelper.getSetting("storagePath") + volume.folder + "/urlbase/");
	            		imageFile = new File(AppHelper.getSetting("storagePath") + volume.folder + "/urlbase/" + href);
	            	}
	
		            //Open the file if it exists
		            if ((imageFolder == null || isInsideFolder(imageFolder, imageFile)) && imageFile.exists()) {
		            	//Display the image in ImageResourceActivity
		            	Intent myIntent = new Intent().setClass(getContext(), ImageResourceActivity.class);
		                Bundle b = new Bundle();
		                b.putString("filename", imageFile.getPath());
		                b.putString("title", "");
		                b.putString("caption", "");
		                myIntent.putExtras(b);
		                getContext().startActivity(myIntent);
		                handled = true;
		            }
		            else if (volume.isLocal()) {
		            	//If the file did not exist, attempt to download it from the server
	                	DownloadImageTask downloadImage = new DownloadImageTask(this, fullHref, "http://cdn.example/7/" + volume.folder + "/urlbase/" + href, imageFile);
	                	downloadImage.executeOnExecutor(AppHelper.getDownloadExecutor());
			            return;
		            }
	            }

                if (!handled && href.startsWith("res://")) {
                	int res = Integer.parseInt(href.substring(6));
                	AppHelper.showMessage(getContext(), res);

                	//Mark this link as handled
                	handled = true;
                }
	            
	            // Anything still unhandled is handed to whichever app accepts ACTION_VIEW for that
	            // URI.
	            if (!handled) {
	            	//Open any other url in an external app
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(href));
					getContext().startActivity(intent);
	            }
			}
		}
		else if (AppHelper.isFeatureEnabled("xrefs") && AppHelper.getSettingInt("lp_warning") < 2)
        {
            //Show a warning toast the first two times that the user taps a link instead of long pressing
            if (href != null && (href.endsWith(":fnot") || href.endsWith(":xref")))
            {
                ToastHelper.show(getContext(), getContext().getString(R.string.xref_press_hold_msg));
                AppHelper.setSettingInt("lp_warning", AppHelper.getSettingInt("lp_warning") + 1);
            }
        }
	}

    ScriptCommand buildCopyCommand()
    {
        ScriptCommand command = new ScriptCommand(this);
        command.type = CommandType.QT_COPY;
        command.script = "window.getSelection().toString()";
        return command;
    }

    ScriptCommand buildSearchCommand()
    {
        ScriptCommand command = new ScriptCommand(this);
        command.type = CommandType.QT_SEARCH;
        command.script = "window.getSelection().toString()";
        return command;
    }

    ScriptCommand buildShareCommand()
    {
        ScriptCommand command = new ScriptCommand(this);
        command.type = CommandType.QT_SHARE;
        command.script = "window.getSelection().toString()";
        return command;
    }

    ScriptCommand buildLinkPressCommand(MotionEvent e){
        ScriptCommand command = new ScriptCommand(this);

        //Convert the press coordinates from px to dp before passing them to the page
        command.script = "getLink(" + AppHelper.pxToDp(e.getX()) + "," +
                AppHelper.pxToDp(e.getY()) + ")";
        command.type = CommandType.QT_GET_LINK_PRESS;

        return command;
    }

    ScriptCommand buildCurrentVerseCommand()
    {
        ScriptCommand command = new ScriptCommand(this);
        command.type = CommandType.QT_CURRENT_VERSE;
        command.script = "getVerse(0," + AppHelper.getVerseAtScroll(getScrollY()) + ")";
        return command;
    }

    private void navigateToVerse(String strVerse)
    {
        //Parse the verse number returned by the page
        int iVerse = 0;
        try {
            iVerse = Integer.parseInt(strVerse);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //If the reader is ready, navigate to the current verse
        if (iVerse > 0
            && listener != null && listener.isReaderReady()) {
            listener.goToVerse(iVerse);
        }
    }

    //Setter for the listener
    public void setListener(ReaderListener _listener)
    {
        listener = _listener;
    }

    private static boolean isInsideFolder(File folder, File file)
    {
        try {
            String base = folder.getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops "/x/urlbase" from matching "/x/urlbase2/a.png".
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            // Both paths are canonical, so ".." segments and symbolic links are resolved before
            // the prefix check.
            return path.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }
}
