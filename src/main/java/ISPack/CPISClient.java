package ISPack;

/**
 * Base class of the image server's storage (SMS) clients.
 *
 */
public abstract class CPISClient {
	
	/**
	 * @return the type of the SMS client
	 */
	public abstract short getSMSType();
}
