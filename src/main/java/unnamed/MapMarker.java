package unnamed;

import java.io.Serializable;

/**
 * A machine near the user, as returned by the "Search" action.
 */
public class MapMarker implements Serializable {

    public double lat;
    public double lon;
    public String title;
    public String snip;
    public int dist;

    public MapMarker(double lat, double lon, String title, String snip, int dist) {
        this.lat = lat;
        this.lon = lon;
        this.title = title;
        this.snip = snip;
        this.dist = dist;
    }
}
