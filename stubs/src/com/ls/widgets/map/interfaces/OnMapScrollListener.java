// Stand-in for the offline map renderer: scroll callback.
package com.ls.widgets.map.interfaces;

import com.ls.widgets.map.MapWidget;
import com.ls.widgets.map.events.MapScrolledEvent;

public interface OnMapScrollListener {
	void onScrolledEvent(MapWidget v, MapScrolledEvent event);
}
