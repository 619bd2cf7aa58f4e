package ISPack.ISUtil;

/**
 * Constants of the image server.
 *
 */
public interface JPISConstants {
}
