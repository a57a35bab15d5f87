/*
 * Writes log messages that pass a level filter to one text file, and rotates that file into
 * numbered backup copies. The configuration setters should be called before initialise, because
 * initialise builds the log File from the directory and name held at that moment and counts its
 * existing lines. Changing the path or name afterwards does not change the active file. Each log
 * call first notifies the optional listener, then filters by level and mode. writeLogs then
 * appends a timestamped entry after rollLogFile has checked the byte limit (when one is set) or
 * the line limit. On a roll, rollLogFile shifts the -0, -1, … copies down and truncates the active
 * file.
 */
package com.elvevo.core.admin;

import com.elvevo.core.CoreUtil;
import com.elvevo.core.common.contracts.CoreAPILogsListener;
import com.elvevo.core.common.contracts.TerminalConnector;
import com.elvevo.core.common.enums.CoreMessage;
import com.elvevo.core.common.enums.CoreMode;
import com.elvevo.core.common.enums.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdminLogger {
    /**
     * Line limit before rotation, also used when setLogFileMaxLines receives a value below 100 or
     * an empty string.
     */
    public static final int DEFAULT_MAX_LINES = 10000;
    private static final int DEFAULT_MAX_FILE_COUNT = 0; // no backup
    /**
     * Upper bound applied by setLogFileMaxFileCount; e.g. a request for 50 backups is stored as
     * 20.
     */
    private static final int MAX_FILE_COUNT = 20;
    private static final String DEFAULT_LOG_FILE_NAME = "log_file.txt";
    private static final Logger log = Logger.getLogger(AdminLogger.class.getName());
    /**
     * Treats \r\n as a single break, so Windows line endings are not counted twice by
     * countStrLineBreaks.
     */
    private static final Pattern lineBreakPattern = Pattern.compile("\r\n|\r|\n");
    private static AdminLogger singleton;
    /**
     * Starts at 0 and is replaced by the parsed 5MB value in the static block; if parsing throws,
     * it stays 0.
     */
    private static double DEFAULT_MAX_FILE_SIZE = 0;

    static {
        try {
            DEFAULT_MAX_FILE_SIZE = CoreUtil.parseFileSizeStr("5MB");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private TerminalConnector terminalConnector;
    private CoreAPILogsListener logMessageListener;
    private LogLevel logLevel = LogLevel.LEVEL_INFO;
    private int logFileMaxLines = DEFAULT_MAX_LINES;
    private CoreMode currentMode = CoreMode.LIVE;
    private String absolutePath = "";
    private String logFileName = "";

    /**
     * Running line count of the active file for line-based rotation; writeLogs increments it, and
     * rollLogFile recounts it from disk or resets it to 0.
     */
    private AtomicInteger currentLogFileLines = new AtomicInteger(0);
    /**
     * -1 means no size limit, so rotation is line-based; any other value switches rotation to
     * comparing the file length in bytes.
     */
    private double maxFileSize = -1;
    /**
     * Stays -1 until initialise replaces it with DEFAULT_MAX_FILE_COUNT, unless a setter has
     * already given it a value.
     */
    private int maxFileCount = -1;
    /**
     * Built once in initialise and null before that, so writeLogs and rollLogFile do nothing with
     * files until then.
     */
    private File logFile;

    /**
     * Synchronized so that concurrent first calls share one instance.
     */
    public static synchronized AdminLogger getInstance() {
        if (singleton == null) {
            singleton = new AdminLogger();
        }
        return singleton;
    }

    public void initialise(TerminalConnector terminalConnector, String defaultAbsoluteFolderPath) {
        this.terminalConnector = terminalConnector;
        // A directory accepted earlier by setLogFileAbsoluteDirPath wins over the default passed
        // here.
        this.absolutePath = !CoreUtil.isNullOrEmpty(absolutePath) ? absolutePath : defaultAbsoluteFolderPath;
        this.logFileName = CoreUtil.isNullOrEmpty(logFileName) ? DEFAULT_LOG_FILE_NAME : logFileName;
        // Keeps a backup count set before initialise; otherwise no rolled copies are kept.
        if(this.maxFileCount == -1) this.maxFileCount = DEFAULT_MAX_FILE_COUNT;

        File logDirectory = new File(absolutePath);

        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
        }

        // Fixed here; later calls to setLogFileName or setLogFileAbsoluteDirPath do not change
        // which file is written.
        logFile = new File(absolutePath + File.separator + logFileName);

        // Runs after logFile is set, so this table is the first entry written to the file, subject
        // to the level filter.
        log("Initialising logger with the ff. parameters\n" + CoreUtil.getAsciiTableString("ADMINLOGGER INFORMATION",
                useSizeBasedLogRotation() ? new String[][]{{"Absolute Path", absolutePath},
                        {"File Name", logFileName},
                        {"Max File Size", CoreUtil.bytesToFileSize((long) maxFileSize)},
                        {"Max File Count", String.valueOf(maxFileCount)}}

                        : new String[][]{{"Absolute Path", absolutePath},
                        {"File Name", logFileName},
                        {"Max Lines", String.valueOf(logFileMaxLines)},
                        {"Max File Count", String.valueOf(maxFileCount)}}), LogLevel.LEVEL_INFO);


        // Seeds the counter from the existing file, so appending to an old log still rotates at
        // the right point.
        if (!useSizeBasedLogRotation()) {
            currentLogFileLines.set(countLines());
        }

        // Removes rolled files whose generation number is at or above maxFileCount, e.g. after the
        // count was lowered between runs.
        cleanExcessRolledLogFiles();
    }

    private boolean useSizeBasedLogRotation() {
        return maxFileSize != -1;
    }

    /**
     * Allows listening to the actual message being logged regardless of the current log level.
     */
    public void setLogListener(CoreAPILogsListener logMessageListener) {
        this.logMessageListener = logMessageListener;
    }


    public void setMode(CoreMode mode) {
        this.currentMode = mode;

        // Only warns the terminal; the stored level stays LEVEL_FULL, and while in LIVE mode log
        // then writes only INFO and ERROR messages.
        if (this.currentMode == CoreMode.LIVE && this.logLevel == LogLevel.LEVEL_FULL) {
            logLevelNotSupported();
        }
    }

    /**
     * Sets the absolute path of the directory that the log files will be written
     * (e.g. D:\pmntcore\CORE-LOG)
     *
     * @param absolutePath The absolute directory path of the log file.
     */
    public void setLogFileAbsoluteDirPath(String absolutePath) {
        // Accepts an existing directory or creates a missing one; on any failure the previous path
        // is kept and a message is logged.
        try {
            File logFolder = new File(absolutePath);

            if (logFolder.exists()) {
                if (logFolder.isDirectory()) {
                    this.absolutePath = absolutePath;
                } else {
                    log("setLogFileAbsoluteDirPath - Invalid absolute path provided - " + absolutePath + "\nLogs will be written to the default folder.", LogLevel.LEVEL_INFO);
                }
            } else {
                try {
                    if (logFolder.mkdirs()) {
                        this.absolutePath = absolutePath;
                    } else {
                        log("setLogFileAbsoluteDirPath - Failed to create directory. Logs will be written to the default folder", LogLevel.LEVEL_INFO);
                    }
                } catch (SecurityException se) {
                    log("setLogFileAbsoluteDirPath - Failed to create directory. Logs will be written to the default folder. \n" + se.getMessage(), LogLevel.LEVEL_INFO);
                }

            }
        } catch (Exception ex) {
            log("setLogFileAbsoluteDirPath " + ex.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    public void setLogFileName(String fileName) {
        this.logFileName = fileName;
    }

    /**
     * Sets the maximum number of lines count before a new log file is created.
     * Note: values below 100 fall back to DEFAULT_MAX_LINES.
     */
    public void setLogFileMaxLines(int maxLines) {
        // e.g. 50 becomes 10000, while 100 is kept.
        logFileMaxLines = maxLines < 100 ? DEFAULT_MAX_LINES : maxLines;
    }

    public void setLogFileMaxLines(String maxLines) {
        try {
            if (!CoreUtil.isNullOrEmpty(maxLines)) {
                // A non-numeric string throws NumberFormatException, which is logged and leaves
                // the limit unchanged.
                setLogFileMaxLines(Integer.parseInt(maxLines));
            } else {
                setLogFileMaxLines(DEFAULT_MAX_LINES);
            }
        } catch (Exception ex) {
            log("setLogFileMaxLinesStr " + ex.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    public void setLogFileMaxFileSize(String size) {
        try {
            // A parse failure is logged and leaves the current size and rotation mode unchanged.
            setLogFileMaxFileSize(CoreUtil.parseFileSizeStr(size));
        } catch (Exception ex) {
            log("setLogFileMaxFileSize " + ex.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    public void setLogFileMaxFileSize(double size) {
        // Zero selects the default size; passing -1 restores line-based rotation through
        // useSizeBasedLogRotation.
        maxFileSize = (size == 0) ? DEFAULT_MAX_FILE_SIZE : size;
    }

    public void setLogFileMaxFileCount(int count) {
        // Only caps the top; a count of 0 means rotation truncates the file without keeping a
        // backup.
        maxFileCount = Math.min(count, MAX_FILE_COUNT);
    }

    public void setLogFileMaxFileCount(String count) {
        try {
            if (!CoreUtil.isNullOrEmpty(count)) {
                setLogFileMaxFileCount(Integer.parseInt(count));
            } else {
                setLogFileMaxFileCount(DEFAULT_MAX_FILE_COUNT);
            }
        } catch (Exception ex) {
            log("setLogFileMaxLinesStr " + ex.getMessage(), LogLevel.LEVEL_ERROR);
        }
    }

    public void setLogLevel(LogLevel logLevel) {
        // A rejected request keeps the previous level and notifies the terminal instead.
        if (currentMode == CoreMode.LIVE && logLevel.equals(LogLevel.LEVEL_FULL)) {
            logLevelNotSupported();
            return;
        }

        this.logLevel = logLevel;
    }

    protected LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Requires terminalConnector to have been set through initialise or setTerminalConnector.
     */
    private void logLevelNotSupported() {
        log.info("LEVEL_FULL_NOT_SUPPORTED_IN_LIVE_MODE - Using LEVEL_INFO");
        terminalConnector.sendUserMessages(CoreMessage.LEVEL_FULL_NOT_SUPPORTED_IN_LIVE_MODE);
    }

    public void log(String message, LogLevel level) {
        // Notified before any filtering, so it also sees messages the level drops, including
        // everything while the level is LEVEL_NONE; a null message arrives as an empty string.
        if (logMessageListener != null) {
            logMessageListener.onLogMessage(message == null ? "" : message, level);
        }

        if (message == null || logLevel.equals(LogLevel.LEVEL_NONE)) return;

        // FULL writes every level outside LIVE mode, INFO writes INFO and ERROR, and ERROR writes
        // only ERROR.
        switch (this.logLevel) {
            case LEVEL_FULL:
                if (currentMode == CoreMode.LIVE) {
                    // only log info and error level messages in live core mode
                    if (level.equals(LogLevel.LEVEL_INFO) || level.equals(LogLevel.LEVEL_ERROR)) {
                        writeLogs(message);
                    }
                } else {
                    writeLogs(message);
                }
                break;
            case LEVEL_INFO:
                if (level.equals(LogLevel.LEVEL_INFO) || level.equals(LogLevel.LEVEL_ERROR)) {
                    writeLogs(message);
                }
                break;
            case LEVEL_ERROR:
                if (level.equals(LogLevel.LEVEL_ERROR)) {
                    writeLogs(message);
                }
                break;
            case LEVEL_NONE:
                break;
        }
    }

    /**
     * Synchronized so that rotation, appending and counter updates from different threads do not
     * interleave within one entry.
     */
    private synchronized void writeLogs(String message) {
        // log the original message now
        log.info(message);

        if (this.logFile != null) {
            if (!this.logFile.exists()) {
                try {
                    // Creating the file before rollLogFile lets its existence checks pass; a
                    // creation failure is ignored here.
                    this.logFile.createNewFile();
                } catch (IOException e) {
                    // ignore any write messages to a file. (e.g. invalid path)
                }
            }

            BufferedWriter outputWriter = null;
            try {
                // check if current logs is at its max lines
                rollLogFile();

                // Opened in append mode after rolling, so when a roll happened the entry lands in
                // the freshly truncated file.
                outputWriter = new BufferedWriter(new FileWriter(this.logFile, true));
                outputWriter.append(CoreUtil.getCurrentDateTime()).append("   ").append(message);

                // Each entry adds its embedded breaks plus two more, one for the newline after the
                // message and one for the separator line; e.g. "a\nb" adds 1 + 1 + 1 = 3, matching
                // its two text lines and the separator.
                currentLogFileLines.addAndGet(countStrLineBreaks(message));

                outputWriter.newLine();
                currentLogFileLines.getAndIncrement();

                outputWriter.append("-------------------------------------------------------------");
                outputWriter.newLine();
                currentLogFileLines.getAndIncrement();

            } catch (IOException e) {
                // ignored
            } finally {
                if (outputWriter != null) {
                    try {
                        outputWriter.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }
    }

    // rolled log files generated by the logger
    private List<File> getRolledLogFiles() {
        ArrayList<File> files = new ArrayList<File>();

        // Returns an empty list while the active file does not exist, so rolled files are found
        // only once the log file is present.
        if (this.logFile == null || !this.logFile.exists()) {
            return files;
        }

        File dir = new File(this.logFile.getParent());

        if (!dir.isDirectory()) {
            return files;
        }

        // listFiles returns null on an I/O error; that case is handled below together with an
        // empty directory.
        File[] dirFiles = dir.listFiles();

        if (dirFiles == null || dirFiles.length <= 0) {
            return files;
        }

        List<File> logFileList = new ArrayList<>();
        String logExt = getLogFileNameExt(logFileName);
        String genPatternStr = "-[0-9]+";

        if (!CoreUtil.isNullOrEmpty(logExt)) {
            genPatternStr = genPatternStr + ".";
        }

        // Matches names such as log_file-3.txt for log_file.txt, or log-3 when the name has no
        // extension.
        Pattern logFileNamePattern = Pattern.compile("^" + Pattern.quote(getLogFileNameWithoutExt(logFileName)) + genPatternStr + Pattern.quote(logExt) + "$");

        for (File file : dirFiles) {
            Matcher matcher = logFileNamePattern.matcher(file.getName());
            if (matcher.find()) {
                logFileList.add(file);
            }
        }

        files = new ArrayList<>(logFileList);

        return files;
    }

    private void cleanExcessRolledLogFiles() {
        List<File> tmpRolledFiles = getRolledLogFiles();

        if (tmpRolledFiles.size() > 0) {
            for (int i = 0; i < tmpRolledFiles.size(); i++) {
                File rolledFile = tmpRolledFiles.get(i);
                // e.g. with maxFileCount 2, -0 and -1 are kept and -2 onward are deleted; a count
                // of 0 deletes every rolled file, and a name whose number cannot be parsed gets -1
                // and is kept.
                if (getLogFileGenNum(rolledFile) >= maxFileCount) {
                    if (rolledFile.exists()) {
                        rolledFile.delete();
                    }
                }
            }
        }
    }

    private void rollLogFile() {
        PrintWriter originalFilePrintWriter = null;
        FileWriter originalFileWriter = null;

        try {
            if (this.logFile == null || !this.logFile.exists()) {
                return;
            }

            if (useSizeBasedLogRotation()) {

                // Size mode rolls only once the file is strictly larger than the limit.
                if (!(this.logFile.length() > maxFileSize)) {
                    return;
                }
            } else {

                // The running counter can differ from the file, so a reading over the limit is
                // confirmed by recounting from disk before rolling.
                if (currentLogFileLines.get() > logFileMaxLines) {
                    currentLogFileLines.set(countLines());
                }

                if (currentLogFileLines.get() <= logFileMaxLines) {
                    return;
                }
            }

            String fileParentName = this.logFile.getParent();
            // Deletes out-of-range generations first, so the shift below never carries files past
            // the limit.
            cleanExcessRolledLogFiles();

            // bump all the number of rolled log files
            if (this.maxFileCount > 1) {
                // Shifts from the oldest down, copying -(i-1) into -i, so no copy is overwritten
                // before it has moved; e.g. maxFileCount 3 copies -1 to -2, then -0 to -1.
                for (int i = this.maxFileCount - 1; i > 0; i--) {
                    File oldRolledFile = getLogFileNameWithGenNum(fileParentName, (i - 1));
                    File newRolledFile = getLogFileNameWithGenNum(fileParentName, i);

                    if (oldRolledFile.exists() && !newRolledFile.exists()) {
                        newRolledFile.createNewFile();
                    }

                    if (oldRolledFile.exists() && newRolledFile.exists()) {
                        // copyFile replaces the destination's content; the source stays in place
                        // and is overwritten in the next step.
                        copyFile(oldRolledFile, newRolledFile);
                    }
                }
            }

            if (this.logFile != null && this.logFile.exists()) {

                if (this.maxFileCount > 0) {
                    File roll0File = getLogFileNameWithGenNum(fileParentName, 0);

                    if (!roll0File.exists()) {
                        roll0File.createNewFile();
                    }

                    // The current file becomes generation -0, the newest backup.
                    copyFile(this.logFile, roll0File);
                }

                // clear all the contents of the current log file
                originalFileWriter = new FileWriter(this.logFile, false);
                // The FileWriter opened with append set to false has already truncated the file;
                // this writer only wraps it, and both are closed in finally.
                originalFilePrintWriter = new PrintWriter(originalFileWriter, false);
                originalFilePrintWriter.flush();

                // Resetting the counter matches the now empty file.
                currentLogFileLines.set(0);
            }

        } catch (IOException ex) {
            // ignored
        } finally {
            if (originalFilePrintWriter != null) {
                originalFilePrintWriter.close();
            }

            if (originalFileWriter != null) {
                try {
                    originalFileWriter.close();
                } catch (IOException ex) {
                    // ignored
                }
            }
        }
    }

    private String getLogFileNameWithoutExt(String fileName) {
        if (!CoreUtil.isNullOrEmpty(fileName)) {
            int dotPos = fileName.lastIndexOf(".");

            // A dot at position 0 is not treated as an extension separator, so ".log" is returned
            // whole; e.g. "log_file.txt" gives "log_file".
            if (dotPos > 0) {
                return fileName.substring(0, dotPos);
            }

            return fileName;

        }
        return "";
    }

    private String getLogFileNameExt(String fileName) {
        if (!CoreUtil.isNullOrEmpty(fileName)) {
            int dotPos = logFileName.lastIndexOf(".");

            // Gives an empty result when there is no dot, the name starts with the dot, or the dot
            // is the last character; e.g. "log_file.txt" gives "txt".
            if (dotPos > 0 && dotPos != fileName.length() - 1) {
                return fileName.substring(dotPos + 1);
            }
        }
        return "";
    }

    private File getLogFileNameWithGenNum(String parentDirStr, int fileNum) {
        String ext = getLogFileNameExt(logFileName);
        String dotExt = CoreUtil.isNullOrEmpty(ext) ? "" : "." + ext;

        // e.g. directory D, name log_file.txt and number 2 give D, the platform separator, then
        // log_file-2.txt.
        String genFileName = parentDirStr + File.separator
                + getLogFileNameWithoutExt(logFileName)
                + "-" + fileNum + dotExt;

        return new File(genFileName);
    }

    private int getLogFileGenNum(File rolledLogFile) {
        if (rolledLogFile != null) {
            try {
                String baseFileName = getLogFileNameWithoutExt(rolledLogFile.getName());
                // Takes the digits after the last hyphen of the base name; e.g. log_file-3.txt
                // becomes log_file-3 and then 3, and any parse failure returns -1.
                return Integer.parseInt(baseFileName.substring(baseFileName.lastIndexOf("-") + 1));
            } catch (Exception ex) {
                return -1;
            }
        }
        return -1;
    }

    private int countStrLineBreaks(String strContent) {
        int lineBreakCount = 0;
        if (!CoreUtil.isNullOrEmpty(strContent)) {
            Matcher matcher = lineBreakPattern.matcher(strContent);
            // e.g. "a\r\nb\nc" counts 2.
            while (matcher.find()) {
                lineBreakCount++;
            }
        }

        return lineBreakCount;
    }

    private int countLines() {
        if (this.logFile == null) {
            return 0;
        }

        InputStream is = null;
        int count = 0;
        try {
            is = new BufferedInputStream(new FileInputStream(this.logFile));
            byte[] c = new byte[1024];
            int readChars = 0;
            boolean endsWithoutNewLine = false;
            // Counts '\n' bytes, and a last chunk not ending in '\n' adds one for the unterminated
            // final line; so "x\ny" gives 2 and an empty file gives 0.
            while ((readChars = is.read(c)) != -1) {
                for (int i = 0; i < readChars; ++i) {
                    if (c[i] == '\n') {
                        ++count;
                    }
                }
                endsWithoutNewLine = (c[readChars - 1] != '\n');
            }
            if (endsWithoutNewLine) {
                ++count;
            }
            return count;
        } catch (IOException ex) {
            // On a read error, the lines counted so far are returned.
            return count;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void copyFile(File sourceFile, File destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(sourceFile);
            // Opens the destination without append, so its previous content is replaced.
            os = new FileOutputStream(destFile);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = is.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
        } catch (Exception ex) {
            // Copy errors are logged and not rethrown; only failures while closing reach the
            // caller.
            log.severe("copyFile - " + ex.getMessage());
        } finally {
            if (is != null) {
                is.close();
            }

            if (os != null) {
                os.close();
            }
        }
    }

    /**
     * Replaces the connector used by logLevelNotSupported without running initialise again.
     */
    public void setTerminalConnector(TerminalConnector terminalConnector) {
        this.terminalConnector = terminalConnector;
    }
}
