package com.dorraria.time.server;

import com.dorraria.time.common.Accounts;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.channels.spi.SelectorProvider;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Main class for the server. Listens for connections on port and assigns them
 * to ConnectionWorkers.
 */
class CalendarServer implements com.dorraria.time.common.Reporter {

    // Modifiable attributes
    private boolean consoleOutput = true;
    private boolean debugLogging = false;
    protected String calendarPath = null;
    /**
     * This is the base name without extension. Until the constructor replaces it, report writes
     * its log to calendar.log in the working directory.
     */
    protected String calendarName = "calendar";

    // Persistent variables
    private String interfaceAddress = "";
    private int port = 7070;
    private int minThreads = 5;
    private int maxThreads = 25;
    /**
     * Both values are in days and static, so the values read in the constructor apply to
     * isAfterIndexStart and isBeforeIndexEnd.
     */
    private static long indexStart = 7;
    private static long indexEnd = 370;
    protected int removeTime = 180;
    /**
     * The scheduler compares this with Calendar.DAY_OF_WEEK, where 1 is Sunday and 7 is Saturday.
     */
    protected int maintenanceDay = 1;
    /**
     * Only the hour and minute are read later, and the constructor replaces the whole value from
     * the maintenancetime property.
     */
    protected Calendar maintenanceTime =
            new java.util.GregorianCalendar(2000, 1, 1, 3, 0);


    // Variables
    protected boolean maintenanceRunning = false;
    protected boolean stopped = false;
    /**
     * Only createHandler increments this. runSelectLoop stops creating workers once it reaches
     * maxThreads.
     */
    protected int handlerCount = 0;

    // Communications.
    private java.nio.channels.Selector selector;
    /**
     * These are workers waiting for a connection. Access is synchronized on the vector itself, and
     * index 0 is handed out next.
     */
    protected java.util.Vector idleHandlers;

    // Persistent storages.
    private IdSequence idGenerator;
    protected Accounts accounts;
    protected EventStore index;
    protected MessageQueue messageQueue;
    private java.io.RandomAccessFile dataFile;
    private java.nio.channels.FileChannel dataChannel;
    private ByteBuffer trailerBuffer;

    // Convenience variables.
    protected Charset charset;
    private javax.xml.parsers.DocumentBuilder documentBuilder;
    /**
     * Set at the start of the constructor's setup; reportError and report append it to every line
     * they write.
     */
    private static String lineSeparator;

    // Schedulables and their threads.
    private MaintenanceScheduler maintenanceScheduler;
    protected Thread schedulerThread;

    /**
     * Reads the arguments and server.properties, takes the run lock, loads the calendar and starts
     * the maintenance thread. Any setup failure ends the process with status -1.
     */
    protected CalendarServer(String[] args) {
        boolean testMode = false;
        // Process command line parameters
        for (int i = 0; i < args.length; i++) {
            // Any argument other than the three flags is taken as the path. If several are given,
            // the last one wins.
            if (args[i].equals("-s")) consoleOutput = false;
            else if (args[i].equals("-d")) debugLogging = true;
            else if (args[i].equals("-c")) testMode = true;
            else calendarPath = args[i];
        }

        // A path is required, because every calendar file name is built from it.
        if (calendarPath == null) {
            System.out.println("Usage: server.sh [-option] path");
            System.exit(-1);
        }

        printMessage("Acme Time Server 1.1");
        printMessage("Copyright (c) 2002 Acme Software");

        try {
            // Initialize the server.
            lineSeparator = System.getProperty("line.separator");

            // Create the serving related collections.
            idleHandlers = new Vector(minThreads);

            // Initialize converters and trailer buffer for data file.
            javax.xml.parsers.DocumentBuilderFactory builderFactory =
                    javax.xml.parsers.DocumentBuilderFactory.newInstance();
            // No DTD validation takes place; parsed documents are only checked for being well
            // formed.
            builderFactory.setValidating(false);
            // Keep external entities and DTDs out of parsed documents.
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            documentBuilder = builderFactory.newDocumentBuilder();
            // This matches the encoding named in the data file's XML declaration. toIsoBytes
            // encodes with the same charset by name.
            charset = Charset.forName("ISO-8859-15");
            // The buffer holds 13 bytes: a newline, the 11-byte closing tag and a newline. After
            // put, its position equals its limit, so every writer writes its own rewound
            // duplicate.
            trailerBuffer = ByteBuffer.allocate(13);
            trailerBuffer.put(toIsoBytes("\n</calendar>\n"));

            // Load server.properties file
            Properties prop = new Properties();
            // A missing or unreadable file throws here and ends the server through the catch
            // below.
            try (FileInputStream in = new FileInputStream(
                    com.dorraria.time.common.ServerUtils.joinPath(calendarPath,
                            "server.properties"))) {
                prop.load(in);
            }
            if (prop.isEmpty())
                reportError(this, null, true,
                        "File server.properties is invalid or cannot be . Please use the administration tool to set the properties.");

            // Set the settings
            interfaceAddress = prop.getProperty("interface", "");
            // Absent keys fall back to the same defaults as the field initialisers.
            port = com.dorraria.time.common.ServerUtils.parseIntStrict(prop.getProperty("port"), 7070, true);
            minThreads = com.dorraria.time.common.ServerUtils.parseIntStrict(prop.getProperty("minthreads"), 5, true);
            maxThreads = com.dorraria.time.common.ServerUtils.parseIntStrict(prop.getProperty("maxthreads"), 25, true);
            indexStart = com.dorraria.time.common.ServerUtils.parseIntStrict(prop.getProperty("indexstart"), 7, true);
            indexEnd = com.dorraria.time.common.ServerUtils.parseIntStrict(
                    prop.getProperty("indexend"), 370, true);
            removeTime = com.dorraria.time.common.ServerUtils.parseIntStrict(
                    prop.getProperty("removetime"), 180, true);
            maintenanceDay = com.dorraria.time.common.ServerUtils.parseIntStrict(
                    prop.getProperty("maintenanceday"), 1, true);
            String value = prop.getProperty("filename");
            // The data file name is required, because calendarName and every derived file name
            // depend on it.
            if (value == null)
                reportError(this, null, true,
                        "File server.properties is invalid. Please use the administration tool to set the properties.");
            // Ensure a trailing separator on the path
            if (calendarPath.length() > 0)
                calendarPath = com.dorraria.time.common.ServerUtils.withTrailingSeparator(calendarPath);
            // For example, path "/data" and filename "cal" give "/data/cal". The .xml, .msg, .log,
            // .runlock and .bak files are named from it.
            calendarName = calendarPath + value;

            // Set the maintenance time
            String maintd = prop.getProperty("maintenancetime", "3:00");
            try {
                // setTime replaces the whole calendar, but the scheduler reads only HOUR_OF_DAY
                // and MINUTE. The default "3:00" gives a run at 03:00.
                maintenanceTime.setTime(com.dorraria.time.common.ServerUtils.parseTime(maintd));
            } catch (java.text.ParseException pe) {
                reportError(this, null, true, "Invalid time in maintenancetime property in server.properties file.");
            }

            // Check and acquire the runlock file.
            if (com.dorraria.time.common.ServerUtils.checkLockFile(calendarName + ".runlock", 0) >= 0)
                reportError(this, null, true, "Calendar files are locked by another Acme Time Server process. " +
                        "If you are absolutely sure, that no other Server processes are running, please remove " +
                        "\"" + this.calendarName + ".runlock\" file.");
            // The existing lock is checked first, so a held lock gets the specific message above.
            // A negative result here is fatal with the utility's last error.
            if (com.dorraria.time.common.ServerUtils.acquireLock(calendarName + ".runlock") < 0)
                reportError(this, null, true, com.dorraria.time.common.ServerUtils.takeLastError());

            // Add shutdown hook to delete the run lock file
            Runtime.getRuntime().addShutdownHook(
                    new Thread(new ShutdownTask(this)));

            // Create/check the calendar files for write/modification.
            if (!com.dorraria.time.common.ServerUtils.testLock(calendarName))
                reportError(this, null, true, com.dorraria.time.common.ServerUtils.takeLastError());
            printMessage("Using calendar file: " + calendarName);

        } catch (Throwable t) {
            // Every setup failure is fatal, so loadCalendar never runs on partly read settings.
            handleError(this, t, true);
        }

        // Load/create the calendar.
        loadCalendar();

        // If requested, check calendar integrity
        if (testMode) {
            // The false argument skips the 30-second wait. The data file is still rewritten
            // through a .bak copy before serving starts.
            runMaintenance(false);
            System.gc();
        }

        // Initialize the maintenance scheduler and start the scheduler thread.
        maintenanceScheduler = new MaintenanceScheduler(this);
        // The scheduler starts only after the data file is open, because runMaintenance closes and
        // reopens it.
        schedulerThread = new Thread(maintenanceScheduler);
        schedulerThread.start();
    }


    /**
     * Non-blocking multiplexer for listening and accepting connections and
     * managing worker threads.
     */
    protected void serve() {
        // When the select loop returns, this method returns too, and main then exits the process.
        report("Server starting at " + new java.util.Date().toString());
        try {
            // Get the message selector and open a server socket channel for each interface
            selector = SelectorProvider.provider().openSelector();
            java.nio.channels.ServerSocketChannel ssc;
            java.net.SocketAddress sa;
            // When this is null, every address of every network interface is bound. Otherwise only
            // addresses equal to one of the resolved entries are bound.
            java.util.AbstractList interfaces = com.dorraria.time.common.ServerUtils.resolveInterfaces(interfaceAddress, this);
            java.util.Enumeration netInterfaces = java.net.NetworkInterface.getNetworkInterfaces();
            java.net.InetAddress ia;
            boolean match;
            // This counts the channels bound. If none are bound, the server stops below.
            int channelCount = 0;
            while (netInterfaces.hasMoreElements()) {
                java.util.Enumeration addresses = ((java.net.NetworkInterface) netInterfaces.nextElement()).getInetAddresses();
                while (addresses.hasMoreElements()) {
                    ia = (java.net.InetAddress) addresses.nextElement();
                    match = false;
                    if (interfaces != null)
                        for (Object address : interfaces) {
                            if (ia.equals(address)) {
                                match = true;
                            }
                        }
                    if (interfaces != null && !match) {
                        continue;
                    }
                    // Each matching address gets its own channel on the same port. For example,
                    // two matching addresses give two channels on port 7070.
                    sa = new java.net.InetSocketAddress(ia, port);
                    printMessage("Listening to " + ((java.net.InetSocketAddress) sa).getHostName() + ":" +
                            ((java.net.InetSocketAddress) sa).getPort());
                    ssc = java.nio.channels.ServerSocketChannel.open();
                    // Non-blocking mode is required before a channel can be registered with a
                    // selector.
                    ssc.configureBlocking(false);
                    // A bind failure on any address is fatal through the catch below, even when
                    // other addresses are already bound.
                    ssc.socket().bind(sa);
                    ssc.register(selector, java.nio.channels.SelectionKey.OP_ACCEPT);
                    channelCount++;
                }
            }
            if (channelCount == 0) {
                reportError(this, null, true, "Unable to listen any network interfaces. Check the interfaces settings.");
            }
            // Preallocate the minimum number of worker threads.
            for (int i = 0; i < minThreads; i++)
                idleHandlers.add(createHandler());
        } catch (Throwable t) {
            handleError(this, t, true);
        }

        // Start the selector loop
        runSelectLoop();
    }


    /**
     * Accepts connections and reads requests on this thread. Each complete request is then handed
     * to a worker thread.
     */
    private void runSelectLoop() {
        // Loop: Wait for client connection or worker return.
        printMessage("Ready to serve");
        try {
            // select() returns 0 after wakeSelector() when no key is ready, and stopped is set
            // when one is. Either ends this loop, and with it the server.
            while (selector.select() > 0 && !stopped) {
                try {
                    Iterator selKeys = selector.selectedKeys().iterator();
                    while (selKeys.hasNext()) {
                        java.nio.channels.SelectionKey key =
                                (java.nio.channels.SelectionKey) selKeys.next();
                        // The key has to leave the selected set, or the next select would report
                        // it again.
                        selKeys.remove();
                        if (key.isAcceptable()) {
                            java.nio.channels.SocketChannel channel =
                                    ((java.nio.channels.ServerSocketChannel) key.channel()).accept();
                            // Accepted channels must be non-blocking to be registered for reads.
                            channel.configureBlocking(false);
                            channel.register(selector, java.nio.channels.SelectionKey.OP_READ);
                        } else if (key.isReadable()) {
                            java.nio.channels.SocketChannel channel =
                                    (java.nio.channels.SocketChannel) key.channel();
                            // Each connection gets a reader attached to its key, so partial data
                            // survives between select calls.
                            SocketMessageReader reader = (SocketMessageReader)
                                    key.attachment();
                            if (reader == null) {
                                reader = new SocketMessageReader();
                                key.attach(reader);
                            }
                            // Only when readChannel returns true is the connection handed to a
                            // worker. Otherwise the reader stays attached and waits for more data.
                            if (reader.readChannel(channel)) {
                                // Loop trying to assign a worker.
                                ConnectionWorker assignee = null;
                                // While all maxThreads workers are busy, this thread polls every
                                // 100 ms and accepts or reads nothing else.
                                while (assignee == null) {
                                    // Try idle workers.
                                    synchronized (idleHandlers) {
                                        // Workers are taken from the front, and returnHandler also
                                        // inserts at the front, so the most recently freed worker
                                        // is reused first.
                                        if (idleHandlers.size() > 0) {
                                            assignee = (ConnectionWorker)
                                                    idleHandlers.get(0);
                                            idleHandlers.remove(assignee);
                                        }
                                    }
                                    // If nothing, create new, if maxcount not exceeded
                                    if (assignee == null) {
                                        if (handlerCount < maxThreads)
                                            assignee = createHandler();
                                        else try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException ie) {
                                            // An interrupt while waiting ends serving entirely.
                                            return;
                                        }
                                    }
                                }
                                // Assign the connection to the worker.
                                assignee.assign(channel, reader);
                                // The reader is detached so the next request on this key starts
                                // with a fresh reader.
                                key.attach(null);
                            }
                        }
                    }
                } catch (Throwable t) {
                    // A failure while handling one batch of keys is logged, and the loop
                    // continues.
                    handleError(this, t);
                }
            }
        } catch (Throwable t) {
            // An IOException from select ends serving without a log entry. Any other throwable is
            // fatal.
            if (!(t instanceof IOException))
                handleError(this, t, true);
        }
    }


    /**
     * Wakes the selector.
     */
    protected void wakeSelector() {
        // The scheduler and the stop action call this to stop the server, so select returns and
        // the serving loop ends, even when other keys are ready at the same time.
        stopped = true;
        selector.wakeup();
    }

    /**
     * Only workers in the idle list are stopped. Workers busy with a connection are not in it.
     */
    protected void stopHandlers() {
        // Exit idling workers.
        synchronized (idleHandlers) {
            Iterator it = idleHandlers.iterator();
            while (it.hasNext())
                ((ConnectionWorker) it.next()).stop();
        }
    }

    /**
     * The message queue is saved before the data file closes. Close failures are ignored, so both
     * closes are always attempted.
     */
    protected void shutdown() {
        // Save the message queue
        if (messageQueue != null)
            saveObject(messageQueue, calendarName + ".msg");
        try {
            dataChannel.close();
        } catch (Throwable t) {
        }
        try {
            dataFile.close();
        } catch (Throwable t) {
        }
    }

    /**
     * Writes messages to console (if enabled)
     */
    protected void printMessage(String txt) {
        if (consoleOutput) System.out.println(txt);
    }


    /**
     * Writes messages to console (if debug is enabled)
     */
    protected void printDebug(String txt) {
        if (debugLogging) {
            System.out.println(txt);
        }
    }

    /**
     * Returns a handler to the front of the idle queue, unless the server is stopped.
     */
    protected boolean returnHandler(ConnectionWorker h) {
        // Returns false once the server is stopped, and the worker is then not queued.
        if (!stopped) synchronized (idleHandlers) {
            idleHandlers.add(0, h);
        }
        return !stopped;
    }

    /**
     * handlerCount counts every worker ever created, so thread names stay unique.
     */
    private ConnectionWorker createHandler() {
        ConnectionWorker h = new ConnectionWorker(this);
        int number;
        // Exiting workers decrement the count under the same lock.
        synchronized (idleHandlers) {
            number = ++handlerCount;
        }
        new Thread(h, "handler #" + number).start();
        return h;
    }

    // Error handling methods

    /**
     * Handles a non-fatal throwable.
     */
    protected void handleError(Object origin, Throwable t) {
        reportError(origin, t, false, null);
    }

    /**
     * Handles a throwable. If fatal, exits.
     */
    protected void handleError(Object origin, Throwable t, boolean fatal) {
        reportError(origin, t, fatal, null);
    }

    /**
     * Reports an error to the console and error file.
     */
    protected void reportError(Object origin, Throwable t, boolean fatal, String message) {
        StringBuffer sb = new StringBuffer(1024);
        String errorText = null;
        // With debug logging on, a throwaway exception records the caller's stack even when no
        // throwable was passed in.
        if (t == null && debugLogging) {
            try {
                throw new RuntimeException();
            } catch (Exception e) {
                t = e;
            }
        }
        if (t != null) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            PrintWriter printWriter = new PrintWriter(byteStream);
            t.printStackTrace(printWriter);
            printWriter.close();
            errorText = byteStream.toString();
        }
        if (fatal) sb.append("Fatal error");
        else sb.append("Error");
        sb.append(" occurred at " + new java.util.Date().toString() + lineSeparator);
        if (fatal) sb.append("Server is shutting down." + lineSeparator);
        if (message != null)
            sb.append(message + lineSeparator);
        if (errorText != null)
            sb.append(errorText);
        report(sb.toString());
        // A fatal error exits only after the report has reached stderr and the log file.
        if (fatal) System.exit(-1);
    }

    /**
     * Writes (appends) msg to error file.
     */
    public synchronized void report(String msg) {
        // The method is synchronized, so concurrent messages are written whole. The log is
        // reopened in append mode on every call, and a write failure still leaves the message on
        // stderr.
        System.err.println(msg);
        String errorFileName = calendarName + ".log";
        try {
            try (FileWriter fw = new FileWriter(errorFileName, true)) {
                fw.write(msg + lineSeparator);
            }
        } catch (IOException ie) {
            System.err.println("ErrorHandler cannot write to file \"" +
                    errorFileName + "\". " + ie.getMessage());
        }
    }

    // Utility methods

    /**
     * Parses an xml inputsource.
     */
    protected synchronized Document parseXml(InputSource is)
            throws org.xml.sax.SAXException, IOException {
        // All callers share one DocumentBuilder, which is not safe for concurrent parsing, so
        // calls are synchronized.
        return documentBuilder.parse(is);
    }

    /**
     * Creates and opens the calendar file.
     */
    private void loadCalendar() {
        try {
            // This is true only for a newly created data file. It is cleared below when the
            // accounts already carry a hash.
            boolean reloadIndexes = false;
            File calFile = new File(calendarName + ".xml");

            // If the data file doesn't exist, create indexes and data file.
            if (!calFile.exists()) {
                // Create the main data file and open it for update.
                FileWriter fw = new FileWriter(calendarName + ".xml");
                // The file ends with the 12 bytes "</calendar>\n", which writeEntry overwrites
                // when appending.
                fw.write("<?xml version = '1.0' encoding='ISO-8859-15' ?>\n");
                fw.write("<calendar>\n");
                fw.write("</calendar>\n");
                fw.close();
                calFile = new File(calendarName + ".xml");
                // And initialize the indexes.
                idGenerator = new IdSequence();
                index = new EventStore(this);
                messageQueue = new MessageQueue();
                reloadIndexes = true;
            } else {
                // Load the message queue
                messageQueue = (MessageQueue) loadObject(calendarName + ".msg");
            }

            // Get/load the accounts
            accounts = Accounts.load(calendarName);
            // Accounts that already carry a hash turn off reloadIndexes before the license is
            // loaded.
            if (accounts.hasHash()) reloadIndexes = false;

            // Check the license and accounts.
            com.dorraria.time.common.License l = com.dorraria.time.common.License.load(this, calendarPath, reloadIndexes, true);
            // An invalid license exits with status -1 without a log entry.
            if (!l.isValid()) System.exit(-1);
            // An evaluation license binds its hash to the accounts on first use. Afterwards,
            // calendar data with a different hash is refused.
            if (l.isEvaluation()) {
                if (!accounts.hasHash())
                    accounts.setHash(l.getHash());
                if (!accounts.checkHash(l.getHash()))
                    reportError(this, null, true, "Evaluation license is not valid for this calendar data.");
            }
            // Startup also fails when there are more accounts than the license allows, or when
            // there are none at all.
            if (accounts.size() > l.getUserLimit())
                reportError(this, null, true, "Number of accounts exceeds the maximum user count in license.");
            if (accounts.size() == 0)
                reportError(this, null, true, "No accounts created. Please use Administrator interface to create some.");


            // For an existing data file, idGenerator and index are always null here, so the
            // indexes are rebuilt on every start.
            if (idGenerator == null || index == null || messageQueue == null) {
                printMessage("Recreating server indexes...");
                rebuildIndexes(calFile, false);
                // This must be done last, if no indexes are found
                if (messageQueue == null) {
                    // loadObject returns null for a missing or unreadable .msg file, so queued
                    // messages then start empty.
                    messageQueue = new MessageQueue();
                    saveObject(messageQueue, calendarName + ".msg");
                }
            }

            // Open the main data file
            openDataFile(calFile);
        } catch (Throwable t) {
            // Any failure while loading the calendar is fatal.
            handleError(this, t, true);
        }
        System.gc();
    }

    /**
     * Mode "rwd" writes every content update to the device synchronously.
     */
    private void openDataFile(File f) throws FileNotFoundException, IOException {
        // Open the main data file
        dataFile = new RandomAccessFile(f, "rwd");
        dataChannel = dataFile.getChannel();
        // This is an exclusive, non-blocking lock on a range of the file. It is not stored, and
        // closing the channel releases it.
        java.nio.channels.FileLock tmpLock = dataChannel.tryLock(0, 135291469823L, false);
        if (tmpLock == null)
            handleError(this, new RuntimeException("Cannot lock the data file. Please make " +
                    "sure that no application is using the data file."), true);

    }

    /**
     * Recreates the indexes and, when doBackup is set, rewrites the data file
     * through a backup file.
     */
    protected synchronized void rebuildIndexes(File f, boolean doBackup)
            throws Throwable {

        BufferedWriter fw = null;

        // First handle the backup if necessary.
        if (doBackup) {
            // The data file is renamed rather than copied, so the new .xml is written from
            // scratch.
            File backupFile = new File(calendarName + ".bak");
            if (!f.renameTo(backupFile)) {
                report("Cannot create backupfile \"" + backupFile.getName() +
                        "\". Maintenance is canceled.");
                // Returning here leaves the current id sequence and index untouched, because they
                // are reset only after the rename.
                return;
            }
            f = new File(calendarName + ".bak");
            File newDataFile = new File(calendarName + ".xml");
            // With doBackup, entries are read from the .bak file, and the .xml file is started
            // over with the same header that loadCalendar writes.
            fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newDataFile, false), charset));
            fw.write("<?xml version = '1.0' encoding='ISO-8859-15' ?>\n");
            fw.write("<calendar>\n");
        }
        // Offset in the new file, just past the two header lines.
        long newOffset = "<?xml version = '1.0' encoding='ISO-8859-15' ?>\n<calendar>\n".length();
        long removeBefore = System.currentTimeMillis() - (long) removeTime * 24 * 60 * 60 * 1000;

        long offset = 0;
        String line;

        // Reset the id sequence and the index
        idGenerator = new IdSequence();
        // From here on, nextId draws from the new sequence.
        index = new EventStore(this);

        ConnectionWorker worker = new ConnectionWorker(this);
        BufferedReader fr = new BufferedReader(new InputStreamReader(new FileInputStream(f), charset));
        line = fr.readLine();

        StringBuffer entry = new StringBuffer(8192);
        // Offset of the entry being read, or -1 outside an entry. The spaces that writeEntry
        // leaves where it blanked or shortened an entry belong to no entry.
        long entryOffset = -1;

        // Read through the file.
        while (true) {
            if (line == null) break;
            String part = line;
            if (entryOffset < 0 && line.indexOf("<entry") >= 0) {
                entryOffset = offset + line.indexOf("<entry");
                part = line.substring(line.indexOf("<entry"));
                entry.setLength(0);
            }
            if (entryOffset >= 0) {
                int end = part.indexOf("</entry>");
                if (end < 0) {
                    entry.append(part).append('\n');
                } else {
                    entry.append(part.substring(0, end + "</entry>".length()));
                    String text = entry.toString();
                    Node node = parseXml(new InputSource(new StringReader(text))).getDocumentElement();
                    Integer owner = null;
                    long changed = 0;
                    NodeList children = node.getChildNodes();
                    for (int i = 0; i < children.getLength(); i++) {
                        if (children.item(i).getNodeName().equals("user"))
                            owner = ConnectionWorker.getInteger(children.item(i));
                        if (children.item(i).getNodeName().equals("changed"))
                            changed = Math.max(changed, ConnectionWorker.getLong(children.item(i)));
                    }
                    CalendarEntry ce = new CalendarEntry(worker, accounts, owner, node);
                    if (ce.globalId.longValue() >= idGenerator.nextId)
                        idGenerator.nextId = ce.globalId.longValue() + 1;
                    // Maintenance drops deleted entries older than removeTime days.
                    if (!(doBackup && ce.type == -1 && changed < removeBefore)) {
                        long at = entryOffset;
                        if (doBackup) {
                            fw.write(text);
                            fw.write("\n");
                            at = newOffset;
                            newOffset += text.length() + 1;
                        }
                        Long timestamp = new Long(changed);
                        IndexEntry ie = index.addEvent(owner, timestamp, ce, at, text.length());
                        ce.notifyAccounts(this, timestamp, ie);
                    }
                    entryOffset = -1;
                }
            }
            // One byte is counted per character plus one for the newline. This matches single-byte
            // ISO-8859-15 text with "\n" line ends.
            offset += line.length() + 1;
            line = fr.readLine();
        }

        fr.close();
        if (doBackup) {
            fw.write("</calendar>\n");
            fw.close();
            // The backup is deleted only after the closing tag is written and the new file closed.
            f.delete();
        }
    }


    /**
     * Runs the full maintenance
     */
    protected synchronized void runMaintenance(boolean delay) {
        // The method is synchronized on the server, like rebuildIndexes and nextId, so id requests
        // wait until maintenance ends.
        printMessage("Starting maintenance on " +
                new java.util.Date().toString());
        try {
            maintenanceRunning = true;
            // The 30-second wait applies only to scheduled runs, not to test mode.
            if (delay) Thread.sleep(30000);

            // Close the file before we start.
            dataFile.close();
            // The data file was closed just above, which closes its channel and releases the file
            // lock, so it can be renamed to .bak.
            rebuildIndexes(new File(calendarName + ".xml"), true);
            // The data file is reopened and locked again before maintenanceRunning is cleared.
            openDataFile(new File(calendarName + ".xml"));
            maintenanceRunning = false;
        } catch (java.lang.InterruptedException ie) {
        } catch (Throwable t) {
            handleError(this, t, true);
        }
        printMessage("Ending maintenance on " +
                new java.util.Date().toString());
    }


    /**
     * Write an entry to the main data file.
     */
    protected IndexEntry writeEntry(Integer userId, Long timestamp,
                                    CalendarEntry ce, boolean notify, byte[] data, boolean newEntry)
            throws CharacterCodingException {
        IndexEntry ie = null;
        try {
            ByteBuffer[] buffer = new ByteBuffer[2];
            buffer[0] = ByteBuffer.wrap(data);
            if (newEntry) {
                printDebug("newentry");
                buffer[1] = trailerBuffer.duplicate();
                buffer[1].rewind();
                long pos;
                // Appending takes the bytes that held "</calendar>\n". For example, with a
                // 100-byte file and 40 bytes of data, writing starts at 88, and the file grows to
                // 88 + 40 + 13 = 141 bytes.
                synchronized (dataChannel) {
                    // Overwrite the closing tag line at the end of the file
                    pos = dataChannel.size() - 12L;
                    dataChannel.position(pos);
                    dataChannel.write(buffer);
                }
                // The entry is indexed at its write position with its own length, excluding the
                // trailer.
                ie = index.addEvent(userId, timestamp, ce, pos, data.length);
            } else {
                // If parent entry is not available, load it.
                if (ce.parent == null) {
                    ce.parent = CalendarEntry.load(this, ce.globalId);
                }
                ie = index.getEventById(ce.globalId);
                // If the entry is not indexed, nothing is written and null is returned.
                if (ie != null) {
                    // A shorter entry keeps its slot, and spaces fill the rest, so later offsets
                    // stay valid. For example, an old size of 50 and new data of 30 give 20
                    // spaces.
                    if (data.length <= ie.size) {
                        printDebug("replace entry");
                        // Fills up the rest of the entry with space.
                        int padLength = ie.size - data.length;
                        buffer[1] = ByteBuffer.allocate(padLength);
                        padBuffer(buffer[1], padLength);
                        synchronized (dataChannel) {
                            dataChannel.position(ie.offset);
                            dataChannel.write(buffer);
                        }
                    } else {
                        printDebug("clear+add entry");
                        // Writes spaces in the old location, then
                        // writes new data at the end of the file
                        ByteBuffer tempBuffer = ByteBuffer.allocate(ie.size);
                        // The old slot is overwritten with spaces, which leaves whitespace in the
                        // XML, and the entry is appended like a new one.
                        padBuffer(tempBuffer, ie.size);
                        buffer[1] = trailerBuffer.duplicate();
                        buffer[1].rewind();
                        synchronized (dataChannel) {
                            // A positional write leaves the channel position unchanged, so the
                            // append below sets its own position.
                            dataChannel.write(tempBuffer, ie.offset);
                            ie.offset = dataChannel.size() - 12L;
                            dataChannel.position(ie.offset);
                            dataChannel.write(buffer);
                            // Offset and size are updated together under the lock, so
                            // readEntry returns the new bytes.
                            ie.size = data.length;
                        }
                    }
                    // Update the index
                    index.updateEvent(userId, timestamp, ce, ie);
                    // The timestamp and flag fields are set after updateEvent and notifyAccounts,
                    // so both calls see the previous values.
                    if (notify) ce.notifyAccounts(this, timestamp, ie);
                    ie.modified = timestamp.longValue();
                    ie.start = ce.start.longValue();
                    ie.end = ce.end.longValue();
                    ie.flags = ce.access;
                }
            }
        } catch (java.io.IOException ioe) {
            // Any I/O failure while writing the data file is fatal.
            reportError(this, ioe, true, "Error occurred when writing to xml data file.");
        }
        return ie;
    }


    /**
     * Reads an entry from the main data file
     */
    protected ByteBuffer readEntry(IndexEntry ie) throws IOException {
        // A positional read leaves the shared channel position untouched. The buffer is rewound so
        // the caller reads from the start.
        ByteBuffer buffer;
        synchronized (dataChannel) {
            // Size and offset are read under the lock that writeEntry holds while it moves an
            // entry.
            buffer = ByteBuffer.allocate(ie.size);
            dataChannel.read(buffer, ie.offset);
        }
        buffer.rewind();
        return buffer;
    }

    private static void padBuffer(ByteBuffer b, int size) {
        // Fills the buffer's whole capacity with spaces and rewinds it so it can be written from
        // position 0.
        for (int i = 0; i < b.capacity(); i++)
            b.put((byte) ' ');
        b.rewind();
    }

    /**
     * Saves an object to given file (in safe manner)
     *
     * @param o the object to save (must implement java.io.Serializable)
     * @param fileName the file to write to
     */
    private void saveObject(Serializable o, String fileName) {
        // If there is an old backup file, delete it.
        File oldObjectFile = new File(fileName + ".bak");
        // The order is: delete the old .bak, rename the current file to .bak, write the new file,
        // then delete .bak. An interrupted write leaves the previous copy in .bak, although
        // loadObject reads only fileName.
        if (oldObjectFile.exists()) {
            if (!oldObjectFile.delete())
                reportError(this, null, true,
                        "Cannot delete backup file " + fileName + ".bak");
        }

        // Then rename the old file and create the new file.
        oldObjectFile = new File(fileName);
        if (oldObjectFile.exists()) {
            // Failing to delete or create the backup is fatal, so the write never proceeds without
            // the previous copy set aside.
            if (!oldObjectFile.renameTo(new File(fileName + ".bak")))
                reportError(this, null, true,
                        "Cannot create backup file " + fileName + ".bak");
        }
        try {
            ObjectOutputStream oos = new ObjectOutputStream(
                    new FileOutputStream(fileName));
            oos.writeObject(o);
            oos.close();
        } catch (IOException ie) {
            reportError(this, ie, true,
                    "Error occurred when writing file " + fileName);
        }
        // Finally delete the backup file
        new File(fileName + ".bak").delete();
    }

    /**
     * Loads an object from given file
     *
     * @param fileName the file to read
     */
    private Object loadObject(String fileName) {
        // Any exception, including a missing file or a class mismatch, yields null.
        Object o;
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new FileInputStream(fileName));
            o = ois.readObject();
            ois.close();
        } catch (Exception e) {
            // File not found, etc... Ignore the exception and therefore return null.
            o = null;
        }
        return o;
    }


    protected synchronized Long nextId() {
        // The current value is returned and then the sequence advances, so concurrent callers
        // never receive the same id.
        return new Long(idGenerator.nextId++);
    }

    protected static byte[] toIsoBytes(String s)
            throws java.io.UnsupportedEncodingException {
        // A single-byte charset keeps byte lengths equal to character counts, which the offsets in
        // rebuildIndexes rely on.
        return s.getBytes("ISO-8859-15");
    }

    /**
     * Compares if entry start and end fall into index
     */
    protected static boolean isAfterIndexStart(long m) {
        // The arithmetic is done in long because indexStart is long. The default of 7 days is
        // 604800000 ms, and the check is strict.
        return m > System.currentTimeMillis() -
                indexStart * 24 * 60 * 60 * 1000;
    }

    protected static boolean isBeforeIndexEnd(long m) {
        // The default of 370 days is 31968000000 ms, which is beyond int range, so the long type
        // of indexEnd matters.
        return m < System.currentTimeMillis() +
                indexEnd * 24 * 60 * 60 * 1000;
    }

    protected static long getIndexEnd() {
        // This is a count of days, not milliseconds.
        return indexEnd;
    }


}
