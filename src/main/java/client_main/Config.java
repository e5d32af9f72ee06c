/*
 * Loads /config.properties from the classpath once, when the class is first used, and serves the
 * default server IP from it.
 */
package client_main;

import client.Message;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

class Config
{
    private static final Properties properties = new Properties();
    
    static {
        // A missing or unreadable file is only logged. The properties stay empty, so getDefaultIP
        // falls back to 127.0.0.1.
        try (InputStream is = Config.class.getResourceAsStream("/config.properties")) {
            if (is != null) {
                properties.load(is);
            } else {
                Message.printError("config.properties not found in classpath");
            }
        } catch (IOException e) {
            Message.printError("Failed to load config.properties: %s", e.getMessage());
        }
    }
    
    static String getDefaultIP () {
        return properties.getProperty("server.default.ip", "127.0.0.1");
    }
}
