/*
 * Callback that receives progress as any number of integer values.
 */
package dk.dalretec.customers.vd.core.service;

public interface ProgressInterface {

	public void updateProgress(Integer... values);
}
