package com.pelnenix.bearing.client.maps.constants;

/**
 * Constants shared by the map classes. None are needed yet; MapMarkerManager implements this
 * interface so later constants reach it by simple name.
 */
public interface CCMapConstants {
}
