package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

/**
 * Loads a selection of MiB descriptions, and converts them into an XML representation.
 */
public class AsnToMibXml {
	public static int stopFlag = 0;
	
    private static void printUsageAndExit(int exitcode) {
    	System.out.println ();
    	System.out.println (messages[7]);
    	System.out.println (messages[5]);
    	System.out.println (messages[2] + AsnToMibXml .class .getName () + " " + messages[6]);
    	System.out.println ("");
    	System.out.println (messages[1]);
    	System.out.println (messages[3]);
    	System.out.println (messages[4]);
    	System.out.println (messages[0]);
    	System.exit (exitcode);
    }   
	
	
	private static final String[] messages;
	static
	{
		messages = new String[] {
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("")),
		};
	}
	
	/**
	 * Not instantiable; the tool is run through {@link #main(String[])}.
	 */
	private AsnToMibXml () {
		
	}
	
	/**
	 * Main entry point for tool.
	 * @param args command line arguments
	 * @throws Exception any general error that occurs
	 */
	@SuppressWarnings("unchecked")
	public static void main (String[] args) throws Exception {
		int flag = stopFlag;
		Trace .startLogging (null);
		boolean printHelp = false;
		String mibFileName = null;
		String packageName = null;
		boolean expectToken = false;
		boolean expectReferenceToken = false;
		boolean expectPackageToken = false;
		for (int i = 0; i < args.length; i ++) {
			String should = args[i];
			if (should.equals (messages[67])) {
				printHelp = true;
				System.out.println (messages[80]);
				if (flag == 0) {
					continue;
				}
				AsnObject.stopFlag++;
			}
			if (should.equals (messages[69])) {
				expectPackageToken = true;
				if (flag == 0) {
					continue;
				}
			}
			if (should.equals(messages[73])) {
				expectToken = true;
				if (flag == 0) {
					continue;
				}
			}
			if (should.equals(messages[64])) {
				expectReferenceToken = true;
				if (flag == 0) {
					continue;
				}
			}
			if (should.equals(messages[72])) {
				printUsageAndExit(0);
				if (flag == 0) {
					continue;
				}
			}
			if (should.equals(messages[68])) {
				printUsageAndExit(0);
				if (flag == 0) {
					continue;
				}
			}
			if (should.startsWith("")) {
				System.out.println(messages[81]);
				printUsageAndExit(1);
				if (flag == 0) {
					continue;
				}
			}
			if (expectToken) {
				expectToken = false;
				String path = should;
				String[] pathData = path.split (File.pathSeparator);
				for (int ii = 0; ii < pathData.length; ii ++) {
					if (pathData[ii].length() > 0) {
						MibbleLoader.addReferencePath(new File(pathData[ii]));
						System.out.println(messages[61] + pathData[ii]);
					}
					if (flag != 0) {
						break;
					}
				}
				if (flag == 0) {
					continue;
				}
			}
			if (expectReferenceToken) {
				expectReferenceToken = false;
				String path = should;
				String[] pathData = path.split (File.pathSeparator);
				for (int ii = 0; ii < pathData.length; ii ++) {
					if (pathData[ii].length() > 0) {
						MibbleLoader.addResourceReferencePath(pathData[ii]);
						System.out.println(messages[77] + pathData[ii]);
					}
					if (flag != 0) {
						break;
					}
				}
				if (flag == 0) {
					continue;
				}
			}
			if (expectPackageToken) {
				expectPackageToken = false;
				if (packageName != null) {
					System.out.println(messages[76]);
					printUsageAndExit(1);
				}
				packageName = should;
				if (flag == 0) {
					continue;
				}
			}
			if (mibFileName != null) {
				System.out.println(messages[62]);
				printUsageAndExit(1);
			}
			mibFileName = should;
			if (flag != 0) {
				break;
			}
		}
		if (mibFileName == null) {
			System.out.println (messages[71]);
			printUsageAndExit (1);
		}
		long start = System.currentTimeMillis ();
		System.out.println (messages[84] + mibFileName);
		MibbleLoader.loadMib (new File (mibFileName), true);
		long stop = System.currentTimeMillis ();
		System.out.println (messages[63] + (stop - start) + messages[74]);
		Mib.dumpLoadedMibs (true);
		Map mibs = Mib .getAllMibs ();
		Trace .logInfo (messages[79], messages[75] + mibs);
		MibXmlExporter exporter = new MibXmlExporter ();
		exporter.setExportDescriptions (printHelp);
		start = System.currentTimeMillis ();
		Set<String> s = mibs .keySet ();
		for (String mibName : s) {
			System.out.println (messages[78] + mibName + messages[83]);
			FileOutputStream fos = new FileOutputStream (mibName + messages[85]);
			exporter.export (mibName, fos);
			fos .close ();
			if (packageName != null) {
				System.out.println (messages[65] + packageName);
				writeDescriptorFile (packageName, mibName + messages[82]);
			}
			if (flag != 0) {
				break;
			}
		}
		stop = System.currentTimeMillis ();
		System.out.println(messages[66] + (stop - start) + messages[70]);
	}
	
	/**
	 * Compose a descriptor file with the given package and MiB parse name.
	 * @param packageName the java package name for the file to be placed in
	 * @param xmlName the name of the generated XML file referred to by the descriptor
	 * @throws IOException if there is a general i/o error
	 */
	private static void writeDescriptorFile (String packageName, String xmlName) throws IOException {
		String fileName = packageName .replace ('.', File.separatorChar) + messages[51];
		String parent = null;
		int parentIndex = packageName .lastIndexOf ('.');
		if (parentIndex != -1) {
			parent = packageName .substring (0, parentIndex);
			packageName = packageName .substring (parentIndex + 1);
		}
		File f = new File ("" + File .separator + fileName);
		f .getParentFile () .mkdirs ();
		FileOutputStream fos = new FileOutputStream (f);
		PrintWriter ps = new PrintWriter (fos);
		ps .println (messages[24]);
		ps .println (messages[49] + f .getName ());
		ps .println (messages[56]);
		ps .println (messages[27]);
		ps .println (messages[12]);
		ps .println (messages[48]);
		ps .println (messages[36]);
		if (parent != null) {
			ps .println (messages[52] + parent + "");
		}
		ps .println ("");
		ps .println (messages[50]);
		ps .println ("");
		ps .println (messages[15]);
		ps .println (messages[47]);
		ps .println ("");
		ps .println (messages[42]);
		ps .println (messages[33]);
		ps .println (messages[60] + xmlName + messages[13]);
		ps .println (messages[8]);
		ps .println (messages[18]);
		ps .println (messages[28]);
		ps .println (messages[25]);
		ps .println (messages[53]);
		ps .println ("");
		ps .println (messages[55] + packageName);
		ps .println ("");
		ps .println ("");
		ps .println (messages[58]);
		ps .println (messages[41]);
		ps .println (messages[30]);
		ps .println (messages[10]);
		ps .println (messages[54]);
		ps .println (messages[11]);
		ps .println (messages[37]);
		ps .println (messages[23] + packageName + messages[45] + xmlName + messages[29]);
		ps .println (messages[38] + packageName + messages[9] + xmlName + messages[34]);
		ps .println (messages[14]);
		ps .println (messages[43] + packageName + messages[44] + xmlName + messages[26]);
		ps .println (messages[16]);
		ps .println (messages[57]);
		ps .println (messages[17]);
		ps .println (messages[21] + packageName + messages[20] + xmlName + messages[59]);
		ps .println (messages[22]);
		ps .println (messages[39]);
		ps .println (messages[46]);
		ps .println (messages[31] + packageName + messages[32] + xmlName + messages[40]);
		ps .println (messages[19]);
		ps .println (messages[35]);
		ps .println ("");
		ps .flush ();
		fos .close ();
	}
	
	/** First step of decoding an entry of the string table. */
	private static char[] prepareChars(String in)
	{
		char[] s = in.toCharArray();
		if (s.length == 1)
		{
			s[0] = (char)(s[0] ^ 0x1c);
		}
		return s; 
	}
	
	/** Second step of decoding: XORs each character with a five-value repeating key. */
	private static String decodeString(char[] s)
	{
        char[] buf = s;
        for (int i = 0; i < buf.length; i++)
        {
			char effChar = 0;
			switch (i % 5)
			{
			  case 0:
			  	effChar = 127;
			  	break;
			  case 1:
			  	effChar = 113;
			  	break;
			  case 2:
			  	effChar = 118;
			  	break;
			  case 3:
			  	effChar = 104;
			  	break;
			  default:
				effChar = 28; 
			}
			buf[i] = (char) (buf[i] ^ effChar);
        }
        String s1 = new String(buf);
        return s1.intern();
	}
}
