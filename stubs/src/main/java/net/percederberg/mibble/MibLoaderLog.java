/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

import java.io.PrintWriter;
import java.util.ArrayList;

/** The errors met while loading a MIB, one line each. */
public class MibLoaderLog {

    private final ArrayList<String> entries = new ArrayList<String>();

    void add(String entry) {
        entries.add(entry);
    }

    int size() {
        return entries.size();
    }

    public void printTo(PrintWriter out) {
        for (String entry : entries) {
            out.println(entry);
        }
        out.flush();
    }
}
