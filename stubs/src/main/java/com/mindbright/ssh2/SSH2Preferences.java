// Stand-in for com.mindbright.ssh2.SSH2Preferences of the MindTerm SSH library, which no registry serves.
// SSH2Transport reads the server host key algorithms from it (a comma-separated list of SSH names).
package com.mindbright.ssh2;

import java.util.Properties;

public class SSH2Preferences
{
    static final String HOST_KEY_ALG = "server-host-key-algorithms";

    private final Properties properties;

    public SSH2Preferences(Properties properties)
    {
        this.properties = properties;
    }

    public String getPreference(String name)
    {
        return properties.getProperty(name);
    }
}
