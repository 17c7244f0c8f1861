/*
 * Command-line converter that loads one MIB file through MibbleLoader, writes each MIB reported by
 * Mib.getAllMibs to an XML file with MibXmlExporter, and can also write a descriptor file for each
 * MIB under a package directory tree. main reads the arguments first: some options set an expect
 * flag so that the next argument is taken as their value, and reference paths are registered with
 * MibbleLoader before the MIB is loaded. Console text and descriptor lines come from the messages
 * table, which the static initializer builds at class load by passing each entry through
 * prepareChars and then decodeString. The static stopFlag is read once at the start of main, and
 * when it is nonzero it changes how far argument parsing and export go.
 */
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
	/**
	 * Read once into a local at the start of main. When it is zero, each matched option moves
	 * straight to the next argument. When it is nonzero, a matched argument falls through to the
	 * later checks, the path loops handle only their first segment, parsing stops after the file
	 * name and export stops after the first MIB.
	 */
	public static int stopFlag = 0;
	
    /**
     * Prints the usage lines from the table in a fixed order, putting this class's name into the
     * third line, then calls System.exit. It never returns to its caller. main passes 0 for the
     * two help options and 1 for errors.
     */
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
	
	
	/**
	 * Entries are used by fixed index throughout the class, so reordering, inserting or removing
	 * an entry changes which text every later index prints or writes.
	 */
	private static final String[] messages;
	static
	{
		// The table is filled when the class loads, before main runs. Each entry goes through
		// prepareChars and then decodeString, in that order.
		messages = new String[] {
			decodeString(prepareChars("_Q[\0000_\\\036\015p\017QVH<_QVH<_Q\006\032u\021\005V\034t\026\002V\000y\023\001V\011r\033Q\023\020u\013")),
			decodeString(prepareChars("_Q[\014<_QVH<_QVH<_QVH<_Q\027\004o\020Q\001\032u\013\024V\015}\034\031V\007~\025\024\025\034;\014Q2-O<#?8H6>8Hu\021\005\031Hh\027\024V0Q3")),
			decodeString(prepareChars("_Q\034\011j\036Q[\013l_M\025\004}\014\002V\030}\013\031HH")),
			decodeString(prepareChars("_Q[\030<C\001\027\013w\036\026\023F_\023\020\005\033\"_Q\027\004o\020Q\001\032u\013\024V\030}\034\032\027\017yP2\032\011o\014_\034\011j\036Q\003\006x\032\003V\034t\032Q\025\035n\015\024\030\034<\031\036\032\014y\015KV\011<\033\024\005\013n\026\001\002\007n_\022\032\011o\014Q\002\000}\013Q\032\007}\033\002V\034t\032Q.%P")),
			decodeString(prepareChars("_Q[\032<C\027\031\004x\032\003\005V<_QVH<_Q\020\007p\033\024\004\033<W\002\023\030}\015\020\002\015x_\020\005Hu\021Q\027H\177\023\020\005\033<\017\020\002\0005_\006\036\015n\032Q\037\005l\020\003\002\015x_<?*<\022\036\022\035p\032\002V\011n\032Q\020\007i\021\025MH1\015\003LHh\027\024V\033}\022\024V\007r_\005\036\015<\034\035\027\033o_\001\027\034t")),
			decodeString(prepareChars("*\002\027\017yE")),
			decodeString(prepareChars("$\\\0225<$\\\006H \017\020\025\003}\030\024X+p\036\002\005VA_*[\032<C\027\031\004x\032\003\005VA_*[\032n_M\020\007p\033\024\004\033\"\"QJ%U=Q\020\001p\032Q\031\032<\031\036\032\014y\015O")),
			decodeString(prepareChars(">\002\030<s2\030\0240q\023KV\037n\026\005\023\033<\032\020\025\000<>\"8F-_<?*<\022\036\022\035p\032Q\002\000}\013Q\037\034<\023\036\027\014o_\020\005H \022\036\022\035p\032OX\020q\023Q\037\006<\013\031\023H\177\012\003\004\015r\013Q\020\007p\033\024\004F")),
			decodeString(prepareChars("_[V\004s\036\025\023\014<\026\037\002\007<\013\031\023HQ63V\034n\032\024V\037t\032\037V\034t\032Q\025\004}\014\002V\001o_\027\037\032o\013Q\003\033y\033")),
			decodeString(prepareChars("EQ\030\007<\015\024\005\007i\015\022\023H")),
			decodeString(prepareChars("_QVHl\012\023\032\001\177_\002\002\011h\026\022V\033e\021\022\036\032s\021\030\014\015x_\007\031\001x_\035\031\011xWXV\034t\015\036\001\033<6>3\020\177\032\001\002\001s\021")),
			decodeString(prepareChars("_QVH<_QV\001z_Y\032\007}\033\024\022A")),
			decodeString(prepareChars("_[V!h_\035\031\011x\014Q\002\000y_<?*<'<:Hh\027\020\002H]\014\037\"\007Q\026\023.\005p_\006\004\007h\032Q\024\015o\026\025\023Hu\013]V\034t\015\036\003\017t_<\037\012D\022\035:\007}\033\024\004R")),
			decodeString(prepareChars("_\036\020Hh\027\030\005Hl\036\022\035\011{\032]")),
			decodeString(prepareChars("_QVH<_QV%u\035)\033\004P\020\020\022\015nQ\035\031\011x2\030\024@u\021XM")),
			decodeString(prepareChars("\026\034\006\007n\013Q\034\011j\036_\037\00726>3\020\177\032\001\002\001s\021J")),
			decodeString(prepareChars("_QVH<_QV\004s\036\025\023\014<BQ\002\032i\032J")),
			decodeString(prepareChars("_QVH3U[")),
			decodeString(prepareChars("_[V@s\015Q\024\021<\0041\032\001r\024QU\004s\036\025^AaV_")),
			decodeString(prepareChars("_QVHa")),
			decodeString(prepareChars("_\035\031\011x\014Q")),
			decodeString(prepareChars("_QVH<UQ:\007}\033\030\030\017<")),
			decodeString(prepareChars("_QVH<U^")),
			decodeString(prepareChars("_QVH<_QV!r\017\004\002;h\015\024\027\005<\026\037VU<")),
			decodeString(prepareChars("P[")),
			decodeString(prepareChars("_[V(o\032\024V%u\035)\033\004P\020\020\022\015n")),
			decodeString(prepareChars("]XM")),
			decodeString(prepareChars("_[V?n\026\005\002\015r_\023\017H]\014\037\"\007Q\026\023.\005p_\027\004\007q_\020\030H],?XY<284S<\015\004\030H]\014\037\"\007Q\026\023.\005p_\020\021\011u\021Q\004\011h\027\024\004Hh\027\020\030Hy\033\030\002Hu\013_")),
			decodeString(prepareChars("_[")),
			decodeString(prepareChars("]XM")),
			decodeString(prepareChars("_QVH3U[V$s\036\025\005Hh\027\024V%U=Q\020\032s\022Q\037\034o_);$<\015\024\005\007i\015\022\023D<\020\037\025\0152_[Y")),
			decodeString(prepareChars("_QVH<_QV\034n\006Q\015Hp\020\020\022@5DQ\013H\177\036\005\025\000<W89-d\034\024\006\034u\020\037V\0155_\012V\034t\015\036\001Hr\032\006V-d\034\024\006\034u\020\037?\006U\021\030\002\001}\023\030\014\015n:\003\004\007nWS")),
			decodeString(prepareChars("EQ\025\011r\021\036\002Hp\020\020\022H")),
			decodeString(prepareChars("_[V,y\014\022\004\001l\013\036\004Hs\031Q\027HQ63V\013s\021\007\023\032h\032\025V\012e_0\005\006H\020<\037\012D\022\035X")),
			decodeString(prepareChars("]XM")),
			decodeString(prepareChars("\036")),
			decodeString(prepareChars("_[Y")),
			decodeString(prepareChars("_QVH<_QVH<_Q\004\015h\012\003\030S")),
			decodeString(prepareChars("_QVH<_QV\001z_Y\037\006<BLV\006i\023\035_Hh\027\003\031\037<\021\024\001HU04\016\013y\017\005\037\007rWS")),
			decodeString(prepareChars("_QVHo\013\020\002\001\177")),
			decodeString(prepareChars("EQTH7_\024_S<\002")),
			decodeString(prepareChars("_QVHl\015\030\000\011h\032Q\005\034}\013\030\025H~\020\036\032\015}\021Q\032\007}\033\024\022H!_\027\027\004o\032J")),
			decodeString(prepareChars("P[\\")),
			decodeString(prepareChars("_QVH<_QV\013s\022_\000\011p\013\020\004\015dQ\035\037\0122\033\024\024\035{Q%\004\011\177\032_\032\007{6\037\020\0074]")),
			decodeString(prepareChars("]]VJP\020\020\022\015x_")),
			decodeString(prepareChars("Q\022\032\011o\014_\021\015h-\024\005\007i\015\022\023)o,\005\004\015}\022YT")),
			decodeString(prepareChars("_QVHg")),
			decodeString(prepareChars("\026\034\006\007n\013Q\034\011j\036_\037\00726\037\006\035h,\005\004\015}\022J")),
			decodeString(prepareChars("_[V\003y\032\001V\034t\032Q.%P_\036\030Hh\027\024V\013p\036\002\005Hl\036\005\036Hu\021Q\002\000y_\002\027\005y_\001\027\013w\036\026\023F")),
			decodeString(prepareChars("_[V")),
			decodeString(prepareChars("\026\034\006\007n\013Q\025\007qQ\007\027\004h\036\003\023\0202\017\003\031\034s\034\036\032\0332\014\037\033\03022\030\0240q\023=\031\011x\032\003M")),
			decodeString(prepareChars("Q\033\027\036}")),
			decodeString(prepareChars("\017\020\025\003}\030\024V")),
			decodeString(prepareChars("_[Y")),
			decodeString(prepareChars("_QVHg")),
			decodeString(prepareChars("\017\004\024\004u\034Q\025\004}\014\002V")),
			decodeString(prepareChars("_[")),
			decodeString(prepareChars("_QVHa")),
			decodeString(prepareChars("\030")),
			decodeString(prepareChars("M")),
			decodeString(prepareChars("_[V!h\014Q\030\007x\032\002V\013s\022\024V\016n\020\034V\034t\032Q\004\015o\020\004\004\013y_")),
			decodeString(prepareChars("-\024\020\015n\032\037\025\015<\031\036\032\014y\015KV")),
			decodeString(prepareChars("0\037\032\021<\020\037\023HQ63V\016u\023\024V\007n_\027\031\004x\032\003V\013}\021Q\024\015<\030\030\000\015rQ")),
			decodeString(prepareChars("3\036\027\014y\033Q\037\006<")),
			decodeString(prepareChars("R\003\004")),
			decodeString(prepareChars("(\003\037\034u\021\026V\034t\032Q\022\015o\034\003\037\030h\020\003V\013p\036\002\005H")),
			decodeString(prepareChars("(\003\037\034h\032\037V\001r_")),
			decodeString(prepareChars("R\025")),
			decodeString(prepareChars("R\031\023\004l")),
			decodeString(prepareChars("R\001")),
			decodeString(prepareChars("_\034\005")),
			decodeString(prepareChars("1\036V%U=Q\020\001p\032Q\031\032<\031\036\032\014y\015Q\021\001j\032\037X")),
			decodeString(prepareChars("R\031")),
			decodeString(prepareChars("R\003")),
			decodeString(prepareChars("_\034\005")),
			decodeString(prepareChars("")),
			decodeString(prepareChars("0\037\032\021<\020\037\023Hx\032\002\025\032u\017\005\031\032<\034\035\027\033o_\022\027\006<\035\024V\017u\011\024\030F")),
			decodeString(prepareChars("-\024\005\007i\015\022\023Hn\032\027\023\032y\021\022\023Hz\020\035\022\015nEQ")),
			decodeString(prepareChars("(\003\037\034u\021\026V")),
			decodeString(prepareChars("")),
			decodeString(prepareChars(";\024\005\013n\026\001\002\001s\021\002V\037u\023\035V\012y_\006\004\001h\013\024\030F")),
			decodeString(prepareChars("*\037\035\006s\010\037V\007l\013\030\031\0062")),
			decodeString(prepareChars("Q\011\033\004")),
			decodeString(prepareChars("Q\011\033\004")),
			decodeString(prepareChars("3\036\027\014u\021\026V")),
			decodeString(prepareChars("Q\011\033\004")),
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
		// Takes a snapshot, so changes to stopFlag after this point do not affect this run.
		int flag = stopFlag;
		Trace .startLogging (null);
		// The expect flags make the next argument the value of the option that set them. Each flag
		// is cleared as soon as its value is used.
		boolean exportDescriptions = false;
		String mibFileName = null;
		String packageName = null;
		boolean expectReferencePath = false;
		boolean expectResourceReferencePath = false;
		boolean expectPackageName = false;
		for (int i = 0; i < args.length; i ++) {
			String arg = args[i];
			// When flag is nonzero, this option also increments AsnObject.stopFlag and falls
			// through, so the same argument is checked against the remaining options.
			if (arg.equals (messages[67])) {
				exportDescriptions = true;
				System.out.println (messages[80]);
				if (flag == 0) {
					continue;
				}
				AsnObject.stopFlag++;
			}
			if (arg.equals (messages[69])) {
				expectPackageName = true;
				if (flag == 0) {
					continue;
				}
			}
			if (arg.equals(messages[73])) {
				expectReferencePath = true;
				if (flag == 0) {
					continue;
				}
			}
			if (arg.equals(messages[64])) {
				expectResourceReferencePath = true;
				if (flag == 0) {
					continue;
				}
			}
			if (arg.equals(messages[72])) {
				printUsageAndExit(0);
				if (flag == 0) {
					continue;
				}
			}
			if (arg.equals(messages[68])) {
				printUsageAndExit(0);
				if (flag == 0) {
					continue;
				}
			}
			// Any other argument beginning with a dash ends the run with exit code 1. This check
			// comes before the value branches, so an option value that starts with a dash is
			// rejected as well.
			if (arg.startsWith("-")) {
				System.out.println(messages[81]);
				printUsageAndExit(1);
				if (flag == 0) {
					continue;
				}
			}
			if (expectReferencePath) {
				expectReferencePath = false;
				// A path list is split on the platform separator. For example, on Unix "a::b"
				// gives "a", "" and "b", and the empty middle segment is skipped.
				String[] pathData = arg.split (File.pathSeparator);
				for (int ii = 0; ii < pathData.length; ii ++) {
					if (pathData[ii].length() > 0) {
						MibbleLoader.addReferencePath(new File(pathData[ii]));
						System.out.println(messages[61] + pathData[ii]);
					}
					// With a nonzero flag, only the first segment of the list is looked at.
					if (flag != 0) {
						break;
					}
				}
				if (flag == 0) {
					continue;
				}
			}
			// Works the same as the reference path branch above, but each segment is passed to
			// MibbleLoader as a string rather than a File.
			if (expectResourceReferencePath) {
				expectResourceReferencePath = false;
				String[] pathData = arg.split (File.pathSeparator);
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
			if (expectPackageName) {
				expectPackageName = false;
				// The package option may be given only once. A second value ends the run with exit
				// code 1.
				if (packageName != null) {
					System.out.println(messages[76]);
					printUsageAndExit(1);
				}
				packageName = arg;
				if (flag == 0) {
					continue;
				}
			}
			// Only one positional MIB file is accepted. A second one ends the run with exit code
			// 1.
			if (mibFileName != null) {
				System.out.println(messages[62]);
				printUsageAndExit(1);
			}
			mibFileName = arg;
			// With a nonzero flag, parsing stops here and any later arguments are never read.
			if (flag != 0) {
				break;
			}
		}
		// Running without a positional file name ends the run with exit code 1.
		if (mibFileName == null) {
			System.out.println (messages[71]);
			printUsageAndExit (1);
		}
		// Wall-clock milliseconds spent loading, printed between two table strings.
		long start = System.currentTimeMillis ();
		System.out.println (messages[84] + mibFileName);
		MibbleLoader.loadMib (new File (mibFileName), true);
		long stop = System.currentTimeMillis ();
		System.out.println (messages[63] + (stop - start) + messages[74]);
		Mib.dumpLoadedMibs (true);
		// The raw Map's key set is assigned to Set<String>, which is why main carries the
		// unchecked suppression. The loop assumes every key is a String.
		Map mibs = Mib .getAllMibs ();
		Trace .logInfo (messages[79], messages[75] + mibs);
		MibXmlExporter exporter = new MibXmlExporter ();
		exporter.setExportDescriptions (exportDescriptions);
		start = System.currentTimeMillis ();
		Set<String> mibNames = mibs .keySet ();
		for (String mibName : mibNames) {
			System.out.println (messages[78] + mibName + messages[83]);
			// The output name is the MIB name plus a table suffix, relative to the working
			// directory. An existing file with that name is truncated.
			FileOutputStream fos = new FileOutputStream (mibName + messages[85]);
			exporter.export (mibName, fos);
			fos .close ();
			if (packageName != null) {
				System.out.println (messages[65] + packageName);
				// The name recorded in the descriptor is built from table entry 82, while the file
				// just written used entry 85.
				writeDescriptorFile (packageName, mibName + messages[82]);
			}
			// With a nonzero flag, only the first MIB in the key set's iteration order is
			// exported.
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
		// The package name becomes a relative path. For example, "com.x.mibs" becomes "com/x/mibs"
		// on Unix, followed by a table suffix.
		String fileName = packageName .replace ('.', File.separatorChar) + messages[51];
		String parent = null;
		// Splits the name at its last dot. For example, "com.x.mibs" gives parent "com.x" and the
		// simple name "mibs". A name without a dot leaves parent null and keeps the whole name.
		int parentIndex = packageName .lastIndexOf ('.');
		if (parentIndex != -1) {
			parent = packageName .substring (0, parentIndex);
			packageName = packageName .substring (parentIndex + 1);
		}
		// The file is placed under the current directory. mkdirs creates any missing package
		// directories, and an existing file is truncated.
		File f = new File ("." + File .separator + fileName);
		f .getParentFile () .mkdirs ();
		FileOutputStream fos = new FileOutputStream (f);
		PrintWriter ps = new PrintWriter (fos);
		ps .println (messages[24]);
		// getName gives only the last path component, that is, the simple file name.
		ps .println (messages[49] + f .getName ());
		ps .println (messages[56]);
		ps .println (messages[27]);
		ps .println (messages[12]);
		ps .println (messages[48]);
		ps .println (messages[36]);
		// The line naming the parent package is written only for dotted package names.
		if (parent != null) {
			ps .println (messages[52] + parent + ";");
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
		// From here on, packageName holds only the simple name produced by the split above.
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
		// These lines join the simple package name and the XML name with table fragments placed
		// between them.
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
		// PrintWriter buffers its output, so it is flushed before the underlying stream is closed.
		// Without the flush, closing fos alone could leave the file empty or cut short.
		ps .flush ();
		fos .close ();
	}
	
	/** First step of decoding an entry of the string table. */
	private static char[] prepareChars(String in)
	{
		// toCharArray returns a fresh array, so changing it leaves the literal untouched.
		char[] s = in.toCharArray();
		// One-character entries get an extra XOR with 0x1c. Together with the key 127 that
		// decodeString applies at position 0, the net key for such an entry is 127 ^ 28 = 99.
		if (s.length == 1)
		{
			s[0] = (char)(s[0] ^ 0x1c);
		}
		return s; 
	}
	
	/** Second step of decoding: XORs each character with a five-value repeating key. */
	private static String decodeString(char[] s)
	{
        // buf is the same array that prepareChars returned, so the decoding is done in place.
        char[] buf = s;
        for (int i = 0; i < buf.length; i++)
        {
			char effChar = 0;
			// The key depends only on the character's position modulo 5. For example, index 7
			// gives 7 % 5 = 2 and key 118. XOR is its own inverse, so applying the same key
			// sequence twice gives back the starting characters.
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
        // Interning makes equal table entries share one String instance.
        return s1.intern();
	}
}
