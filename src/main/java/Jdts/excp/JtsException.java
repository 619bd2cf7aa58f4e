package Jdts.excp;

/**
 * Exception of a call to the JTS server, with its error code and message.
 *
 */
public class JtsException extends Exception {
	
	private final int errorCode;
	
	/**
	 * message of the error
	 */
	public String errorMsg;
	
	public JtsException(int errorCode, String errorMsg) {
		super(errorMsg);
		this.errorCode = errorCode;
		this.errorMsg = errorMsg;
	}
	
	/**
	 * @return the error code of the JTS server
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
