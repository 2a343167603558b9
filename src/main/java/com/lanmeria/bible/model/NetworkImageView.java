/*
 * Shows an image read from a local file, asking QueueingDownloadService to fetch it when the file
 * is missing and then polling every 200 ms until it appears or about 5 s pass. When rebound to a
 * different url while the new file is still absent, it first sends the service the previous url
 * and path flagged "remove". Calling clear() nulls url, which ends any pending poll.
 */
package com.lanmeria.bible.model;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.lanmeria.bible.QueueingDownloadService;

import java.io.File;

public class NetworkImageView extends ImageView
{
	View view;
	String url;
	File file;
	
	final int retryDelay = 200;
	final int timeout = 5000;
	int waitTime = 0;
	
	public NetworkImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public void clear()
	{
		view = null;
		url = null;
		file = null;
		waitTime = 0;
	}
	
	public void loadImage(View view, String url, File file, int visibility)
	{
		boolean exists = file.exists();
		
		// The check uses the new file's existence with the previous url and file, so this.file is
		// still the old target here.
		if (!exists && this.url != null && !this.url.equals(url))
		{
			Intent intent = new Intent(getContext(), QueueingDownloadService.class);
			intent.putExtra("url", this.url);
			intent.putExtra("path", this.file.getPath());
			intent.putExtra("remove", true);
			getContext().startService(intent);
		}
		
		this.view = view;
		this.url = url;
		this.file = file;
		
		if (exists)
		{
			setImageDrawable(new BitmapDrawable(getContext().getResources(), file.getPath()));
			setVisibility(View.VISIBLE);
		}
		else
		{
			// Each poll subtracts 200 from 5000, so reposts happen at values 5000 down to 200 (25
			// times) and the last check runs about 5200 ms after loading.
			waitTime = timeout;
			
			setVisibility(visibility);
			
			// Poll until the downloaded file appears or the wait time runs out
			view.postDelayed(
				new Runnable() {
					@Override
					public void run()
					{
						// A null url means clear() ran, so the poll stops without reposting.
						if (NetworkImageView.this.url != null)
						{
							if (NetworkImageView.this.file.exists())
							{
								NetworkImageView.this.setImageDrawable(new BitmapDrawable(getContext().getResources(), NetworkImageView.this.file.getPath()));
								NetworkImageView.this.setVisibility(View.VISIBLE);
								NetworkImageView.this.view.invalidate();
							}
							else if (waitTime > 0)
							{
								if (waitTime > retryDelay)
									waitTime -= retryDelay;
								else
									waitTime = 0;
								
								NetworkImageView.this.view.postDelayed(this, retryDelay);
							}
						}
					}
				},
				retryDelay);
			
			Intent intent = new Intent(getContext(), QueueingDownloadService.class);
			intent.putExtra("url", url);
			intent.putExtra("path", file.getPath());
			getContext().startService(intent);
		}
	}
}
