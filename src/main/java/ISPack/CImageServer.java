package ISPack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The image server's loggers.
 *
 */
public class CImageServer {
	
	/**
	 * Debug log of the image server, shared by its SMS clients.
	 */
	public static Logger DebugLog = LoggerFactory.getLogger("ISPack.DebugLog");
}
