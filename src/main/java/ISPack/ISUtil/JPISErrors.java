package ISPack.ISUtil;

/**
 * Error codes of the image server.
 *
 */
public interface JPISErrors {
}
