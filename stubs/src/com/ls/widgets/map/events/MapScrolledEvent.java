// Stand-in for the offline map renderer: a map scroll event.
package com.ls.widgets.map.events;

public class MapScrolledEvent {
}
