// Stand-in for the offline map renderer: a placeholder map view with zoom levels, scrolling and listeners.
package com.ls.widgets.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.ls.widgets.map.config.OfflineMapConfig;
import com.ls.widgets.map.interfaces.MapEventsListener;
import com.ls.widgets.map.interfaces.OnLocationChangedListener;
import com.ls.widgets.map.interfaces.OnMapScrollListener;
import com.ls.widgets.map.interfaces.OnMapTouchListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MapWidget extends View {
	private static final String ZOOM_KEY = "com.ls.widgets.map.zoom";
	private static final int GRID = 64;

	private final OfflineMapConfig config = new OfflineMapConfig();
	private final List<MapEventsListener> eventsListeners = new ArrayList<MapEventsListener>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final File mapDir;
	private int zoomLevel;
	private boolean animationEnabled;
	private OnMapTouchListener touchListener;
	private OnMapScrollListener scrollListener;
	private OnLocationChangedListener locationListener;

	public MapWidget(Bundle state, Context context, File mapDir, int zoomLevel) {
		super(context);
		this.mapDir = mapDir;
		this.zoomLevel = state != null ? state.getInt(ZOOM_KEY, zoomLevel) : zoomLevel;
		paint.setColor(Color.WHITE);
		paint.setTextSize(32);
	}

	public OfflineMapConfig getConfig() {
		return config;
	}

	public void setAnimationEnabled(boolean enabled) {
		animationEnabled = enabled;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public boolean zoomIn() {
		if (zoomLevel >= config.getMaxZoomLevelLimit())
			return false;
		for (MapEventsListener l : eventsListeners)
			l.onPreZoomIn();
		zoomLevel++;
		invalidate();
		for (MapEventsListener l : eventsListeners)
			l.onPostZoomIn();
		return true;
	}

	public boolean zoomOut() {
		if (zoomLevel <= config.getMinZoomLevelLimit())
			return false;
		for (MapEventsListener l : eventsListeners)
			l.onPreZoomOut();
		zoomLevel--;
		invalidate();
		for (MapEventsListener l : eventsListeners)
			l.onPostZoomOut();
		return true;
	}

	public void scrollMapTo(Point point) {
		scrollTo(point.x, point.y);
	}

	public void saveState(Bundle state) {
		state.putInt(ZOOM_KEY, zoomLevel);
	}

	/**
	 * These listeners are only stored and never called in this stub, whereas the map library
	 * reports touches, scrolls and location changes to them.
	 */
	public void setOnMapTouchListener(OnMapTouchListener listener) { touchListener = listener; }
	public void addMapEventsListener(MapEventsListener listener) { eventsListeners.add(listener); }
	public void setOnMapScrolledListener(OnMapScrollListener listener) { scrollListener = listener; }
	public void setOnLocationChangedListener(OnLocationChangedListener listener) { locationListener = listener; }

	/**
	 * Draws a green field with a 64 px white grid and the zoom level; the map library draws map
	 * tiles from the map folder, which this stub never reads.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(46, 90, 60));
		int left = getScrollX(), top = getScrollY();
		for (int x = left - left % GRID; x < left + getWidth(); x += GRID)
			canvas.drawLine(x, top, x, top + getHeight(), paint);
		for (int y = top - top % GRID; y < top + getHeight(); y += GRID)
			canvas.drawLine(left, y, left + getWidth(), y, paint);
		canvas.drawText("zoom " + zoomLevel, left + 16, top + 48, paint);
	}
}
