/*
 * Keeps per-site account settings (account name, protocol and an encoded account key) in the
 * ISAZURESITE table, using a JDBC connection supplied by the caller. registerSite reads UserName,
 * Protocol and Password from the input XML, refuses an account name that is already stored, then
 * inserts the row. getSMSClientDetails turns a site's row back into XML fragments and decodes the
 * key only on request. changeSiteProperty updates only the name and key values that are non-empty.
 * Each method closes its own statement and result set, but none commits or closes the connection.
 */
package com.garlevel.omni.jts.azure;

import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSDBError;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.isrvr.ISRVRClient;
import com.garlevel.omni.jts.security.JTSSecurity;
import com.garlevel.omni.jts.srvr.ServerProperty;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;

public class ISRVRAzureClient extends ISRVRClient {

    public int getSMSType() {
        return 4;
    }

    /**
     * Runs two statements in order: a duplicate check on the account name, then an INSERT that is
     * reached only when the check finds no row.
     */
    public void registerSite(String cabinetName, String inputXML, short siteId, Connection connection) throws Exception {
        String strColumnValue = null;
        XMLParser parser = new XMLParser(inputXML);
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        int status = 0;

        try {
        	// The database type decides whether the name is compared as given (MSSQL) or through
        	// UPPER.
        	String strDBName = ServerProperty.getReference().getDatabaseType(cabinetName);
        	boolean isMSSQL = strDBName.equalsIgnoreCase("mssql");
        	if(isMSSQL)
        	{        	
        		pstmt = connection.prepareStatement("Select 1 From ISAZURESITE WHERE AccountName = ?");
        	}else
        	{
        		pstmt = connection.prepareStatement("Select 1 From ISAZURESITE WHERE UPPER(AccountName) = ?");
        	}
        	String accountName = parser.getValueOf("UserName");
        	// Other databases compare against UPPER(AccountName), so the value must be upper-cased too
            pstmt.setString(1, (isMSSQL || accountName == null) ? accountName : accountName.toUpperCase());
            rs = pstmt.executeQuery();
            if(rs != null) {
                if(rs.next()) {
                    // A matching row records error 60062, which is thrown once the cursor and
                    // statement are closed.
                    status = 60062;
                }
                rs.close();
                rs = null;
            }
            pstmt.close();
            pstmt = null;

            if(status != 0)
                throw new JTSException(status, JTSDBError.getMessage(status));

            pstmt = connection.prepareStatement("INSERT INTO ISAZURESITE(AZURESITEID, ACCOUNTNAME, PROTOCOL, ACCOUNTKEY) VALUES (?,?,?,?)");
            // The short site id widens to int for this parameter.
            pstmt.setInt(1, siteId);

            strColumnValue = accountName;
            // An empty value is stored as SQL NULL rather than as an empty string; Protocol and
            // Password follow the same rule.
            if(strColumnValue.equals(""))
                pstmt.setNull(2, Types.VARCHAR);
            else
            	pstmt.setString(2, strColumnValue);

            strColumnValue = parser.getValueOf("Protocol");
            if(strColumnValue.equals(""))
                pstmt.setNull(3, Types.VARCHAR);
            else
                pstmt.setString(3, strColumnValue);

            strColumnValue = parser.getValueOf("Password");
            if(strColumnValue.equals(""))
                pstmt.setNull(4, Types.VARBINARY);
            else {
                // The password is trimmed before it is encoded, so " abc " and "abc" store the
                // same key bytes; the server character set must match the one used when decoding.
                byte [] encodedKey = JTSSecurity.encode(strColumnValue.trim().getBytes(ServerProperty.getReference().getCharacterSet()));
                pstmt.setBytes(4, encodedKey);
            }

            pstmt.execute();
        }
        finally {
            if(pstmt != null) {
                pstmt.close();
                pstmt = null;
            }

            if(rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    /**
     * Returns the settings of one site as concatenated XML elements with no enclosing root, or an
     * empty string when the site has no row.
     */
    public String getSMSClientDetails(String cabinetName, String inputXML, short siteId, Connection connection, boolean fetchAllDetails) throws Exception {
        StringBuilder strOutputXML = new StringBuilder();
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String strValue = null;

        try {
        	String strDBName = ServerProperty.getReference().getDatabaseType(cabinetName);
        	// On Postgres the parameter is cast to NUMERIC before it is compared with AZURESITEID.
        	if(strDBName.equals("postgres"))
        		pstmt = connection.prepareStatement("SELECT ACCOUNTNAME, PROTOCOL, ACCOUNTKEY FROM ISAZURESITE WHERE AZURESITEID = ?::NUMERIC");
        	else
        		pstmt = connection.prepareStatement("SELECT ACCOUNTNAME, PROTOCOL, ACCOUNTKEY FROM ISAZURESITE WHERE AZURESITEID =  ?");
            pstmt.setShort(1, siteId);
            rs = pstmt.executeQuery();
            if(rs != null) {
                if(rs.next()) {
                    strValue = rs.getString(1);
                    // Null or blank columns produce no element; for example, a protocol of "  "
                    // leaves out the Protocol tag.
                    if(strValue != null && !strValue.trim().isEmpty())
                        strOutputXML.append("<UserName>").append(strValue).append("</UserName>");

                    strValue = rs.getString(2);
                    if(strValue != null && !strValue.trim().isEmpty())
                        strOutputXML.append("<Protocol>").append(strValue).append("</Protocol>");

                    // When the key is requested, a Password element is always written for an
                    // existing row, and it is empty if the stored key is NULL.
                    if(fetchAllDetails) {
                        byte [] encodedKey = rs.getBytes(3);
                        String accountKey = encodedKey == null ? "" : new String(JTSSecurity.decode(encodedKey), ServerProperty.getReference().getCharacterSet());
                        strOutputXML.append("<Password>").append(accountKey).append("</Password>");
                    }
                }

                rs.close();
                rs = null;
            }

            pstmt.close();
            pstmt = null;
            return strOutputXML.toString();
        }
        finally {
            if(pstmt != null) {
                pstmt.close();
                pstmt = null;
            }

            if(rs != null) {
                rs.close();
                rs = null;
            }
        }
    }

    @Override
    public void changeSiteProperty(String cabinetName, String inputXML, short siteId, Connection connection)
    		throws Exception {

    	PreparedStatement pstmt = null;
    	XMLParser parser = new XMLParser(inputXML);
    	try {
    		StringBuilder queryString = new StringBuilder();
    		// An empty value after trimming means that column stays unchanged.
    		String strAccountName = parser.getValueOf("UserName").trim();
    		String strAccountKey = parser.getValueOf("Password").trim();

    		if(!"".equals(strAccountName))
    	        queryString.append(" AccountName = ?");

    		// A comma separates the two assignments only when the account name was added first.
    		if(!"".equals(strAccountKey)) {
    			if(queryString.length() > 0)
    				queryString.append(" ,");

    			queryString.append(" AccountKey = ?");
    		}

    		// When both values are empty, no statement is prepared or executed.
    		if(queryString.length() > 0) {
    			String strDBName = ServerProperty.getReference().getDatabaseType(cabinetName);

    	    		 if(strDBName.equals("postgres"))

    	    			 pstmt = connection.prepareStatement("UPDATE ISAZURESITE SET " + queryString.toString() + " WHERE AZURESITEID = ?::NUMERIC");
    	    		 else
    	    			 pstmt = connection.prepareStatement("UPDATE ISAZURESITE SET " + queryString.toString() + " WHERE AZURESITEID = ?");

    			// Parameters are bound in the same order as the SET clause; with only a password
    			// given, the key is parameter 1 and the site id is parameter 2.
    			int paramCounter = 1;

    			if(!"".equals(strAccountName))
    				pstmt.setString(paramCounter++, strAccountName);

    			if(!"".equals(strAccountKey)) {
    				if(queryString.length() > 0)
    					queryString.append(" ,");

    				queryString.append(" AccountKey = ?");

    				// Encodes the key exactly as registerSite does, so getSMSClientDetails can
    				// decode it the same way.
    				byte [] encodedKey = JTSSecurity.encode(strAccountKey.trim().getBytes(ServerProperty.getReference().getCharacterSet()));
    				pstmt.setBytes(paramCounter++, encodedKey);
    			}

    			// The site id always binds to the last placeholder, the one in the WHERE clause.
    			pstmt.setInt(paramCounter, siteId);
    			pstmt.execute();
    		}
    	}
    	finally {
    		if(pstmt != null) {
    			pstmt.close();
    			pstmt = null;
    		}
    	}
    }
}
