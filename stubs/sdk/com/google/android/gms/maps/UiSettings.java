// Stand-in for Google Play services maps: UiSettings (the placeholder map has no controls).
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
