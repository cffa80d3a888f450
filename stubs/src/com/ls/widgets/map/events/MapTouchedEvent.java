// Stand-in for the offline map renderer: a map touch event.
package com.ls.widgets.map.events;

public class MapTouchedEvent {
}
