package com.telmelio.servermonitorplus;

import android.content.ContentValues;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.provider.DataBaseAdapter;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RuntimeEnvironment;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Shared test helpers: the app's database, local peers on 127.0.0.1 and a bounded wait. */
public final class LocalPeers {

    private LocalPeers() {
    }

    public static ServerMonitorPlus app() {
        return (ServerMonitorPlus) RuntimeEnvironment.getApplication();
    }

    public static DataBaseAdapter db() {
        return app().mDateBaseAdapter;
    }

    /** An HTTP server on 127.0.0.1 (free port) that answers every request with the given code after 5 ms. */
    public static HttpServer http(final int code) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // a real peer never answers in 0 ms, and the app leaves 0 ms checks out
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** An FTP server on 127.0.0.1 (free port) with one account whose home is "/". */
    public static FakeFtpServer ftp(String user, String password) {
        FakeFtpServer server = new FakeFtpServer() {
            {
                serverSocketFactory = port -> new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            }
        };
        server.setServerControlPort(0);
        server.addUserAccount(new UserAccount(user, password, "/"));
        UnixFakeFileSystem files = new UnixFakeFileSystem();
        files.add(new DirectoryEntry("/"));
        server.setFileSystem(files);
        server.start();
        for (int i = 0; i < 500 && !server.isStarted(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                break;
            }
        }
        return server;
    }

    /** An SSH server on 127.0.0.1 (free port) taking one user and password. */
    public static SshServer ssh(final String user, final String password) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
        server.start();
        return server;
    }

    /**
     * A DNS responder on 127.0.0.1:53 (dnsjava's SimpleResolver asks port 53) that answers every
     * question with one A record (TTL 0, so nothing is cached), or with no such name when the
     * address is null, after 5 ms. Waits while another run holds the port.
     */
    public static DatagramSocket dns(final String address) throws Exception {
        DatagramSocket bound = null;
        for (int i = 0; bound == null; i++) {
            try {
                bound = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
            } catch (IOException e) {
                if (i > 200) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        final DatagramSocket socket = bound;
        Thread responder = new Thread(() -> {
            byte[] buffer = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                    socket.receive(in);
                    Message query = new Message(Arrays.copyOf(in.getData(), in.getLength()));
                    Record question = query.getQuestion();
                    Message reply = new Message(query.getHeader().getID());
                    reply.getHeader().setFlag(Flags.QR);
                    reply.addRecord(question, Section.QUESTION);
                    if (address == null) {
                        reply.getHeader().setRcode(Rcode.NXDOMAIN);
                    } else {
                        reply.addRecord(new ARecord(question.getName(), DClass.IN, 0,
                                InetAddress.getByName(address)), Section.ANSWER);
                    }
                    byte[] out = reply.toWire();
                    Thread.sleep(5); // a 0 ms check is logged as unknown
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (IOException | InterruptedException e) {
                    // closed
                }
            }
        });
        responder.setDaemon(true);
        responder.start();
        return socket;
    }

    /** Waits up to 20 s for the condition, letting the main looper run meanwhile. */
    public static void await(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A port on 127.0.0.1 that nothing listens on. */
    public static int closedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /** Points a site row at another address, port and protocol. */
    public static void pointSite(int siteId, String address, int port, String portType) {
        ContentValues values = new ContentValues();
        values.put("site_address", address);
        values.put("server_port", port);
        values.put("port_type", portType);
        db().getSQLiteDatabase().update("site", values, "_id=?", new String[]{String.valueOf(siteId)});
    }
}
