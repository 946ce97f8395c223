/*
 * Walks a directory tree and writes one CSV file per message type for each LSF log it finds, into
 * that log's mra/csv folder. BatchCsvExporter holds the user-set properties and, in the
 * worker-based process, hands them to a CsvLogExporter that Files.walkFileTree drives. For every
 * directory, preVisitDirectory picks Data.lsf or the extracted Data.lsf.gz and calls export, which
 * opens the log, maps entity ids to labels, then writes a header and one line per message. The
 * MraSwingWorker is shared throughout for notes, progress and cancellation, and a cancel stops
 * both the current file and the walk.
 */
package de.melsalor.export;

import de.melsalor.util.Util;

import java.awt.Component;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.NumberFormat;
import java.util.LinkedHashMap;

import javax.swing.ProgressMonitor;

import pt.lsts.imc.EntityInfo;
import pt.lsts.imc.IMCMessage;
import pt.lsts.imc.IMCMessageType;
import pt.lsts.imc.lsf.LsfIndexListener;
import pt.lsts.imc.lsf.LsfIterator;
import pt.lsts.neptus.NeptusLog;
import pt.lsts.neptus.gui.editor.FolderPropertyEditor;
import pt.lsts.neptus.mra.exporters.EvoMRAExporter;
import pt.lsts.neptus.mra.exporters.MraSwingWorker;
import pt.lsts.neptus.mra.importers.IMraLogGroup;
import pt.lsts.neptus.plugins.NeptusProperty;
import pt.lsts.neptus.plugins.PluginDescription;
import pt.lsts.neptus.plugins.PluginUtils;
import pt.lsts.neptus.util.GuiUtils;
import pt.lsts.neptus.util.llf.LsfLogSource;

@PluginDescription(author = "Sam Placeholder", name = "MelsaLor Batch CSV Exporter")
public class BatchCsvExporter implements EvoMRAExporter {

    /**
     * File visitor that performs the export. One instance serves a whole walk and keeps only the
     * worker and the two flags.
     */
    public static class CsvLogExporter extends SimpleFileVisitor<Path> {

        private MraSwingWorker worker;
        private boolean exportSonarData;
        private boolean forceLogExport;

        public CsvLogExporter(MraSwingWorker worker, boolean exportSonarData,
                boolean forceLogExport) {
            // Every visit and export reports to the worker and polls it for cancellation, so it is
            // required up front.
            if (worker == null) {
                throw new IllegalArgumentException("'worker' parameter must be not null");
            }
            this.worker = worker;
            this.exportSonarData = exportSonarData;
            this.forceLogExport = forceLogExport;
        }

        /**
         * Builds the header row: three fixed columns, then each field of the message type in
         * definition order, with its unit in parentheses when the definition has one, for example
         * "depth (m)".
         */
        private String getHeader(String messageType, IMraLogGroup source) {

            IMCMessageType type = source.getLsfIndex().getDefinitions().getType(messageType);

            String ret = "timestamp (seconds since 01/01/1970), system, entity ";

            for (String field : type.getFieldNames()) {
                if (type.getFieldUnits(field) != null) {
                    ret += ", " + field + " (" + type.getFieldUnits(field) + ")";
                } else {
                    ret += ", " + field;
                }
            }

            return ret + "\n";
        }

        /**
         * Renders one message as a CSV row whose columns follow the same field order as getHeader.
         * Formatters are created on every call.
         */
        private String getLine(IMCMessage m, String entity) {
            NumberFormat doubles = GuiUtils.getNeptusDecimalFormat(8);
            NumberFormat floats = GuiUtils.getNeptusDecimalFormat(3);

            // With no EntityInfo label for the source entity, the numeric entity id is written
            // instead.
            if (entity == null) {
                entity = "" + m.getSrcEnt();
            }

            String ret = floats.format(m.getTimestamp()) + ", " + m.getSourceName() + ", " + entity;

            for (String field : m.getFieldNames()) {

                // fp32_t fields use the formatter built with 3 and fp64_t fields the one built
                // with 8; every other type goes through getAsString.
                switch (m.getTypeOf(field)) {
                    case "fp32_t":
                        ret += ", " + floats.format(m.getDouble(field));
                        break;
                    case "fp64_t":
                        ret += ", " + doubles.format(m.getDouble(field));
                        break;
                    default:
                        // The raw sonar payload is replaced by the placeholder "00" unless sonar
                        // export is on, which keeps rows of Sonar Data short.
                        if (m.getLongName().equals("Sonar Data") && field.equals("data")
                                && !exportSonarData) {
                            ret += ", 00";
                        } else {
                            ret += ", " + m.getAsString(field);
                        }
                }
            }
            return ret + "\n";
        }

        @Override
        public FileVisitResult preVisitDirectory(Path file, BasicFileAttributes attr) {

            // Checked before any work so a cancel during a previous directory ends the walk here.
            if (worker.isCancelled()) {
                return FileVisitResult.TERMINATE;
            }

            // A directory that already has mra/csv is skipped unless forced; CONTINUE still lets
            // the walk descend into its subdirectories.
            if (!forceLogExport && Paths.get(file.toString(), "mra", "csv").toFile().exists()) {
                return FileVisitResult.CONTINUE;
            }
            File logFile = Paths.get(file.toString(), "Data.lsf").toFile();
            File gzippedLogFile = Paths.get(file.toString(), "Data.lsf.gz").toFile();

            // The plain Data.lsf wins when both forms are present; the gzipped one is only used as
            // a fallback.
            if (logFile.exists()) {
                this.export(logFile);
            } else if (gzippedLogFile.exists()) {
                this.export(Util.extractGzip(gzippedLogFile));
            }

            // Checked again because export returns quietly on cancel, and TERMINATE is what stops
            // Files.walkFileTree.
            if (worker.isCancelled()) {
                return FileVisitResult.TERMINATE;
            }
            return FileVisitResult.CONTINUE;
        }

        /**
         * Opens the log as an LsfLogSource whose index listener forwards status text to the worker
         * note. Any failure is logged and turned into null, which export treats as nothing to do.
         */
        private IMraLogGroup openLog(File file, MraSwingWorker worker) {
            worker.setNote("Loading LSF Data from " + file.getAbsolutePath());
            try {
                IMraLogGroup source = new LsfLogSource(file.toString(), new LsfIndexListener() {

                    @Override
                    public void updateStatus(String messageToDisplay) {
                        worker.setNote(messageToDisplay);
                    }
                });

                return source;
            }
            catch (Exception e) {
                NeptusLog.pub().error("Invalid LSF index", e);
                return null;
            }
        }

        /**
         * Writes mra/csv/<type>.csv for every message type listed by the source, overwriting
         * existing files. A null file or a log that fails to open produces no output.
         */
        private void export(File file) {

            if (file == null) {
                return;
            }

            IMraLogGroup source = openLog(file, this.worker);

            if (source == null) {
                return;
            }
            
            NeptusLog.pub().info("Exporting CSV from " + file.getAbsolutePath());
            LinkedHashMap<Short, String> entityNames = new LinkedHashMap<>();
            File dir = new File(source.getFile("mra"), "csv");
            dir.mkdirs();
            entityNames.clear();
            // Entity labels come from EntityInfo messages; a repeated id keeps the last label
            // seen.
            LsfIterator<EntityInfo> it = source.getLsfIndex().getIterator(EntityInfo.class);
            if (it != null) {
                for (EntityInfo ei : it)
                    entityNames.put(ei.getId(), ei.getLabel());
            }

            int i = 0;
            // Progress counts message types, not messages: with 4 types it goes 25, 50, 75, 100,
            // each set before that type is written. With 0 types the loop body never runs, so n is
            // never divided by.
            int n = source.listLogs().length;

            for (String message : source.listLogs()) {
                File out = new File(dir, message + ".csv");
                try (BufferedWriter bw = new BufferedWriter(new FileWriter(out))) {
                    this.worker.setNote(String.format("Exporting %s data to %s ...", message, out.getAbsolutePath()));
                    this.worker.setProgressPercentage(100 * (++i) / n);
                    bw.write(getHeader(message, source));

                    for (IMCMessage m : source.getLsfIndex().getIterator(message)) {
                        // Returning here leaves the current CSV partially written;
                        // try-with-resources still closes the writer.
                        if (this.worker.isCancelled()) {
                            return;
                        }

                    	// Null entries from the iterator are skipped rather than written as empty
                    	// rows.
                    	if (m != null)
                    		bw.write(getLine(m, entityNames.get(m.getSrcEnt())));
                    }
                }
                catch (Exception e) {
                    // An error on one type ends the loop, so the remaining types of this log are
                    // not exported.
                    NeptusLog.pub().error("Error exporting data", e);
                    break;
                }
            }
            
        }
    }

    /**
     * Root of the walk, defaulting to log/downloaded under the working directory.
     */
    @NeptusProperty(name = "Start Directory", editorClass = FolderPropertyEditor.class)
    public File startDirectory = Paths.get(System.getProperty("user.dir"), "log", "downloaded")
            .toFile();
    @NeptusProperty(name = "Export Sonar Data")
    public boolean exportSonarData = true;
    @NeptusProperty(name = "Force Log Export",
            description = "Force log export even if mra/csv folder exists")
    public boolean forceLogExport = false;

    /**
     * Loads previously saved property values stored under the name "default"; the source is not
     * used.
     */
    public BatchCsvExporter(IMraLogGroup source) {
        PluginUtils.loadProperties(this, "default");
    }

    /**
     * Always false, so this exporter is not offered for a single opened log.
     */
    @Override
    public boolean canBeApplied(IMraLogGroup source) {
        return false;
    }

    @Override
    public String process(IMraLogGroup source, ProgressMonitor pmonitor) {
        return null;
    }

    @Override
    public String getName() {
        return "Batch Export to CSV";
    }

    @Override
    public boolean init(IMraLogGroup source, Component parent) {
        // When editPluginProperties returns true, init returns false and nothing is saved;
        // otherwise the edited values are saved under "default" before returning true.
        if (PluginUtils.editPluginProperties(this, true, parent)) {
            return false;
        }
        PluginUtils.saveProperties(this, "default");
        return true;
    };

    @Override
    public void process(IMraLogGroup source, MraSwingWorker worker) {
        // Only the batch walk is done here; the given source is ignored and every directory below
        // startDirectory is visited.
        Path startPath = Paths.get(this.startDirectory.getAbsolutePath());

        CsvLogExporter exporter = new CsvLogExporter(worker, exportSonarData, forceLogExport);

        try {
            Files.walkFileTree(startPath, exporter);
        }
        catch (IOException ioe) {
            // Only I/O errors from the walk itself reach this handler; export errors are logged
            // per file inside the visitor.
            NeptusLog.pub().error("Error exporting data", ioe);
        }
    }
}
