// Stand-in for com.mindbright.ssh2.SSH2 of the MindTerm SSH library, which no registry serves: the version text.
package com.mindbright.ssh2;

public class SSH2
{
    public static String getPackageVersion(String name, int major, int minor, String extra)
    {
        return name + "_" + major + "." + minor + extra;
    }
}
