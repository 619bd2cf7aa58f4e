/*
 * Tests the Azure storage back end end to end against live services for cabinet "test". Sites are
 * written to the ISAZURESITE table through ISRVRAzureClient and read back through JtsImgSrvr,
 * which the AzureClient calls also take to reach a site's account. The @BeforeAll method must run
 * first: it opens the shared connection, registers AZURE_SITE with the emulator account and makes
 * the container. The @AfterAll method deletes every site row from 901 to 905 and closes the
 * connection.
 */
package azure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;

import NSMS.SMSVolumeInfo;

import com.garlevel.omni.jts.azure.ISRVRAzureClient;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.isrvr.ISRVRClient;
import com.garlevel.omni.jts.srvr.ServerProperty;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the back end as AzureStart joins its classes, against the services that
 * services.sh starts: PostgreSQL, and Azurite with its development account. AzureClient
 * caches one blob client per cabinet and site, so each test has a cabinet of its own.
 */
class AzureBackEndTest {
	
	static final String ACCOUNT = "devstoreaccount1";
	static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";
	/**
	 * After "DefaultEndpointsProtocol=" at the account parse below, this value also carries the
	 * BlobEndpoint setting, so the stored Protocol and the test's own blob client both point at
	 * the local emulator.
	 */
	static final String PROTOCOL = "http;BlobEndpoint=http://127.0.0.1:10000/" + ACCOUNT;
	static final String CONTAINER = "testdocuments";
	/** the sites of the tests: the emulator's account, three of the table alone, and one never registered */
	static final short AZURE_SITE = 901, REGISTERED_SITE = 902, CHANGED_SITE = 903, UNKNOWN_SITE = 904, KEYLESS_SITE = 905;
	
	static Connection connection;
	static ISRVRClient isrvrClient = new ISRVRAzureClient();
	static JtsImgSrvr JtsIsrvr;
	static CloudBlobClient blobClient;
	/**
	 * An instance field, so under JUnit's default per-method lifecycle each test method gets a
	 * fresh AzureClient, while the connection, site and blob client stay static.
	 */
	AzureClient azureClient = new AzureClient();
	
	@BeforeAll
	static void registerAzureSite() throws Exception {
		// ServerProperty gives "test.DatabaseURL" when that entry exists and falls back to
		// DatabaseURL.
		connection = DriverManager.getConnection(ServerProperty.getReference().getDatabaseURL("test"));
		JtsIsrvr = new JtsImgSrvr(isrvrClient, connection);
		// the emulator's account can stand at one site only: the tests take it
		deleteSites("OR UPPER(ACCOUNTNAME) = 'DEVSTOREACCOUNT1'");
		isrvrClient.registerSite("test", siteXML(ACCOUNT, KEY, PROTOCOL), AZURE_SITE, connection);
		blobClient = CloudStorageAccount.parse("DefaultEndpointsProtocol=" + PROTOCOL + ";AccountName=" + ACCOUNT
				+ ";AccountKey=" + KEY).createCloudBlobClient();
		// createIfNotExists lets a rerun find the container already made and go on.
		blobClient.getContainerReference(CONTAINER).createIfNotExists();
	}
	
	@AfterAll
	static void removeSites() throws Exception {
		// An empty condition restricts the delete to site ids 901 to 905.
		deleteSites("");
		connection.close();
	}
	
	static void deleteSites(String condition) throws Exception {
		try (PreparedStatement pstmt = connection.prepareStatement(
				"DELETE FROM ISAZURESITE WHERE AZURESITEID BETWEEN " + AZURE_SITE + " AND " + KEYLESS_SITE + " " + condition)) {
			pstmt.execute();
		}
	}
	
	static String siteXML(String accountName, String accountKey, String protocol) {
		// The tags are written as UserName, Password, Protocol, but the details come back as
		// UserName, Protocol, then Password.
		return "<UserName>" + accountName + "</UserName><Password>" + accountKey + "</Password><Protocol>" + protocol + "</Protocol>";
	}
	
	/**
	 * With 'N' the Password tag is left out; any status other than 0 fails the calling test here.
	 */
	static String details(short siteId, char allDetails) throws Exception {
		JPDBInteger oSQLStat = new JPDBInteger();
		JPDBString oSMSTypeXML = new JPDBString();
		JtsIsrvr.NGOISGetSMSClientDetails("test", siteId, allDetails, oSQLStat, oSMSTypeXML);
		assertEquals(0, oSQLStat.value);
		return oSMSTypeXML.value;
	}
	
	byte[] getDocument(String cabinetName, String blobName) throws JPISException {
		ByteArrayOutputStream document = new ByteArrayOutputStream();
		// Reads the whole blob into memory; a missing blob surfaces as a JPISException, as the
		// delete test relies on.
		azureClient.getDocument(blobName, document, AZURE_SITE, CONTAINER, cabinetName, JtsIsrvr, 0, 0, 0, 0);
		return document.toByteArray();
	}
	
	void addDocument(String cabinetName, String blobName, byte[] document) throws JPISException {
		// Stores the bytes with an empty header under blobName plus ".hdr".
		azureClient.addDocument(document, AZURE_SITE, new byte[0], blobName, blobName + ".hdr", CONTAINER,
				cabinetName, JtsIsrvr, (short)0, 0, document.length, 0);
	}
	
	@Test
	void registerSiteKeepsKeyEncodedAndRefusesItsAccountNameInOtherCase() throws Exception {
		isrvrClient.registerSite("test", siteXML("registeredaccount", "secret", "https"), REGISTERED_SITE, connection);
		
		assertEquals("<UserName>registeredaccount</UserName><Protocol>https</Protocol>", details(REGISTERED_SITE, 'N'));
		assertEquals("<UserName>registeredaccount</UserName><Protocol>https</Protocol><Password>secret</Password>",
				details(REGISTERED_SITE, 'Y'));
		// The literal 902 is REGISTERED_SITE.
		try (PreparedStatement pstmt = connection.prepareStatement("SELECT ACCOUNTKEY FROM ISAZURESITE WHERE AZURESITEID = 902");
				ResultSet rs = pstmt.executeQuery()) {
			assertTrue(rs.next());
			// The stored key bytes must not contain the clear text "secret".
			assertFalse(new String(rs.getBytes(1), StandardCharsets.UTF_8).contains("secret"));
		}
		// The same account name in another letter case is refused with 60062, which JTSDBError
		// reports as an account already registered for a site.
		JTSException e = assertThrows(JTSException.class, () -> isrvrClient.registerSite("test",
				siteXML("RegisteredAccount", "other", "https"), CHANGED_SITE, connection));
		assertEquals(60062, e.getErrorCode());
		
		// An empty key is accepted and comes back as an empty Password tag.
		isrvrClient.registerSite("test", siteXML("keylessaccount", "", "https"), KEYLESS_SITE, connection);
		assertEquals("<UserName>keylessaccount</UserName><Protocol>https</Protocol><Password></Password>",
				details(KEYLESS_SITE, 'Y'));
	}
	
	@Test
	void changeSitePropertyChangesWhatItHoldsAndKeepsTheRest() throws Exception {
		isrvrClient.registerSite("test", siteXML("changedaccount", "first", "https"), CHANGED_SITE, connection);
		
		// getValueOf gives "" both for an empty tag and for a missing one, so the empty UserName
		// and the missing Protocol both keep their stored values.
		isrvrClient.changeSiteProperty("test", "<UserName></UserName><Password>second</Password>", CHANGED_SITE, connection);
		assertEquals("<UserName>changedaccount</UserName><Protocol>https</Protocol><Password>second</Password>",
				details(CHANGED_SITE, 'Y'));
		isrvrClient.changeSiteProperty("test", "<UserName>renamedaccount</UserName>", CHANGED_SITE, connection);
		assertEquals("<UserName>renamedaccount</UserName><Protocol>https</Protocol><Password>second</Password>",
				details(CHANGED_SITE, 'Y'));
	}
	
	@Test
	void addDocumentFromFileAndFromBytesComesBackWithItsHeader(@TempDir Path folder) throws Exception {
		byte[] fromFile = "a document from a file\n".getBytes(StandardCharsets.UTF_8);
		byte[] fromBytes = {0, 1, 2, (byte)255, 10, 13};
		Path file = Files.write(folder.resolve("document.img"), fromFile);
		byte[] header = "<Header>1</Header>".getBytes(StandardCharsets.UTF_8);
		
		// The String overload reads the document from the file at that path; the header given here
		// is the one read back from file.hdr.
		azureClient.addDocument(file.toString(), AZURE_SITE, header, "file.img", "file.hdr", CONTAINER,
				"addcab", JtsIsrvr, (short)0, 0, fromFile.length, 0);
		addDocument("addcab", "bytes.img", fromBytes);
		
		assertArrayEquals(fromFile, getDocument("addcab", "file.img"));
		assertArrayEquals(header, getDocument("addcab", "file.hdr"));
		assertArrayEquals(fromBytes, getDocument("addcab", "bytes.img"));
	}
	
	@Test
	void getSMSLabelListsTheAccountsContainers() throws Exception {
		List<String> containers = new ArrayList<String>();
		// Lists the containers straight from the account, to compare with what getSMSLabel
		// reports.
		for (CloudBlobContainer container : blobClient.listContainers()) {
			containers.add(container.getName());
		}
		JPDBShort NoOfVol = new JPDBShort();
		Vector<SMSVolumeInfo> VolList = new Vector<SMSVolumeInfo>();
		
		azureClient.getSMSLabel(AZURE_SITE, "labelcab", JtsIsrvr, NoOfVol, VolList);
		
		List<String> labels = new ArrayList<String>();
		for (SMSVolumeInfo volume : VolList) {
			labels.add(volume.label);
		}
		assertTrue(labels.contains(CONTAINER));
		// The labels must match the account's containers one for one and in the same order.
		assertEquals(containers, labels);
		assertEquals(containers.size(), NoOfVol.value);
	}
	
	@Test
	void deleteDocumentRemovesTheBlob() throws Exception {
		addDocument("deletecab", "deleted.img", new byte[] {1, 2, 3});
		
		azureClient.deleteDocument("deleted.img", CONTAINER, "deletecab", AZURE_SITE, JtsIsrvr, (short)0, 0);
		
		assertFalse(blobClient.getContainerReference(CONTAINER).getBlockBlobReference("deleted.img").exists());
		// Reading a deleted blob fails rather than returning no bytes.
		assertThrows(JPISException.class, () -> getDocument("deletecab", "deleted.img"));
	}
	
	@Test
	void siteNotRegisteredFailsWithAzureError() {
		JPISException e = assertThrows(JPISException.class, () -> azureClient.getSMSLabel(UNKNOWN_SITE, "unknowncab",
				JtsIsrvr, new JPDBShort(), new Vector<SMSVolumeInfo>()));
		// An unregistered site fails with error -6071.
		assertEquals(-6071, e.getErrorCode());
	}
	
	@Test
	void failedCallDropsCachedClientSoMendedKeyIsTakenNext() throws Exception {
		// Sixty-four zero bytes, Base64-encoded, make a key of the right form that is not the
		// account's, so the next call fails; only Password changes.
		isrvrClient.changeSiteProperty("test", "<Password>" + Base64.getEncoder().encodeToString(new byte[64]) + "</Password>",
				AZURE_SITE, connection);
		assertThrows(JPISException.class, () -> addDocument("retrycab", "retried.img", new byte[] {4}));
		
		// Puts the right key back, which the tests that follow also need, as the site is shared
		// and test order is not fixed.
		isrvrClient.changeSiteProperty("test", "<Password>" + KEY + "</Password>", AZURE_SITE, connection);
		// Succeeds only if the client built with the bad key is not reused for this cabinet and
		// site.
		addDocument("retrycab", "retried.img", new byte[] {5});
		
		// The failed write left nothing behind, so the blob holds only the second write.
		assertArrayEquals(new byte[] {5}, getDocument("retrycab", "retried.img"));
	}
}
