/*
 * Reads the job name, cabinet and site id from the command line, opens the cabinet's database
 * connection from the JTS server's settings and builds the chain of clients before dispatching on
 * the job name. The connection is held in try-with-resources for that one job. Results go to
 * standard output. A usage error exits with status 2, and a failed job prints its exception's
 * message and exits with status 1.
 */
package azure;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.SMSVolumeInfo;

import com.garlevel.omni.jts.azure.ISRVRAzureClient;
import com.garlevel.omni.jts.isrvr.ISRVRClient;
import com.garlevel.omni.jts.srvr.ServerProperty;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Vector;

/**
 * Runs one job of the Azure back end, named on the command line, as the servers join it:
 * the JTS server's ISRVRAzureClient on the cabinet's database, the image server's
 * JtsImgSrvr on that client, and the AzureClient. Volume id, block id and document
 * index are only logged by the AzureClient: 0 is passed for each.
 *
 */
public class AzureStart {
	
	private static final String USAGE = "usage: registerSite|changeSiteProperty <cabinet> <siteId> <siteXML>\n"
			+ "       getSMSClientDetails|getSMSLabel <cabinet> <siteId>\n"
			+ "       addDocument <cabinet> <siteId> <label> <headerBlob> <imageBlob> <headerText> <file, or - for standard input>\n"
			+ "       getDocument|deleteDocument <cabinet> <siteId> <label> <blob>";
	
	public static void main(String[] args) {
		// Only three arguments are checked here, so a job given fewer than it indexes ends in the
		// catch below with status 1.
		if(args.length < 3){
			System.err.println(USAGE);
			System.exit(2);
		}
		String cabinetName = args[1];
		// The URL comes from the entry cabinetName.DatabaseURL if present, else the default
		// DatabaseURL; for cabinet "hr" the first key tried is "hr.DatabaseURL".
		try (Connection connection = DriverManager.getConnection(ServerProperty.getReference().getDatabaseURL(cabinetName))) {
			// Non-numeric text or a value outside -32768..32767 throws NumberFormatException,
			// giving status 1.
			short siteId = Short.parseShort(args[2]);
			ISRVRClient isrvrClient = new ISRVRAzureClient();
			JtsImgSrvr JtsIsrvr = new JtsImgSrvr(isrvrClient, connection);
			AzureClient azureClient = new AzureClient();
			switch(args[0]){
			case "registerSite":
				isrvrClient.registerSite(cabinetName, args[3], siteId, connection);
				break;
			case "changeSiteProperty":
				isrvrClient.changeSiteProperty(cabinetName, args[3], siteId, connection);
				break;
			case "getSMSClientDetails":
				JPDBString oSMSTypeXML = new JPDBString();
				// 'N' leaves the secret out of the details, and the status holder is not read
				// afterwards.
				JtsIsrvr.NGOISGetSMSClientDetails(cabinetName, siteId, 'N', new JPDBInteger(), oSMSTypeXML);
				System.out.println(oSMSTypeXML.value);
				break;
			case "getSMSLabel":
				JPDBShort NoOfVol = new JPDBShort();
				Vector<SMSVolumeInfo> VolList = new Vector<SMSVolumeInfo>();
				azureClient.getSMSLabel(siteId, cabinetName, JtsIsrvr, NoOfVol, VolList);
				System.out.println(NoOfVol.value);
				for(SMSVolumeInfo volume : VolList){
					System.out.println(volume.label);
				}
				break;
			case "addDocument":
				byte[] docHeaderData = args[6].getBytes(StandardCharsets.UTF_8);
				// With "-" the whole of standard input is read into memory first, so its byte
				// count is the size passed.
				if("-".equals(args[7])){
					byte[] document = readAll(System.in);
					azureClient.addDocument(document, siteId, docHeaderData, args[5], args[4], args[3],
							cabinetName, JtsIsrvr, (short)0, 0, document.length, 0);
				}else{
					azureClient.addDocument(args[7], siteId, docHeaderData, args[5], args[4], args[3],
							cabinetName, JtsIsrvr, (short)0, 0, (int)new File(args[7]).length(), 0);
				}
				break;
			case "getDocument":
				// The document's bytes are written straight to standard output.
				azureClient.getDocument(args[4], System.out, siteId, args[3], cabinetName, JtsIsrvr, 0, 0, 0, 0);
				break;
			case "deleteDocument":
				azureClient.deleteDocument(args[4], args[3], cabinetName, siteId, JtsIsrvr, (short)0, 0);
				break;
			default:
				System.err.println(USAGE);
				System.exit(2);
			}
		} catch (Exception e) {
			// Only the message is printed, with no stack trace, and a null message prints as
			// "null".
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}
	
	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		// A read into a non-empty buffer returns at least one byte or -1, so a result of 0 or less
		// means the stream has ended.
		for(int read; (read = in.read(buffer)) > 0;){
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}
}
