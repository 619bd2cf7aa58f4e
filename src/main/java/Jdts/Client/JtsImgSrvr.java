package Jdts.Client;

import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBString;
import Jdts.excp.JtsException;

import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.isrvr.ISRVRClient;

import java.sql.Connection;

/**
 * The image server's channel to the JTS server: the calls of the image server
 * reach the JTS server's site client on the cabinet's connection.
 *
 */
public class JtsImgSrvr {
	
	/**
	 * error code of a failure that is not the JTS server's own
	 */
	private static final int JTS_ERR_GENERAL = -1;
	
	private ISRVRClient isrvrClient;
	
	private Connection connection;
	
	/**
	 * @param isrvrClient : the JTS server's client of the storage sites
	 * @param connection : connection to the cabinet's database
	 */
	public JtsImgSrvr(ISRVRClient isrvrClient, Connection connection) {
		this.isrvrClient = isrvrClient;
		this.connection = connection;
	}
	
	/**
	 * This method fetches the details of the SMS client of a site.
	 * 
	 * @param cabinetName : name of the cabinet
	 * @param SiteId : site id
	 * @param AllDetails : 'Y' for all the details, the secret included
	 * @param oSQLStat : set to 0 on success
	 * @param oSMSTypeXML : set to the details as XML
	 * @throws JtsException
	 */
	public void NGOISGetSMSClientDetails(String cabinetName, short SiteId, char AllDetails,
			JPDBInteger oSQLStat, JPDBString oSMSTypeXML) throws JtsException {
		try {
			oSMSTypeXML.value = isrvrClient.getSMSClientDetails(cabinetName, null, SiteId, connection, AllDetails == 'Y');
			oSQLStat.value = 0;
		} catch (JTSException e) {
			throw new JtsException(e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			throw new JtsException(JTS_ERR_GENERAL, e.getMessage());
		}
	}
}
