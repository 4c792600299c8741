package cn.braverex.ucmap.openGIS;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A plain Android view showing a MapEngine: onDraw paints the background and then the layers
 * with Canvas; touches go through the gesture handler.
 */
public class MapViewBase extends View {
	protected MapEngine mMap;
	protected GestureHandler mGestureHandler;

	public MapViewBase(Context context) {
		super(context);
		init(context);
	}

	public MapViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// The engine's own feature layer loads assets while it is built.
		SourceFactory.init(context);
		mMap = new MapEngine(this);
		mGestureHandler = new GestureHandler(context, mMap);
		setClickable(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mMap.setSize(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mMap.draw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mGestureHandler.onTouch(event);
	}
}
