package NSMS;

/**
 * Open modes of the SMS files.
 *
 */
public interface SMSfOpenMode {
}
