package dk.dalretec.customers.vd.core.content.map;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.util.HashMap;
import java.util.List;

/**
 * Caches icons by the string that getKeyString builds from an entity list, calling createIcon only
 * when that key is missing. Lists that get equal keys share one icon. The cache belongs to the
 * instance and is never emptied.
 */
public abstract class CachingIconSelector<T> extends IconSelector<T> {

    private final HashMap<String, BitmapDescriptor> CACHE = new HashMap<>();

    @Override
    public final BitmapDescriptor getIcon(List<T> entities) {
        BitmapDescriptor icon;

        if (CACHE.containsKey(getKeyString(entities))){
            icon = CACHE.get(getKeyString(entities));
        } else {
            icon = createIcon(entities);
            CACHE.put(getKeyString(entities),icon);
        }
        return icon;
    }

    protected abstract BitmapDescriptor createIcon(List<T> entities);

    protected abstract String getKeyString(List<T> entities);

}
