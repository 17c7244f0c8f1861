/*
 * Stand-in for the MIB parser library net.percederberg.mibble, which no registry serves: only the members that
 * com.valtarex.protocols.snmp.MibbleLoader calls. The parsing is handed on to org.jsmiparser:jsmiparser-api.
 */
package net.percederberg.mibble;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

import org.jsmiparser.exception.SmiException;
import org.jsmiparser.parser.SmiDefaultParser;
import org.jsmiparser.smi.SmiImports;
import org.jsmiparser.smi.SmiIndex;
import org.jsmiparser.smi.SmiMib;
import org.jsmiparser.smi.SmiModule;
import org.jsmiparser.smi.SmiNamedNumber;
import org.jsmiparser.smi.SmiObjectType;
import org.jsmiparser.smi.SmiOidValue;
import org.jsmiparser.smi.SmiRange;
import org.jsmiparser.smi.SmiRow;
import org.jsmiparser.smi.SmiSymbol;
import org.jsmiparser.smi.SmiTable;
import org.jsmiparser.smi.SmiType;
import org.jsmiparser.util.problem.AbstractProblemEventHandler;
import org.jsmiparser.util.problem.ProblemEvent;
import org.jsmiparser.util.problem.annotations.ProblemSeverity;

/**
 * Loads a MIB file. The modules that it imports are looked up by name (with no extension or with .mib, .my or .txt)
 * in the file's own folder, then in the folders added with addDir, then in the class path folders added with
 * addResourceDir.
 */
public class MibLoader {

    private static final String[] EXTENSIONS = { "", ".mib", ".my", ".txt" };

    private final ArrayList<File> dirs = new ArrayList<File>();
    private final ArrayList<String> resourceDirs = new ArrayList<String>();

    public void addDir(File dir) {
        if (!dirs.contains(dir)) {
            dirs.add(dir);
        }
    }

    public void addResourceDir(String dir) {
        while (dir.startsWith("/")) {
            dir = dir.substring(1);
        }
        while (dir.endsWith("/")) {
            dir = dir.substring(0, dir.length() - 1);
        }
        if (!resourceDirs.contains(dir)) {
            resourceDirs.add(dir);
        }
    }

    /** Parses the file and the modules it imports, and returns the (first) module that the file defines. */
    public Mib load(File file) throws IOException, MibLoaderException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        ArrayList<URL> urls = new ArrayList<URL>();
        urls.add(file.toURI().toURL());
        HashSet<String> sought = new HashSet<String>();
        String moduleName = null;
        while (true) {
            ProblemLog problems = new ProblemLog();
            SmiMib smi;
            try {
                SmiDefaultParser parser = new SmiDefaultParser(problems);
                parser.setFailOnError(false);
                parser.getFileParserPhase().setInputUrls(urls);
                smi = parser.parse();
            } catch (SmiException e) {
                problems.log.add(file.getName() + ": " + e.getMessage());
                throw new MibLoaderException(file.getName() + ": " + e.getMessage(), problems.log);
            }
            if (moduleName == null) {
                // The first pass reads the file alone
                for (SmiModule module : smi.getModules()) {
                    if (module != smi.getInternalModule()) {
                        moduleName = module.getId();
                        break;
                    }
                }
                if (moduleName == null) {
                    problems.log.add(file.getName() + ": no module definition");
                    throw new MibLoaderException(file.getName() + ": no module definition", problems.log);
                }
            }
            // Add the imported modules that aren't there yet, and parse again
            boolean added = false;
            for (SmiModule module : smi.getModules()) {
                for (SmiImports imports : module.getImports()) {
                    String name = imports.getModuleToken().getId();
                    if (smi.findModule(name) == null && sought.add(name)) {
                        URL url = find(name, file.getAbsoluteFile().getParentFile());
                        if (url != null) {
                            urls.add(url);
                            added = true;
                        }
                    }
                }
            }
            if (added) {
                continue;
            }
            if (problems.log.size() > 0) {
                throw new MibLoaderException(file.getName() + ": " + problems.log.size() + " error(s)", problems.log);
            }
            return convert(smi.findModule(moduleName));
        }
    }

    private URL find(String module, File ownDir) throws IOException {
        ArrayList<File> search = new ArrayList<File>();
        search.add(ownDir);
        search.addAll(dirs);
        for (File dir : search) {
            for (String extension : EXTENSIONS) {
                File candidate = new File(dir, module + extension);
                if (candidate.isFile()) {
                    return candidate.toURI().toURL();
                }
            }
        }
        ClassLoader classLoader = MibLoader.class.getClassLoader();
        for (String dir : resourceDirs) {
            for (String extension : EXTENSIONS) {
                URL url = classLoader.getResource(dir + "/" + module + extension);
                if (url != null) {
                    return url;
                }
            }
        }
        return null;
    }

    private static Mib convert(SmiModule module) {
        Mib mib = new Mib(module.getId());
        HashMap<String, Mib> others = new HashMap<String, Mib>();
        others.put(mib.getName(), mib);
        for (SmiSymbol symbol : module.getSymbols()) {
            if (symbol instanceof SmiOidValue) {
                SmiOidValue value = (SmiOidValue) symbol;
                MibType type = null;
                if (symbol instanceof SmiObjectType) {
                    type = objectType(others, (SmiObjectType) symbol);
                }
                mib.addSymbol(new MibValueSymbol(mib, value.getId(), ObjectIdentifierValue.of(value.getOid()), type));
            } else if (symbol instanceof SmiType) {
                mib.addSymbol(new MibTypeSymbol(mib, symbol.getId()));
            }
        }
        return mib;
    }

    private static SnmpObjectType objectType(HashMap<String, Mib> mibs, SmiObjectType object) {
        SmiType type = object.getType();
        MibType syntax = null;
        if (object instanceof SmiTable) {
            syntax = new SequenceOfType(null, null);
        } else if (object instanceof SmiRow) {
            syntax = new SequenceType(reference(mibs, type));
        } else if (type != null) {
            MibTypeSymbol reference = reference(mibs, type);
            switch (type.getPrimitiveType()) {
                case ENUM:
                case INTEGER:
                case INTEGER_32:
                case COUNTER_32:
                case GAUGE_32:
                case UNSIGNED_32:
                case TIME_TICKS:
                case COUNTER_64:
                    syntax = new IntegerType(reference, named(mibs, type, false), ranges(type));
                    break;
                case OCTET_STRING:
                case IP_ADDRESS:
                case OPAQUE:
                    syntax = new StringType(reference, sizes(type));
                    break;
                case BITS:
                    syntax = new BitSetType(reference, named(mibs, type, true), sizes(type));
                    break;
                default:
                    syntax = new MibType(reference);
                    break;
            }
        }
        ArrayList<ObjectIdentifierValue> index = new ArrayList<ObjectIdentifierValue>();
        if (object instanceof SmiRow) {
            // A row that AUGMENTS another has no INDEX of its own: it shares the one of the row it augments
            SmiRow row = ((SmiRow) object).getAugments() != null ? ((SmiRow) object).getAugments() : (SmiRow) object;
            for (SmiIndex smiIndex : row.getIndexes()) {
                index.add(ObjectIdentifierValue.of(smiIndex.getColumn().getOid()));
            }
        }
        return new SnmpObjectType(syntax, SnmpAccess.forName(String.valueOf(object.getAccessAll())),
                SnmpStatus.forName(String.valueOf(object.getStatus())), object.getDescription(), index);
    }

    /** The nearest named type in the chain of base types; the built-in types themselves have no base type. */
    private static MibTypeSymbol reference(HashMap<String, Mib> mibs, SmiType type) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            if (t.getId() != null && t.getBaseType() != null) {
                String moduleName = t.getModule().getId();
                Mib mib = mibs.get(moduleName);
                if (mib == null) {
                    mib = new Mib(moduleName);
                    mibs.put(moduleName, mib);
                }
                return new MibTypeSymbol(mib, t.getId());
            }
        }
        return null;
    }

    private static MibValueSymbol[] named(HashMap<String, Mib> mibs, SmiType type, boolean bits) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            List<SmiNamedNumber> numbers = bits ? t.getBitFields() : t.getEnumValues();
            if (numbers != null && !numbers.isEmpty()) {
                Mib mib = mibs.get(type.getModule().getId());
                MibValueSymbol[] symbols = new MibValueSymbol[numbers.size()];
                for (int i = 0; i < symbols.length; i++) {
                    SmiNamedNumber number = numbers.get(i);
                    symbols[i] = new MibValueSymbol(mib, number.getId(), number.getValue(), null);
                }
                return symbols;
            }
        }
        return new MibValueSymbol[0];
    }

    /** The value constraint of the nearest type in the chain that has one. */
    private static Constraint ranges(SmiType type) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            ArrayList<Constraint> list = alternatives(t.getRangeConstraints());
            if (list.size() == 1) {
                return list.get(0);
            }
            if (list.size() > 1) {
                return new CompoundConstraint(list);
            }
        }
        return null;
    }

    /** The size constraint of the nearest type in the chain that has one. */
    private static Constraint sizes(SmiType type) {
        for (SmiType t = type; t != null; t = t.getBaseType()) {
            ArrayList<Constraint> list = alternatives(t.getSizeConstraints());
            if (list.size() > 0) {
                return new SizeConstraint(list);
            }
        }
        return null;
    }

    private static ArrayList<Constraint> alternatives(List<SmiRange> ranges) {
        ArrayList<Constraint> list = new ArrayList<Constraint>();
        if (ranges != null) {
            for (SmiRange range : ranges) {
                if (range.isSingle()) {
                    list.add(new ValueConstraint(range.getMinValue()));
                } else {
                    list.add(new ValueRangeConstraint(range.getMinValue(), range.getMaxValue()));
                }
            }
        }
        return list;
    }

    /** Counts jsmiparser's problems and keeps each error as a line of the log. */
    private static class ProblemLog extends AbstractProblemEventHandler {

        private final MibLoaderLog log = new MibLoaderLog();

        public void handle(ProblemEvent event) {
            super.handle(event);
            // Events below ERROR severity never reach the log here, unlike mibble's own loader,
            // which also records warnings in its MibLoaderLog.
            if (event.getSeverity().compareTo(ProblemSeverity.ERROR) >= 0) {
                log.add(event.getLocation() == null ? event.getLocalizedMessage()
                        : event.getLocation() + ": " + event.getLocalizedMessage());
            }
        }
    }
}
