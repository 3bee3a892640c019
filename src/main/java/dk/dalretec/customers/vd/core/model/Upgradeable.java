/*
 * Contract for loading all entities of type T through a ContentResolver and saving a collection
 * back.
 */
package dk.dalretec.customers.vd.core.model;

import android.content.ContentResolver;

import java.util.Collection;
import java.util.List;

public interface Upgradeable<T> {
	public List<AbstractEntity<T>> getEntities(ContentResolver contentResolver);
	
	public void saveEntities(ContentResolver contentResolver, Collection<AbstractEntity<T>> entities);
}
