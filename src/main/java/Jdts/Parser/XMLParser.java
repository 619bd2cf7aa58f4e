package Jdts.Parser;

/**
 * The XML parser of the JTS server, under the client's name.
 *
 */
public class XMLParser extends com.garlevel.omni.jts.cmgr.XMLParser {
	
	public XMLParser(String xml) {
		super(xml);
	}
}
