// Stand-in for the offline map renderer: the map's settings and zoom limits.
package com.ls.widgets.map.config;

public class OfflineMapConfig {
	/**
	 * These flags are only stored; the map library's config turns zoom buttons, pinch zoom and
	 * fling on or off.
	 */
	private boolean zoomBtnsVisible, pinchZoomEnabled, flingEnabled;
	private int minZoom = 0, maxZoom = 20;

	public void setZoomBtnsVisible(boolean visible) { zoomBtnsVisible = visible; }
	public void setPinchZoomEnabled(boolean enabled) { pinchZoomEnabled = enabled; }
	public void setFlingEnabled(boolean enabled) { flingEnabled = enabled; }
	public void setMinZoomLevelLimit(int level) { minZoom = level; }
	public void setMaxZoomLevelLimit(int level) { maxZoom = level; }
	public int getMinZoomLevelLimit() { return minZoom; }
	public int getMaxZoomLevelLimit() { return maxZoom; }
}
