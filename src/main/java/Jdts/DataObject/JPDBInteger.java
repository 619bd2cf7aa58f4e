package Jdts.DataObject;

/**
 * Holder of a int value returned by a call.
 *
 */
public class JPDBInteger {
	
	public int value;
}
