/*
 * Holds one line's points at three detail levels: the full list plus medium and low subsets,
 * either picked by bit flags or passed in ready-made.
 */
package dk.dalretec.customers.vd.core.content.map.overlays;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class PolylineDetails {
    private final List<LatLng> points;
    private final List<LatLng> midres;
    private final List<LatLng> lowres;

    public PolylineDetails(List<LatLng> points, BitSet lowRes, BitSet midRes) {
        // The full list is kept by reference, not copied.
        this.points = points;
        this.midres = new ArrayList<>();
        this.lowres = new ArrayList<>();
        
        // Point i joins a subset when that subset's bit i is set, and bits past a BitSet's length
        // read as false. Four points with low bits {0, 3} give a low list of the first and last
        // point.
        for (int i = 0; i < points.size(); i++) {
            if (lowRes.get(i)) {
                lowres.add(points.get(i));
            }
            if (midRes.get(i)) {
                midres.add(points.get(i));
            }
        }
    }
    
    /**
     * Parameter order is high, mid, low, and the lists are stored as given.
     */
    public PolylineDetails(List<LatLng> highres, List<LatLng> midres, List<LatLng> lowres) {
        this.points = highres;
        this.lowres = lowres;
        this.midres = midres;
    }
    
    public List<LatLng> getMediumResolutionPoints() {
        return midres;
    }

    public List<LatLng> getHighResolutionPoints() {
        return points;
    }
    
    public List<LatLng> getLowResolutionPoints() {
        return lowres;
    }
    
}
