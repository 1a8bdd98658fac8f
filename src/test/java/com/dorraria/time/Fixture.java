package com.dorraria.time;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import com.dorraria.time.gui.CommandLine;

/**
 * Server directories on a loopback interface and a free port, the CLI run in-process, the server
 * run as a child process, and raw protocol requests.
 */
public final class Fixture {

    /** A new server directory; each extra "key=value" line is added to server.properties. */
    public static File serverDir(String... extra) throws Exception {
        File dir = Files.createTempDirectory("dorraria").toFile();
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        try (FileWriter w = new FileWriter(new File(dir, "server.properties"))) {
            w.write("filename=calendar\ninterface=127.0.0.1\nport=" + port + "\nminthreads=2\nmaxthreads=5\n");
            for (String line : extra)
                w.write(line + "\n");
        }
        return dir;
    }

    public static Properties settings(File dir) throws Exception {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(new File(dir, "server.properties"))) {
            p.load(in);
        }
        return p;
    }

    /** Runs the command-line client and returns what it printed on stdout and stderr. */
    public static synchronized String cli(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream capture = new PrintStream(buf, true);
        System.setOut(capture);
        System.setErr(capture);
        try {
            new CommandLine().run(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        return buf.toString();
    }

    /** Starts the server on dir and waits until it accepts connections. */
    public static Process startServer(File dir, String... flags) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
                "com.dorraria.time.server.Main", "-s");
        for (String f : flags)
            pb.command().add(f);
        pb.command().add(dir.getPath());
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "server.out")));
        Process p = pb.start();
        int port = Integer.parseInt(settings(dir).getProperty("port"));
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (Exception notYet) {
                assertTrue("server died: " + new String(Files.readAllBytes(new File(dir, "server.out").toPath())),
                        p.isAlive());
                Thread.sleep(100);
            }
        }
        throw new AssertionError("server did not start");
    }

    /** Asks the server to stop and waits until its process has ended. */
    public static void stopServer(File dir, Process p) throws Exception {
        request(dir, "<action type=\"stop\"></action>");
        assertTrue("server did not stop", p.waitFor(20, TimeUnit.SECONDS));
    }

    /** Sends one request and returns the answer without its end byte. */
    public static String request(File dir, String body) throws Exception {
        int port = Integer.parseInt(settings(dir).getProperty("port"));
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(20000);
            OutputStream os = s.getOutputStream();
            os.write(("<?xml version='1.0' encoding='ISO-8859-15'?>\n<calendar>" + body + "</calendar>\032")
                    .getBytes("ISO-8859-15"));
            InputStream is = s.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            for (int b = is.read(); b != 26 && b >= 0; b = is.read())
                answer.write(b);
            return answer.toString("ISO-8859-15");
        }
    }

    /** An action element with the credentials a client sends (the password's MD5 hash). */
    public static String action(String type, String user, String password, String inner) throws Exception {
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes()))
            hash.append(String.format("%02x", b));
        return "<action type=\"" + type + "\"><user>" + user + "</user><pass>" + hash
                + "</pass><version>1.1</version>" + inner + "</action>";
    }

    public static String entry(int localId, long globalId, String day, int type, String title) {
        return "<entry><localid>" + localId + "</localid><globalid>" + globalId + "</globalid><start>" + day
                + " 10:00</start><end>" + day + " 11:00</end><type>" + type + "</type><title>" + title
                + "</title></entry>";
    }
}
