package Jdts.DataObject;

/**
 * Holder of a String value returned by a call.
 *
 */
public class JPDBString {
	
	public String value;
}
