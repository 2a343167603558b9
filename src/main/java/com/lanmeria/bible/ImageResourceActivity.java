/*
 * Displays an image file with optional title and caption overlays, and lets the user pan with one
 * finger and pinch-zoom with two by editing a Matrix applied to the ImageView. Every touch first
 * goes to a GestureDetector backed by ImageGestureListener, and any event it consumes ends there.
 * On the first touch that reaches the pan and zoom code, the view switches to MATRIX scaling, fits
 * the image centred in topLayout and derives the zoom limits. touchMode, savedMatrix, startPoint,
 * midPoint and oldDist carry state from down and pointer-down events to the move events.
 */
package com.lanmeria.bible;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.amazonmobileanalytics.MobileAnalyticsManager;
import com.lanmeria.bible.model.AppHelper;
import com.lanmeria.kjv2.R;

public class ImageResourceActivity extends Activity implements View.OnTouchListener, AnalyticsProvider {
	
	private static MobileAnalyticsManager analyticsManager;
	
	ImageView imageView;
	TextView titleView;
	TextView captionView;
	RelativeLayout topLayout;
	GestureDetector gestureDetector;
	
	/**
	 * imageMatrix is the live transform. savedMatrix is its snapshot at gesture start, and each
	 * move rebuilds from that snapshot so offsets don't accumulate.
	 */
	Matrix imageMatrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	
	// We can be in one of these 3 states
	int touchMode = NONE;

	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	
	// Remember some things for zooming
	PointF startPoint = new PointF();
	PointF midPoint = new PointF();
	/**
	 * Finger spacing at the second pointer's down event; the ratio newDist / oldDist gives the
	 * zoom factor.
	 */
	float oldDist = 1f;
	/**
	 * Placeholders that are overwritten on the first touch from the fitted scale.
	 */
	float minScale = 0;
	float maxScale = 3;
	
	
	@Override
	public MobileAnalyticsManager getAnalyticsManager() {
		return analyticsManager;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(null);
		
		analyticsManager = AppHelper.createAnalyticsManager(this);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.imageviewer);
		
		Bundle extras = this.getIntent().getExtras();
		
		String path = extras.getString("filename");
		String title = extras.getString("title");
		String caption = extras.getString("caption");
		
		this.imageView = (ImageView) this.findViewById(R.id.image);
		this.imageView.setImageDrawable(new BitmapDrawable(this.getResources(), path));
		this.imageView.setOnTouchListener(this);
		
		this.titleView = (TextView) this.findViewById(R.id.title);
		if (title != null && title.length() > 0) {
			this.titleView.setText(title);
			// 0x80000000 is ARGB half-transparent black behind the text.
			this.titleView.setBackgroundColor(0x80000000);
		}
		
		this.captionView = (TextView) this.findViewById(R.id.caption);
		if (caption != null && caption.length() > 0) {
			this.captionView.setText(caption);
			this.captionView.setBackgroundColor(0x80000000);
		}
		
		this.topLayout = (RelativeLayout) this.findViewById(R.id.topLayout);
		this.gestureDetector = new GestureDetector(this.getBaseContext(), new ImageGestureListener(this));
	}
	
	@Override
	public void onDestroy() {
		AppHelper.onActivityDestroyed();
		super.onDestroy();
	}	

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (this.gestureDetector.onTouchEvent(event))
			return true;
		
		RectF drawableRect = new RectF();

		ImageView imageView = (ImageView) view;
		
		// Runs only once, because afterwards the scale type is MATRIX. Example: a 2000x1000 image
		// in a 1000x1500 layout fits at min(0.5, 1.5) = 0.5, which gives maxScale 2.5 and minScale
		// 0.4.
		if (imageView.getScaleType() != ImageView.ScaleType.MATRIX) {
			
			RectF drawableBounds = new RectF(0, 0, this.imageView.getDrawable().getIntrinsicWidth(), this.imageView.getDrawable().getIntrinsicHeight());
			RectF viewableBounds = new RectF(0, 0, this.topLayout.getMeasuredWidth(), this.topLayout.getMeasuredHeight());
			
			this.imageMatrix.setRectToRect(drawableBounds, viewableBounds, Matrix.ScaleToFit.CENTER);
			
			imageView.setScaleType(ImageView.ScaleType.MATRIX);
			imageView.setImageMatrix(this.imageMatrix);
			
			float[] values = new float[9];
			this.imageMatrix.getValues(values);
			
			// CENTER fitting scales uniformly, and taking the smaller of the two scales guards the
			// limits either way.
			this.minScale = values[Matrix.MSCALE_X] < values[Matrix.MSCALE_Y] ? values[Matrix.MSCALE_X] : values[Matrix.MSCALE_Y];
			this.maxScale = this.minScale * 5;
			this.minScale *= .8;
		}
		
		// Masking drops the pointer-index bits, so secondary-finger actions match their cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				this.savedMatrix.set(this.imageMatrix);
				this.startPoint.set(event.getX(), event.getY());
				
				// Dragging starts only if the touch lands inside the image's mapped on-screen
				// bounds.
				drawableRect.left = 0;
				drawableRect.top = 0;
				drawableRect.right = this.imageView.getDrawable().getIntrinsicWidth();
				drawableRect.bottom = this.imageView.getDrawable().getIntrinsicHeight();
				this.imageMatrix.mapRect(drawableRect);
				if (drawableRect.contains(this.startPoint.x, this.startPoint.y))
					this.touchMode = DRAG;
				
				break;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				this.oldDist = spacing(event);
				// Requiring more than 5 px keeps the zoom ratio from dividing by a tiny distance.
				if (this.oldDist > 5f) {
					this.savedMatrix.set(this.imageMatrix);
					calcMidPoint(this.midPoint, event);
					this.touchMode = ZOOM;
				}
				
				break;
				
			case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture, and the remaining finger can't drag until a new
			// down event.
			case MotionEvent.ACTION_UP:
				this.touchMode = ImageResourceActivity.NONE;
				break;
				
			case MotionEvent.ACTION_MOVE:
				if (this.touchMode == DRAG) {
					// The image is offset from the snapshot by the total movement since
					// startPoint.
					this.imageMatrix.set(this.savedMatrix);
					this.imageMatrix.postTranslate(event.getX() - this.startPoint.x, event.getY() - this.startPoint.y);
				} else if (this.touchMode == ZOOM) {
					float newDist = spacing(event);
					if (newDist > 5f) {
						this.imageMatrix.set(this.savedMatrix);
						// With oldDist 100 and newDist 150 the scale is 1.5, applied about the
						// pinch midpoint.
						float scale = newDist / this.oldDist;

						this.imageMatrix.postScale(scale, scale, this.midPoint.x, this.midPoint.y);
						
						float[] values = new float[9];
						this.imageMatrix.getValues(values);
						
						// When a limit is crossed, the matrix from this move is still applied, and
						// then the mode drops to NONE so later moves are ignored.
						if (scale < 1) {
							if (values[Matrix.MSCALE_X] < this.minScale || values[Matrix.MSCALE_Y] < this.minScale) {
								this.touchMode = ImageResourceActivity.NONE;
							}
						} else {
							if (values[Matrix.MSCALE_X] > this.maxScale || values[Matrix.MSCALE_Y] > this.maxScale) {
								this.touchMode = ImageResourceActivity.NONE;
							}
						}
					}
				}
				
				break;
		}
				
		imageView.setImageMatrix(this.imageMatrix);

		return true;
	}
	
	/**
	 * Euclidean distance between the first two pointers, so it is called only when two pointers
	 * are down.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	/**
	 * Average of the first two pointers, used as the zoom pivot.
	 */
	private void calcMidPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
}
