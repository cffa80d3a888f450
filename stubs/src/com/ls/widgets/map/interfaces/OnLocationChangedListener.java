// Stand-in for the offline map renderer: location callback.
package com.ls.widgets.map.interfaces;

import android.location.Location;

import com.ls.widgets.map.MapWidget;

public interface OnLocationChangedListener {
	void onLocationChanged(MapWidget v, Location location);
}
