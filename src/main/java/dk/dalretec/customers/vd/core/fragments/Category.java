/*
 * Holds one selectable category: a name, an optional description, a bit mask, an on/off flag,
 * Integer image values and an int info value. The constants are single-bit flags meant to be
 * combined with OR; for example, SLIPPERY_STATE | SLIPPERY_PRIMARY is 0x03.
 */
package dk.dalretec.customers.vd.core.fragments;

import java.util.ArrayList;
import java.util.List;

public class Category {
	/**
	 * Each group uses three adjacent bits with STATE lowest: slippery 0x01–0x04, deice 0x08–0x20,
	 * wind 0x40–0x100, announcement 0x200–0x800. All twelve values are distinct bits.
	 */
	public static final int SLIPPERY_PRIMARY 	= 0x02;
	public static final int SLIPPERY_OTHER 		= 0x04;
	public static final int SLIPPERY_STATE 		= 0x01;
	public static final int DEICE_PRIMARY 		= 0x10;
	public static final int DEICE_OTHER 		= 0x20;
	public static final int DEICE_STATE 		= 0x08;
	public static final int WIND_PRIMARY 		= 0x80;
	public static final int WIND_OTHER 			= 0x100;
	public static final int WIND_STATE 			= 0x40;
	public static final int ANNOUNCEMENT_PRIMARY= 0x400;
	public static final int ANNOUNCEMENT_OTHER 	= 0x800;
	public static final int ANNOUNCEMENT_STATE 	= 0x200;

	public String name;
	public String description;
	public int mask;
	public boolean on = false;
	public Integer[] images;
	public int info;

	/**
	 * With this constructor, description stays null. The images array is stored by reference.
	 */
	public Category (String name, int mask, Integer[] images, int info){
		this.name = name;
		this.mask = mask;
		this.images = images;
		this.info = info;
	}

	public Category (String name, String desc, int mask, Integer[] images, int info){
		this(name, mask, images, info);
		this.description = desc;
	}

	/**
	 * Copies the array into a new list in the same order. It throws NullPointerException if images
	 * is null.
	 */
	public List<Integer> imagesAsCollection() {
		List<Integer> collection = new ArrayList<>();
		for(int i = 0; i < images.length; i++) {
			collection.add(images[i]);
		}

		return collection;
	}
}
