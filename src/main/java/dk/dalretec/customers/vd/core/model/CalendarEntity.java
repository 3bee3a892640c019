/*
 * Declares an object tag plus a string time limit with getter and setter.
 */
package dk.dalretec.customers.vd.core.model;

public interface CalendarEntity {
	public String getObjectTag();	
	public String getTimeLimit();
	public void setTimeLimit(String timeLimit);
}
