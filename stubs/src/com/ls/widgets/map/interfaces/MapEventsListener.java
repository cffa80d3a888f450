// Stand-in for the offline map renderer: zoom callbacks.
package com.ls.widgets.map.interfaces;

public interface MapEventsListener {
	void onPreZoomIn();
	void onPostZoomIn();
	void onPreZoomOut();
	void onPostZoomOut();
}
