package com.garlevel.omni.jts.isrvr;

import java.sql.Connection;

/**
 * Base class of the JTS server's clients of the image server's storage sites.
 */
public abstract class ISRVRClient {

    /**
     * Registers a site from its details in inputXML.
     */
    public abstract void registerSite(String cabinetName, String inputXML, short siteId, Connection connection) throws Exception;

    /**
     * @return the details of a site as XML; its secret only when fetchAllDetails is true
     */
    public abstract String getSMSClientDetails(String cabinetName, String inputXML, short siteId, Connection connection, boolean fetchAllDetails) throws Exception;

    /**
     * Changes the details of a site that inputXML holds.
     */
    public abstract void changeSiteProperty(String cabinetName, String inputXML, short siteId, Connection connection) throws Exception;
}
