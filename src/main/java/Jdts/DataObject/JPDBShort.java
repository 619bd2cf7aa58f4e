package Jdts.DataObject;

/**
 * Holder of a short value returned by a call.
 *
 */
public class JPDBShort {
	
	public short value;
}
