/*
 * Abstract mapping from an item of type T to an int colour value, defined by subclasses.
 */
package dk.dalretec.customers.vd.core.content.map;

public abstract class PolylineColorSelector<T> {
	
	public abstract int getColor(T item);
}
