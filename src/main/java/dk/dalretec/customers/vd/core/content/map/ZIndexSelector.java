/*
 * Turns a marker's drawable id into a z-index from 13 down to 1 in the order listed, so earlier
 * entries draw above later ones; any other value gives 0.
 */
package dk.dalretec.customers.vd.core.content.map;

import dk.dalretec.customers.vd.core.R;

/**
 * Selects the z-index for a marker from its drawable id
 */
public class ZIndexSelector {
	
	public float getZIndex(int overlay) {
		// 1337 is tested as a plain number among the drawable ids and ranks between roadsign_koe
		// and roadsign_spaerret_haendelse_future.
		if (overlay == R.drawable.roadsign_spaerret_haendelse)
			return 13f;  
		else if (overlay == R.drawable.roadsign_trafikmelding)
			return 12f;
		else if (overlay == R.drawable.roadsign_glat_vej)
			return 11f;
		else if (overlay == R.drawable.roadsign_vind)
			return 10f;
		else if (overlay == R.drawable.roadsign_sne)
			return 9f;
		else if (overlay == R.drawable.roadsign_koe)
			return 8f;
		else if (overlay == 1337)
			return 7f;
		else if (overlay == R.drawable.roadsign_spaerret_haendelse_future)
			return 6f;
		else if (overlay == R.drawable.roadsign_trafikmelding_future)
			return 5f;
		else if (overlay == R.drawable.roadsign_spaerret_vejarbejde)
			return 4f;				
		else if (overlay == R.drawable.roadsign_vejarbejde)
			return 3f;
		else if (overlay == R.drawable.roadsign_spaerret_vejarbejde_future)
			return 2f;					
		else if (overlay == R.drawable.roadsign_vejarbejde_future)
			return 1f;	
		else
			return 0f;
	}
}
