package Jdts.DataObject;

/**
 * Holder of an int value returned by a call.
 *
 */
public class JPDBInteger {
	
	public int value;
}
