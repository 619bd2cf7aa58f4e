package ISPack;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * General services of the image server.
 *
 */
public class CPISGeneral {
	
	/**
	 * Error log of the image server.
	 */
	private static final Logger ErrorLog = LoggerFactory.getLogger("ISPack.ErrorLog");
	
	/**
	 * This method writes one line to the error log.
	 * 
	 * @param MainCode : error code of the image server
	 * @param SubCode : error code of the failure
	 * @param Location : where the error occurred
	 * @param Message : message of the error
	 * @param Flag : not used
	 * @param Info : not used
	 * @param e : cause of the error, logged with its stack trace
	 */
	public static void ErrorLog_MT(int MainCode, int SubCode, String Location, String Message,
			boolean Flag, Object Info, Throwable e) {
		ErrorLog.error(MainCode + " : " + SubCode + " : " + Location + " : " + Message, e);
	}
}
