package azure;

import ISPack.CImageServer;
import ISPack.CPISClient;
import ISPack.CPISGeneral;
import ISPack.ISUtil.JPISConstants;
import ISPack.ISUtil.JPISErrors;
import ISPack.ISUtil.JPISException;

import Jdts.Client.JtsImgSrvr;
import Jdts.DataObject.JPDBInteger;
import Jdts.DataObject.JPDBShort;
import Jdts.DataObject.JPDBString;
import Jdts.Parser.XMLParser;
import Jdts.excp.JtsException;

import NSMS.SMSVolumeInfo;
import NSMS.SMSfOpenMode;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Vector;

/**
 * This class performs the various document operations on the Azure blob storage.
 *
 */
public class AzureClient extends CPISClient implements JPISErrors,JPISConstants,SMSfOpenMode{
	/**
	 * This Map stores the Azure objects as per the site id.
	 * Key : cabinetName_SiteId 
	 * Value: Azure service client object 
	 * Properties: the value objects are shared among the different 
	 * threads.
	 */
	public static HashMap<String,Object> azureMap = new HashMap<String,Object>();
	
	/**
	 *  stores the type of the SMSclient
	 */
	short smsType = 4;
	
	/**
	 * Passed as both category and code to the error log, and used as the code of most
	 * JPISExceptions thrown by this class.
	 */
	private static final int JPIS_ERR_AZURE_ERROR = -6071;
	
	/**
	 * Constant which stores the number of times a retry has to be made in case of 
	 * an unsuccessful operation.
	 */
	int NO_OF_RETRYS = 2;
	
	/**
	 * Returns the smsType field, which is 4 unless changed, since the field is neither final nor
	 * private.
	 */
	@Override
	public short getSMSType() {
		return smsType;
	}
	
	/**
	 * This method adds the document on the Azure from the input fileName.
	 * 
	 * @param sourceFileName : fileName to be added 
	 * @param HomeSite : site id of the cabinet to which the document is added
	 * @param docHeaderData : document header data, in Byte array form
	 * @param strDestDocImageFileName : Azure path on which the document
	 * has to be added.
	 * @param strDestDocHeaderFileName : Azure path on which the document
	 *  header has to be added.
	 * @param SMSLabel : label of the Azure volume
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : reference to the JtsImageServer object
	 * @param VolumeId : ImageServer volume id
	 * @param VolBlockId : ImageServer volume block id
	 * @param lDocSize : size of the document to be added 
	 * @throws JPISException
	 */
	public void addDocument(String sourceFileName,short HomeSite,
			byte[] docHeaderData,String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName,JtsImgSrvr JtsIsrvr, short VolumeId, 
			int VolBlockId, int lDocSize, int DocIndex) throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled()){
			CImageServer.DebugLog.debug("AzureClient/addDocument(FileName) = start:\t "+
					"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
							"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
							" : SourceFileName = " + sourceFileName +
							" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
							" : DestDocImageFileName = " + strDestDocImageFileName);
		}
		int count = 1;
		// NO_OF_RETRYS counts attempts, not repeats. With 2, the work is tried once and, after one
		// JPISException, once more. With 0 or less the loop body never runs, and the method
		// returns without adding anything and without an error.
		while(count <= this.NO_OF_RETRYS){
			try{
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/addDocument(FileName) = before calling addDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
							" : SourceFileName = " + sourceFileName +
							" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
							" : DestDocImageFileName = " + strDestDocImageFileName);
				}
				// function call to add the document
				addDocumentIntern(sourceFileName,HomeSite,
						docHeaderData,strDestDocImageFileName,
						strDestDocHeaderFileName,SMSLabel,cabinetName,
						JtsIsrvr, VolumeId, VolBlockId, lDocSize, DocIndex);
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/addDocument(FileName) = after calling addDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = "+ HomeSite +
							" : SourceFileName = " + sourceFileName +
							" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
							" : DestDocImageFileName = " + strDestDocImageFileName);
				}
				break;
			}catch(JPISException e){
				// Only JPISException is retried. An unchecked exception, such as the
				// NullPointerException from a null docHeaderData, passes straight out with no
				// eviction and no second attempt.
				if(count >= this.NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/addDocument(FileName) = after JPISException, returning:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = "+ HomeSite +
										" : SourceFileName = " + sourceFileName +
										" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
										" : DestDocImageFileName = " + strDestDocImageFileName,e);
					}
					// The exception from the last attempt is the one rethrown. Those from earlier
					// attempts appear only in the debug log.
					throw e;
				}else{
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/addDocument(FileName) = after JPISException, retrying:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
					}
					// remove the object stored in the Map
					try {
				        // Dropping the cached client makes the next attempt fetch the account
				        // details again and build a new client. A changed key or protocol for the
				        // site is therefore picked up on the retry instead of reusing the old
				        // client.
				        JPISRemoveAzureObject(cabinetName,HomeSite);
				    } catch(Exception e1) {
				    	// A failure to evict is logged and swallowed, so it never stops the retry
				    	// itself.
				    	CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,
				    			"AzureClient/addDocument(FileName)/Azure"," Exception occured while" +
				    					" removing Azure object fromm map : ignored exception : "
				                + e1.getMessage(), false, null, e1);
				    } 
					// retry now
					count++;
				}
			}
		}
	}

	/**
	 * This method adds the document on the Azure from the input fileName.
	 * 
	 * @param sourceFileName : fileName to be added 
	 * @param HomeSite : site id of the cabinet to which the document is added
	 * @param docHeaderData : document header data, in Byte array form
	 * @param strDestDocImageFileName : Azure path on which the document
	 * has to be added.
	 * @param strDestDocHeaderFileName : Azure path on which the document
	 *  header has to be added.
	 * @param SMSLabel : label of the Azure volume
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : reference to the JtsImageServer object
	 * @param VolumeId : ImageServer volume id
	 * @param VolBlockId : ImageServer volume block id
	 * @param lDocSize : size of the document to be added 
	 * @throws JPISException
	 */
	private void addDocumentIntern(String sourceFileName,short HomeSite,
			byte[] docHeaderData,String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName,JtsImgSrvr JtsIsrvr, short VolumeId, 
			int VolBlockId, int lDocSize, int DocIndex) throws JPISException {
		
		File hFile = null;
		String message = null;
		
		// The header blob is written before the image blob. If the image upload fails, the header
		// stays in the container. The retry uploads both again, and an upload replaces a blob of
		// the same name, so the retry does not need to clean up first.
		try{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = start:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// get the Azure service client
			CloudBlobClient serviceClient = JPISGetAzureServiceClient(cabinetName,HomeSite,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = After fetching Azure client:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// Retrieve a reference to a storage container: the SMS volume label is its name.
		    CloudBlobContainer container = serviceClient.getContainerReference(SMSLabel);
		    // Retrieve reference to the header blob.
			CloudBlockBlob blob = container.getBlockBlobReference(strDestDocHeaderFileName);
		    
			// add doc header
			blob.upload(new ByteArrayInputStream(docHeaderData), docHeaderData.length);
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = After adding document header:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// With a null sourceFileName only the header is stored, and no image blob is written.
			if(sourceFileName != null){
				hFile = new File(sourceFileName);
				// The reference is rebuilt from the same SMSLabel, so the header and the image
				// always land in the same container.
				container = serviceClient.getContainerReference(SMSLabel);
					
				blob = container.getBlockBlobReference(strDestDocImageFileName);
				// try-with-resources closes the file stream on success and on failure, so a retry
				// can open the same file again. A missing file fails here with
				// FileNotFoundException before hFile.length() is read.
				try (FileInputStream fileStream = new FileInputStream(hFile)) {
					blob.upload(fileStream, hFile.length());
				}
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = After adding document :\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
									"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
									" : SourceFileName = " + sourceFileName +
									" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
									" : DestDocImageFileName = " + strDestDocImageFileName);
				}
			}
		}catch(FileNotFoundException e){
			// This catch has to stay above the IOException catch. FileNotFoundException is a
			// subclass of IOException, and the reverse order does not compile.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" FileNotFoundException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : FileNotFoundException occured while " +
					"adding to Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = " + this.NO_OF_RETRYS + " : " +
								"VolumeId = "+ VolumeId + " : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// Every checked failure leaves as a JPISException, which is the only type the
			// addDocument loop catches and retries.
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}catch(IOException e){
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" IOException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : IOException occured while adding to Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (URISyntaxException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" URISyntaxException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : URISyntaxException occured while adding to Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (StorageException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" StorageException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : StorageException occured while adding to Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = before leaving the finally block:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : SourceFileName = " + sourceFileName +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
		}
	}

	/**
	 * This method adds the document on the Azure from the input stream
	 * 
	 * @param sourceFileByteData : byte stream of the document details 
	 * @param HomeSite : site id of the cabinet to which the document is added
	 * @param docHeaderData : document header data, in Byte array form
	 * @param strDestDocImageFileName : Azure path on which the document
	 * has to be added.
	 * @param strDestDocHeaderFileName : Azure path on which the document
	 *  header has to be added.
	 * @param SMSLabel : label of the Azure volume
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : reference to the JtsImageServer object
	 * @param VolumeId : ImageServer volume id
	 * @param VolBlockId : ImageServer volume block id
	 * @param lDocSize : size of the document to be added 
	 * @throws JPISException
	 */
	public void addDocument(byte[] sourceFileByteData,short HomeSite,
			byte[] docHeaderData,String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName,JtsImgSrvr JtsIsrvr, short VolumeId, 
			int VolBlockId,int lDocSize, int DocIndex) throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled()){
			CImageServer.DebugLog.debug("AzureClient/addDocument(byte) = start:\t "+
					"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
							"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
							" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
							" : DestDocImageFileName = " + strDestDocImageFileName);
		}
		// This uses the same retry pattern as the file variant, so the header and image are
		// uploaded again in full on the second attempt.
		int count = 1;
		while(count <= this.NO_OF_RETRYS){
			try{
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/addDocument(byte) = before calling addDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = "+ HomeSite +
							" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
							" : DestDocImageFileName = " + strDestDocImageFileName);
				}
				// function call to add the document
				addDocumentIntern(sourceFileByteData,HomeSite,
						docHeaderData,strDestDocImageFileName,
						strDestDocHeaderFileName,SMSLabel,cabinetName,
						JtsIsrvr,VolumeId,VolBlockId,lDocSize, DocIndex);
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/addDocument(byte) = after calling addDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
							" : DestDocImageFileName = " + strDestDocImageFileName);
				}
				break;
			}catch(JPISException e){
				if(count >= this.NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/addDocument(byte) = after JPISException, returning:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
										" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
										" : DestDocImageFileName = " + strDestDocImageFileName,e);
					}
					throw e;
				}else{
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/addDocument(byte) = after JPISException, retrying:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
					}
					// remove the object stored in the Map
					try {
				        JPISRemoveAzureObject(cabinetName,HomeSite);
				    } catch(Exception e1) {
				    	CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,
				    			"AzureClient/addDocument(byte)/Azure"," Exception occured while" +
				    					" removing Azure object fromm map : ignored exception : "
				                + e1.getMessage(), false, null, e1);
				    } 
					// retry now
					count++;
				}
			}
		}
		
	}
	
	/**
	 * This method adds the document on the Azure from the input stream
	 * 
	 * @param sourceFileByteData : byte stream of the document details 
	 * @param HomeSite : site id of the cabinet to which the document is added
	 * @param docHeaderData : document header data, in Byte array form
	 * @param strDestDocImageFileName : Azure path on which the document
	 * has to be added.
	 * @param strDestDocHeaderFileName : Azure path on which the document
	 *  header has to be added.
	 * @param SMSLabel : label of the Azure volume
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : reference to the JtsImageServer object
	 * @param VolumeId : ImageServer volume id
	 * @param VolBlockId : ImageServer volume block id
	 * @param lDocSize : size of the document to be added 
	 * @throws JPISException
	 */
	public void addDocumentIntern(byte[] sourceFileByteData,short HomeSite,
			byte[] docHeaderData,String strDestDocImageFileName,
			String strDestDocHeaderFileName, String SMSLabel,
			String cabinetName,JtsImgSrvr JtsIsrvr, short VolumeId, 
			int VolBlockId,int lDocSize, int DocIndex) throws JPISException {
		
		// This method is public and called by addDocument with a byte array. A direct call skips
		// the retry loop and the cache eviction.
		String message = null;
		
		try{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(byte) = start:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// get the Azure service client
			CloudBlobClient serviceClient = JPISGetAzureServiceClient(cabinetName,HomeSite,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(byte) = After fetching Azure client:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// Retrieve a reference to a storage container.
		    CloudBlobContainer container = serviceClient.getContainerReference(SMSLabel);
		    // Retrieve reference to the header blob.
			CloudBlockBlob blob = container.getBlockBlobReference(strDestDocHeaderFileName);

			blob.upload(new ByteArrayInputStream(docHeaderData), docHeaderData.length);
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(byte) = After adding header information:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			// A null array stores only the header, while an empty array stores an image blob of
			// zero bytes.
			if(sourceFileByteData != null){
				container = serviceClient.getContainerReference(SMSLabel);
				blob = container.getBlockBlobReference(strDestDocImageFileName);
				// The length passed is the array length, so the whole array is stored as the image
				// blob.
				blob.upload(new ByteArrayInputStream(sourceFileByteData), sourceFileByteData.length);
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(byte) = After adding document:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
									"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
									" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
									" : DestDocImageFileName = " + strDestDocImageFileName);
				}
			}
		}catch(IOException e){
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" IOException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : IOException occured while adding to " +
					"Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (URISyntaxException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" URISyntaxException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : URISyntaxException occured while " +
					"adding to Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (StorageException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR,
					JPIS_ERR_AZURE_ERROR,"AzureClient/addDocumentIntern(FileName)",
					" StorageException occured while adding to Azure : "+e.getMessage(),false,null,e);
			message = "AzureClient/addDocumentIntern(FileName) : StorageException occured while " +
					"adding to Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = " + message+":\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/addDocumentIntern(FileName) = before leaving the finally block:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : " +
								"VolumeId = "+ VolumeId +" : VolBlockId = "+VolBlockId + " : HomeSite = " + HomeSite +
								" : DestDocHeaderFileName = " + strDestDocHeaderFileName +
								" : DestDocImageFileName = " + strDestDocImageFileName);
			}
		}
	}

	/**
	 * This method returns the volume information of the cabinet
	 * 
	 * @param SiteId : site id of the cabinet
	 * @param CabinetName : Name of the cabinet
	 * @param JtsIsrvr : reference to the JtsImageServer
	 * @param NoOfVol : number of SMS Labels
	 * @param VolList : vector filled with the volume information
	 * @throws JPISException
	 */
	public void getSMSLabel(short SiteId, String CabinetName,JtsImgSrvr JtsIsrvr, JPDBShort NoOfVol,
			Vector VolList) throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled()){
			CImageServer.DebugLog.debug("AzureClient/getSMSLabel = start:\t "+
					"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
		}
		// This uses the same retry pattern as addDocument: at most NO_OF_RETRYS attempts, with the
		// cached client evicted between them.
		int count = 1;
		while(count <= this.NO_OF_RETRYS){
			try{
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/getSMSLabel = before calling getSMSLabelIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
				}
				// The vector is emptied before each attempt. Entries added by a failed attempt are
				// thus not listed twice after the retry, and on success the vector holds only this
				// listing.
				VolList.clear();
				getSMSLabelIntern(SiteId, CabinetName, JtsIsrvr, NoOfVol, VolList);
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/getSMSLabel = after calling getSMSLabelIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
				}
				break;
			}catch(JPISException e){
				if(count >= this.NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/getSMSLabel = after JPISException, returning:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
					}
					throw e;
				}else{
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/getSMSLabel = after JPISException, retrying:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
					}
					// remove the object stored in the Map
					try {
				        JPISRemoveAzureObject(CabinetName,SiteId);
				    } catch(Exception e1) {
				    	CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,
				    			"AzureClient/addDocument(byte)/Azure"," Exception occured while" +
				    					" removing Azure object fromm map : ignored exception : "
				                + e1.getMessage(), false, null, e1);
				    } 
					// retry now
					count++;
				}
			}
		}
	}
	
	/**
	 * This method returns the volume information of the cabinet
	 * 
	 * @param SiteId : site id of the cabinet
	 * @param CabinetName : Name of the cabinet
	 * @param JtsIsrvr : reference to the JtsImageServer
	 * @param NoOfVol : number of SMS Labels
	 * @param VolList : vector filled with the volume information
	 * @throws JPISException
	 */	
	private void getSMSLabelIntern(short SiteId, String CabinetName,JtsImgSrvr JtsIsrvr, JPDBShort NoOfVol,
			Vector VolList) throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled()){
			CImageServer.DebugLog.debug("AzureClient/getSMSLabelIntern = start:\t "+
					"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
		}
		// get the Azure service client 
		CloudBlobClient azureClient = JPISGetAzureServiceClient(CabinetName, SiteId, JtsIsrvr);
		// no of containers on the Azure site
		int count = 0;
		
		
		// listContainers returns an Iterable whose iteration cannot throw checked exceptions, so a
		// listing failure leaves as an unchecked exception. getSMSLabel retries only
		// JPISException, which here can come only from fetching the client.
		try{
			// Only the label of each SMSVolumeInfo is set here, from the container name, and the
			// entries are appended in the order the listing yields them.
			for (CloudBlobContainer item : azureClient.listContainers()){
				SMSVolumeInfo smsinfo = new SMSVolumeInfo();
				smsinfo.label = item.getName();
				VolList.addElement(smsinfo);
				count++;
			}
			
			
			// The count is narrowed to short. Up to 32767 containers are reported as they are,
			// while 32768 would wrap to -32768.
			NoOfVol.value = (short)count;
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getSMSLabelIntern = end:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : SiteId = " + SiteId);
			}
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getSMSLabel = end:\r\n\t<SiteId>"+SiteId+"</SiteId>");
			}
		}
	}

	/**
	 * This method returns the document from the Azure path to the local machine.
	 * 
	 * @param sourceFileName : Azure Path of the document
	 * @param destinationStream : output stream in which the document has to be copied
	 * @param siteId : site id of the cabinet
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : Reference to the JtsImageServer
	 * @param docIndex 
	 * @param volumeId : Image Server volume id
	 * @param volBlockId : Image Server volume block id
	 * @param ReadSize : length of the document to be read
	 * @throws JPISException
	 */
	public void getDocument(String sourceFileName,OutputStream destinationStream,
			short siteId,String SMSLabel, String cabinetName,JtsImgSrvr JtsIsrvr, 
			int docIndex,int volumeId,int volBlockId, int ReadSize) throws JPISException{
		if(CImageServer.DebugLog.isDebugEnabled()){
			CImageServer.DebugLog.debug("AzureClient/getDocument = start:\t "+
					"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
					volumeId + " : volBlockId = " + volBlockId 
					+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
					+ " : docIndex = " + docIndex);
		}
		// This uses the same retry pattern as addDocument: at most NO_OF_RETRYS attempts, with the
		// cached client evicted after a failure.
		int count = 1;
		while(count <= this.NO_OF_RETRYS){
			try{
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/getDocument = before calling getDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"volumeId = " + volumeId + " : volBlockId = " + volBlockId 
							+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
							+ " : docIndex = " + docIndex);
				}
				// The same destinationStream is passed on every attempt. Because the buffer is
				// written only after a complete download, a download failure in the first attempt
				// adds nothing to it.
				getDocumentIntern(sourceFileName, destinationStream, siteId, SMSLabel,
						cabinetName, JtsIsrvr, docIndex, volumeId, volBlockId, ReadSize);
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/getDocument = after calling getDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"volumeId = " + volumeId + " : volBlockId = " + volBlockId 
							+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
							+ " : docIndex = " + docIndex);
				}
				break;
			}catch(JPISException e){
				if(count >= this.NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/getDocument = after JPISException, returning:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"volumeId = " + volumeId + " : volBlockId = " + volBlockId 
								+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
								+ " : docIndex = " + docIndex);
					}
					throw e;
				}else{
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/getDocument = after JPISException, retrying:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"volumeId = " + volumeId + " : volBlockId = " + volBlockId 
								+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
								+ " : docIndex = " + docIndex);
					}
					// remove the object stored in the Map
					try {
				        JPISRemoveAzureObject(cabinetName,siteId);
				    } catch(Exception e1) {
				    	CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,
				    			"AzureClient/getDocument"," Exception occured while" +
				    					" removing Azure object fromm map : ignored exception : "
				                + e1.getMessage(), false, null, e1);
				    } 
					// retry now
					count++;
				}
			}
		}
	}
	
	/**
	 * This method returns the document from the Azure path to the local machine.
	 * 
	 * @param sourceFileName : Azure Path of the document
	 * @param destinationStream : output stream in which the document has to be copied
	 * @param siteId : site id of the cabinet
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : Reference to the JtsImageServer
	 * @param docIndex : document Index
	 * @param volumeId : Image Server volume id
	 * @param volBlockId : Image Server volume block id
	 * @param ReadSize : length of the document to be read
	 * @throws JPISException
	 */
	private void getDocumentIntern(String sourceFileName,OutputStream destinationStream,
			short siteId,String SMSLabel, String cabinetName,JtsImgSrvr JtsIsrvr, 
			int docIndex,int volumeId,int volBlockId, int ReadSize) throws JPISException{
		// This method is private; getDocument calls it once per attempt.
		String message = null;
		try{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = start:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			// get the Azure service client
			CloudBlobClient serviceClient = JPISGetAzureServiceClient(cabinetName,siteId,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = after fetching Azure object :\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
						"volumeId = " + volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			// Retrieve reference to a container: the SMS volume label is its name.
		    CloudBlobContainer container = serviceClient.getContainerReference(SMSLabel);
		    // Retrieve reference to the document blob.
		    CloudBlockBlob blob = container.getBlockBlobReference(sourceFileName);
		    // download values from Azure
		    blob.downloadAttributes();
		    // download into a buffer first, so that a failed try writes nothing the retry would repeat
		    ByteArrayOutputStream blobData = new ByteArrayOutputStream();
		    // The whole blob is held in memory before it is copied. A large document can therefore
		    // raise OutOfMemoryError, which is caught below and turned into a JPISException that
		    // the retry loop repeats once. downloadAttributes above already fails with
		    // StorageException when the blob does not exist, before any buffer is filled.
		    blob.download(blobData);
		    // A failure during download leaves destinationStream untouched. Failures while writing
		    // to it or flushing it surface as IOException.
		    blobData.writeTo(destinationStream);
			destinationStream.flush();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = After reading from Azure stream :\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
						"volumeId = " + volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
		}catch(FileNotFoundException e){
			// This catch must precede the IOException catch, since FileNotFoundException is a
			// subclass of IOException.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, -6004,"AzureClient/getDocumentIntern/Azure",
					"FileNotFoundException occurred while fetching document from Azure: "+ 
				e.getMessage(), false, null, e);
			message = "AzureClient/getDocumentIntern/Azure: FileNotFoundException occurred while fetching document from Azure: "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}catch(IOException e){
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, -6012,"AzureClient/getDocumentIntern/Azure",
					" IOException occurred while fetching document from Azure: "+
				e.getMessage(), false, null, e);
			message = "AzureClient/getDocumentIntern/Azure: IOException occurred while fetching document from Azure: "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			// Callers see -6012 for both IOException and OutOfMemoryError, while the other
			// failures carry JPIS_ERR_AZURE_ERROR. The second code written to the error log
			// differs: -6012 here, -6018 for the memory failure.
			throw new JPISException(-6012,message);
		}catch(OutOfMemoryError e){
			// Catching OutOfMemoryError lets a memory failure on one large document be logged and
			// retried as a JPISException, instead of passing up as an Error.
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, -6018,"AzureClient/getDocumentIntern/Azure",
					" OutOfMemoryError occurred while fetching document from Azure : "+
				e.getMessage(), false, null, e);
			message = "AzureClient/getDocumentIntern/Azure : OutOfMemoryError occurred while fetching document from Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			throw new JPISException(-6012,message);
		} catch (StorageException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/getDocumentIntern",
					" StorageException occurred while fetching document from Azure : "+
				e.getMessage(), false, null, e);
			message = "AzureClient/getDocumentIntern : StorageException occurred while fetching" +
					" document from Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (URISyntaxException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/getDocumentIntern",
					" URISyntaxException occurred while fetching document from Azure : "+
				e.getMessage(), false, null, e);
			message = "AzureClient/getDocumentIntern : URISyntaxException occurred while fetching" +
					" document from Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/getDocumentIntern = before leaving the finally" +
						" block :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						volumeId + " : volBlockId = " + volBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : docIndex = " + docIndex);
			}
		}
	}


	/**
	 * This method deletes a document from a given sourceFileName
	 * 
	 * @param sourceFileName : Azure Path of the document
	 * @param siteId : site id of the cabinet
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : Reference to the JtsImageServer
	 * @param VolumeId : Image Server volume id
	 * @param VolBlockId : Image Server volume block id
	 * @throws JPISException
	 */
	public void deleteDocument(String sourceFileName,String SMSLabel,
			String cabinetName,short siteId,JtsImgSrvr JtsIsrvr, 
			short VolumeId, int VolBlockId) throws JPISException {
		if(CImageServer.DebugLog.isDebugEnabled()){
			CImageServer.DebugLog.debug("AzureClient/deleteDocument = start:\t "+
					"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
					VolumeId + " : volBlockId = " + VolBlockId 
					+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
					+ " : sourceFileName = " + sourceFileName);
		}
		// This uses the same retry pattern as addDocument. Because a missing blob is not an error,
		// repeating a delete never fails for that reason alone.
		int count = 1;
		while(count <= this.NO_OF_RETRYS){
			try{
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/deleteDocument = before calling deleteDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"volumeId = " + VolumeId + " : volBlockId = " + VolBlockId 
							+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
							+ " : sourceFileName = " + sourceFileName);
				}
				deleteDocumentIntern(sourceFileName, SMSLabel, 
						cabinetName, siteId, JtsIsrvr, 
						VolumeId, VolBlockId); 
				if(CImageServer.DebugLog.isDebugEnabled()){
					CImageServer.DebugLog.debug("AzureClient/deleteDocument = after calling deleteDocumentIntern:\t "+
							"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
							"count = "+ count +" : "+
							"volumeId = " + VolumeId + " : volBlockId = " + VolBlockId 
							+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
							+ " : sourceFileName = " + sourceFileName);
				}
				break;
			}catch(JPISException e){
				if(count >= this.NO_OF_RETRYS){
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/deleteDocument = after JPISException, returning:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"volumeId = " + VolumeId + " : volBlockId = " + VolBlockId 
								+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
								+ " : sourceFileName = " + sourceFileName);
					}
					throw e;
				}else{
					if(CImageServer.DebugLog.isDebugEnabled()){
						CImageServer.DebugLog.debug("AzureClient/deleteDocument = after JPISException, retrying:\t "+
								"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : "+
								"count = "+ count +" : "+
								"volumeId = " + " : volumeId = " + VolumeId + " : volBlockId = " + VolBlockId 
								+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
								+ " : sourceFileName = " + sourceFileName);
					}
					// remove the object stored in the Map
					try {
				        JPISRemoveAzureObject(cabinetName,siteId);
				    } catch(Exception e1) {
				    	CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,
				    			"AzureClient/deleteDocument"," Exception occured while" +
				    					" removing Azure object fromm map : ignored exception : "
				                + e1.getMessage(), false, null, e1);
				    } 
					// retry now
					count++;
				}
			}
		}
	}

	
	/**
	 * This method deletes a document from a given sourceFileName
	 * 
	 * @param sourceFileName : Azure Path of the document
	 * @param siteId : site id of the cabinet
	 * @param cabinetName : name of the cabinet
	 * @param JtsIsrvr : Reference to the JtsImageServer
	 * @param VolumeId : Image Server volume id
	 * @param VolBlockId : Image Server volume block id
	 * @throws JPISException
	 */
	public void deleteDocumentIntern(String sourceFileName,String SMSLabel,
			String cabinetName,short siteId,JtsImgSrvr JtsIsrvr, 
			short VolumeId, int VolBlockId) throws JPISException {
		// This method is public; a direct call skips the retry loop and the cache eviction that
		// deleteDocument adds.
		String message = null;
		try{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = start:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
			// get the Azure service client corresponding to the site 
			CloudBlobClient serviceClient = JPISGetAzureServiceClient(cabinetName,siteId,JtsIsrvr);
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = after fetching Azure client:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
			// Retrieve a reference to a container.
		    CloudBlobContainer container = serviceClient.getContainerReference(SMSLabel);
		    // Retrieve reference to the document blob.
		    CloudBlockBlob blob = container.getBlockBlobReference(sourceFileName);

			// deleteIfExists returns false for a missing blob, and that result is ignored.
			// Deleting a document that is already gone therefore succeeds, and a retry after a
			// delete that reached the service finds nothing and ends normally.
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = before deleting:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
			// delete from the Azure if it exists
			blob.deleteIfExists();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = end:\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
		} catch (StorageException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/deleteDocumentIntern",
					" StorageException occurred while fetching document from Azure : "+
				e.getMessage(), false, null, e);
			message = "AzureClient/deleteDocumentIntern : StorageException occurred while fetching" +
					" document from Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (URISyntaxException e) {
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/deleteDocumentIntern",
					" URISyntaxException occurred while fetching document from Azure : "+
				e.getMessage(), false, null, e);
			message = "AzureClient/deleteDocumentIntern : URISyntaxException occurred while fetching" +
					" document from Azure : "+e.getMessage();
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = " + message+" :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}finally{
			if(CImageServer.DebugLog.isDebugEnabled()){
				CImageServer.DebugLog.debug("AzureClient/deleteDocumentIntern = before leaving the finally" +
						" block :\r\n\t\t "+
						"NO_OF_RETRYS = "+this.NO_OF_RETRYS +" : volumeId = " + 
						VolumeId + " : volBlockId = " + VolBlockId 
						+ " : siteId = " + siteId + " : cabinetName = " + cabinetName 
						+ " : sourceFileName = " + sourceFileName);
			}
		}
	}

	/**
	 * Deleting a logical volume block is not implemented for Azure;
	 * this method does nothing.
	 * 
	 * @param SMSLabel
	 * @param cabinetName
	 * @param strFileNamePrefix
	 * @param siteId
	 * @param JtsIsrvr
	 * @param VolumeId
	 * @param VolBlockId
	 * @throws JPISException
	 */
	public void deleteVolBlock(String SMSLabel,String cabinetName,
			String strFileNamePrefix,short siteId,JtsImgSrvr JtsIsrvr, 
			short VolumeId, int VolBlockId) throws JPISException {
	}
	
	/**
	 * This method returns the Azure Object containing the 
	 * Azure Account authentication details 
	 * 
	 * @param SiteId : site id
	 * @param JtsIsrvr : instance of JtsImageServer
	 * @return the cached or newly created Azure service client
	 * @throws JPISException
	 */
	public static synchronized CloudBlobClient JPISGetAzureServiceClient(String cabinetName,int SiteId,JtsImgSrvr JtsIsrvr) throws JPISException{
		// Every failure, an Error included, leaves this method as a JPISException, which the retry
		// loops catch. A null cabinetName makes the StringBuilder throw NullPointerException, and
		// that is reported the same way.
		try{
			// construct the key for storing in the Map
			String Key = new StringBuilder(cabinetName).append("_").append(SiteId).toString();
			// get the Azure object
			CloudBlobClient serviceClient = (CloudBlobClient)azureMap.get(Key);

			// A cached client is returned as it is. Changed account details for a site are
			// therefore seen only after JPISRemoveAzureObject drops the entry, which each retry
			// loop does after a failed attempt.
			if(serviceClient != null) {
				return serviceClient;
			}
			// if Azure serviceClient object does not exists for the site
			return JPISPutAzureObject(cabinetName,SiteId,JtsIsrvr);
		} catch (Exception e) {
			String message = "AzureClient/JPISGetAzureServiceClient Error : Exception in fetching Azure serviceClient."+
					e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/JPISGetAzureServiceClient",
					message, false, null, e);
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (Error e) {
			// Errors are turned into JPISException as well, so they reach the retry loops like any
			// other failure.
			String message = "AzureClient/JPISGetAzureServiceClient : Error in fetching Azure serviceClient."+e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/JPISGetAzureServiceClient",
					message, false, null, e);
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}
	}
	
	/**
	 * This method returns the Azure Object containing the 
	 * Azure Account authentication details 
	 * 
	 * @param SiteId : site id
	 * @param JtsIsrvr : instance of JtsImageServer
	 * @return the Azure service client stored in the Map for the site
	 * @throws JPISException
	 */
	public static synchronized CloudBlobClient JPISPutAzureObject(String cabinetName,int SiteId,JtsImgSrvr JtsIsrvr) throws JPISException{
		// The key joins cabinet and site, e.g. cabinet "Cab1" and site 3 give "Cab1_3". The site
		// id is an int and holds no "_", so the last underscore separates the two parts, and
		// different pairs never share an entry.
		try{
			// construct the key for storing in the Map
			String Key = new StringBuilder(cabinetName).append("_").append(SiteId).toString();
			// get the Azure object
			CloudBlobClient serviceClient = (CloudBlobClient)azureMap.get(Key);
			
			// The map is checked again because this method is public and may be called without
			// JPISGetAzureServiceClient. Both methods lock the class, so among calls to these
			// static methods no second client is built for a key between the check and the put.
			if(serviceClient == null) {
				// The site id is narrowed to short for NGOISGetSMSClientDetails while the key
				// keeps the int. For example, 40000 is sent as -25536 but cached under a key
				// ending "_40000".
				JPDBInteger oSQLStat = new JPDBInteger();
				JPDBString oSMSTypeXML = new JPDBString();
				/* get the details from NGOISGetSMSClientDetails */ 
				JtsIsrvr.NGOISGetSMSClientDetails(cabinetName, (short) SiteId, 'Y', oSQLStat, oSMSTypeXML);
				
				XMLParser ParseThis = new XMLParser(oSMSTypeXML.value);
				// account name corresponding to the SMSID Azure
				String oAccountName = ParseThis.getValueOf("UserName"); 
				// account key corresponding to the SMSID Azure
				String oAccountKey = ParseThis.getValueOf("Password");
				// protocol in use on this azure server
				String oProtocol = ParseThis.getValueOf("Protocol");
				
				// For example, Protocol "https" and UserName "acct" give
				// "DefaultEndpointsProtocol=https;AccountName=acct;AccountKey=" followed by the
				// Password value.
				String storageConnectionString = new StringBuilder().append("DefaultEndpointsProtocol=")
						.append(oProtocol).append(";").append("AccountName=")
						.append(oAccountName).append(";")
                        .append("AccountKey=").append(oAccountKey).toString();

				// A malformed connection string makes parse throw. That is caught below as
				// Exception and reported with JPIS_ERR_AZURE_ERROR, and nothing is cached.
				CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);
				serviceClient = account.createCloudBlobClient();
				// The client is cached only after the details were fetched, parsed and turned into
				// a client. Any failure above leaves no entry, so the next call repeats the whole
				// lookup.
				azureMap.put(Key,serviceClient);
			}
			return serviceClient;
			
		} catch (JtsException e) {
	        // A JtsException from the details call keeps its own error code in the JPISException,
	        // instead of JPIS_ERR_AZURE_ERROR.
	        int JtsCode = e.getErrorCode();
	        CPISGeneral.ErrorLog_MT(5, JtsCode, "JPISPutAzureObject", e.errorMsg, false, null, e);
	        String message = "JPISPutAzureObject : "+e.errorMsg;
	        throw new JPISException(JtsCode,message);
	    }catch (Exception e) {
			String message = "AzureClient/JPISPutAzureObject : Exception in fetching Azure client."+
					e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/JPISPutAzureObject",
					message, false, null, e);
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (Error e) {
			// Turning an Error into a JPISException lets the retry loops evict the entry and try
			// once more, instead of letting the Error pass up through them.
			String message = "AzureClient/JPISPutAzureObject : Error in fetching Azure client."+e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/JPISPutAzureObject",
					message, false, null, e);
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}
			
	}
	
	/**
	 * This method removes the Azure object if present corresponding to 
	 * the site.
	 * 
	 * @param SiteId : site id for which the Azure object has to be removed
	 * @throws JPISException
	 */
	public static synchronized void JPISRemoveAzureObject(String cabinetName,int SiteId) throws JPISException{
		// This uses the same key format as the lookup, so the entry removed is exactly the one a
		// later call would reuse. A key that is not in the map is left alone and is not an error.
		try{
			// construct the key for storing in the Map
			String Key = new StringBuilder(cabinetName).append("_").append(SiteId).toString();
			// get the Azure object
			CloudBlobClient serviceClient = (CloudBlobClient)azureMap.get(Key);
			
			if(serviceClient != null) {
				azureMap.remove(Key);
			}
		} catch (Exception e) {
			String message = "AzureClient/JPISRemoveAzureObject : Exception in removing Azure client."+
					e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/JPISRemoveAzureObject",
					message, false, null, e);
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		} catch (Error e) {
			String message = "AzureClient/JPISRemoveAzureObject : Error in removing Azure client."+e.getMessage();
			CPISGeneral.ErrorLog_MT(JPIS_ERR_AZURE_ERROR, JPIS_ERR_AZURE_ERROR,"AzureClient/JPISRemoveAzureObject",
					message, false, null, e);
			throw new JPISException(JPIS_ERR_AZURE_ERROR,message);
		}
	}
}
