package com.garlevel.omni.jts.srvr;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the JTS server, read once from jtsserver.properties on the class path:
 * default values, which an entry named cabinetName.Setting overrides for that cabinet.
 */
public class ServerProperty {

    private static final ServerProperty reference = new ServerProperty();

    private final Properties properties = new Properties();

    private ServerProperty() {
        try (InputStream in = ServerProperty.class.getResourceAsStream("/jtsserver.properties")) {
            properties.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("jtsserver.properties could not be read", e);
        }
    }

    /**
     * @return the settings of the server
     */
    public static ServerProperty getReference() {
        return reference;
    }

    /**
     * @param cabinetName name of the cabinet
     * @return the type of the cabinet's database: postgres, mssql, ...
     */
    public String getDatabaseType(String cabinetName) {
        return getValue(cabinetName, "DatabaseType");
    }

    /**
     * @param cabinetName name of the cabinet
     * @return the JDBC URL of the cabinet's database
     */
    public String getDatabaseURL(String cabinetName) {
        return getValue(cabinetName, "DatabaseURL");
    }

    /**
     * @return the character set of the strings that the server stores as bytes
     */
    public String getCharacterSet() {
        return properties.getProperty("CharacterSet");
    }

    private String getValue(String cabinetName, String name) {
        return properties.getProperty(cabinetName + "." + name, properties.getProperty(name));
    }
}
