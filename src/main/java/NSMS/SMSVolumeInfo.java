package NSMS;

/**
 * Information on an SMS volume.
 *
 */
public class SMSVolumeInfo {
	
	/**
	 * label of the volume
	 */
	public String label;
}
