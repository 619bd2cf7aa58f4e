package ISPack.ISUtil;

/**
 * Exception of the image server, with its error code.
 *
 */
public class JPISException extends Exception {
	
	private final int errorCode;
	
	public JPISException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}
	
	/**
	 * @return the error code of the image server
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
