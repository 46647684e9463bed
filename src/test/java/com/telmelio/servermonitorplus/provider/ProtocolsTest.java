package com.telmelio.servermonitorplus.provider;

import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;
import com.telmelio.servermonitorplus.util.PublicFunction;

import org.apache.sshd.server.SshServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static com.telmelio.servermonitorplus.LocalPeers.app;
import static com.telmelio.servermonitorplus.LocalPeers.await;
import static com.telmelio.servermonitorplus.LocalPeers.closedPort;
import static com.telmelio.servermonitorplus.LocalPeers.db;
import static com.telmelio.servermonitorplus.LocalPeers.dns;
import static com.telmelio.servermonitorplus.LocalPeers.ftp;
import static com.telmelio.servermonitorplus.LocalPeers.http;
import static com.telmelio.servermonitorplus.LocalPeers.pointSite;
import static com.telmelio.servermonitorplus.LocalPeers.ssh;
import static com.telmelio.servermonitorplus.LocalPeers.url;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The checks other code makes: ProtocolFactory's protocol for a site, accessServer against a peer
 * on 127.0.0.1, the log row and site row it leaves, and getStatus / checkStatusByLogInfo on them.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolsTest {

    /**
     * Ids of the site rows the tests rewrite with pointSite before each check.
     */
    private static final int WEBSITE = 2;
    private static final int SERVER = 4;

    /**
     * Each listener call appends here; check compares the size before and after to demand exactly
     * one call per check.
     */
    private final List<String> finished = new ArrayList<>();

    /**
     * mLog and mSite are set by check and read by the assertions that follow it, including
     * assertLogRow.
     */
    private LogInfo mLog;
    private SiteInfo mSite;

    /** Checks a site as a manual check does; returns the status word of the stored site row. */
    private String check(int id) {
        SiteInfo site = read(id);
        // The protocol object is chosen by the port type that pointSite stored, not by the site
        // id.
        UpdateStatusAbstractProtocol protocol = ProtocolFactory.getProtocolEntity(site.getPort_type());
        int calls = finished.size();
        // The timing flag is false here, whereas pingAside passes true and no listener.
        mLog = protocol.accessServer(site, app(), false, finished::add);
        assertEquals("listener told once", calls + 1, finished.size());
        // The site is reread because the check writes its result to the database; mSite is the
        // stored row, not the object passed in.
        mSite = read(id);
        // getStatus gets a null results list; its status word must match what checkStatusByLogInfo
        // derives from the log.
        String word = protocol.getStatus(mSite, null, app()).isNormal();
        assertEquals(word, protocol.checkStatusByLogInfo(mLog, mSite, app()));
        assertEquals(mLog.getStatus_code(), mSite.getStatus_code());
        return word;
    }

    /**
     * Each call opens a new cursor and closes it after copying the first row into a SiteInfo.
     */
    private static SiteInfo read(int id) {
        Cursor cursor = db().getSiteById(id);
        cursor.moveToFirst();
        SiteInfo site = new SiteInfo(cursor);
        cursor.close();
        return site;
    }

    /** The one log row of the last check: it belongs to the site and holds this text. */
    private void assertLogRow(int id, String text) {
        // The log row is matched by the millisecond create time of the last check, and the count
        // of 1 demands that exactly one row has that time.
        Cursor cursor = db().getSQLiteDatabase().rawQuery("SELECT site_id, log_record FROM log WHERE create_time=?",
                new String[]{String.valueOf(mLog.getCreate_time())});
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals(id, cursor.getInt(0));
        // The full log text is the failure message, so a mismatch shows what was stored.
        assertTrue(cursor.getString(1), cursor.getString(1).contains(text));
        cursor.close();
    }

    /**
     * Only the SERVER row's protocol_identity is rewritten; the FTP, SSH and DNS tests put
     * credentials or lookup settings there as JSON.
     */
    private static void identity(String json) {
        db().updateSite(SERVER, new String[]{"protocol_identity"}, new String[]{json});
    }

    @Test
    public void websiteCheckAcceptsListedCodesAndStoresTheConnectionError() throws Exception {
        // Two local HTTP peers, one answering 200 and one 503, are stopped in the finally block
        // even when an assertion fails.
        HttpServer ok = http(200);
        HttpServer down = http(503);
        try {
            pointSite(WEBSITE, url(ok), 1, "HTTP");
            assertEquals("normal", check(WEBSITE));
            assertEquals("200", mSite.getStatus_code());
            pointSite(WEBSITE, url(down), 1, "HTTPS");
            // The 503 peer gives the word "false" while the site is marked HTTPS.
            assertEquals("false", check(WEBSITE));
            assertTrue(new WebsiteProtocol().getStatus(mSite, null, app()).getStatusString().startsWith("Error 503"));
            // A closed port stores status code "0" and a log whose text contains "refused".
            pointSite(WEBSITE, "127.0.0.1:" + closedPort(), 1, "HTTP");
            check(WEBSITE);
            assertEquals("0", mSite.getStatus_code());
            assertLogRow(WEBSITE, "refused");
        } finally {
            ok.stop(0);
            down.stop(0);
        }
    }

    @Test
    public void pingCheckGivesTheExitCodeAndStoresPingsError() throws Exception {
        pointSite(SERVER, "127.0.0.1", 1, "ICMP");
        assertEquals("normal", check(SERVER));
        assertEquals("0", mSite.getStatus_code());
        // An empty address makes the ping fail, and the log text then contains "ERROR>".
        pointSite(SERVER, "", 1, "ICMP");
        assertEquals("false", check(SERVER));
        assertLogRow(SERVER, "ERROR>");
    }

    /** A timed ping check of the site on a thread of its own, as checks of all sites run. */
    private static Thread pingAside(int id) {
        // Runs a ping with timing true and a null listener on a new, already started thread.
        Thread check = new Thread(() -> new ICMPProtocol().accessServer(read(id), app(), true, null));
        check.start();
        return check;
    }

    private static boolean in(Thread thread, String method) {
        // Looks at one snapshot of the thread's stack, so callers poll it through await until the
        // frame appears.
        return Arrays.stream(thread.getStackTrace()).anyMatch(frame -> frame.getMethodName().equals(method));
    }

    @Test
    public void pingsSideBySideKeepTheirOwnExitCodes() throws Exception {
        pointSite(WEBSITE, "", 1, "ICMP");
        pointSite(SERVER, "127.0.0.1", 1, "ICMP");
        Thread refused;
        Thread answered;
        // While setLog's lock is held, the refused ping waits for its error text to be stored
        // and the answered ping gets its exit code in the meantime.
        synchronized (PublicFunction.class) {
            // The refused ping starts first and is waited on until it sits in join.
            refused = pingAside(WEBSITE);
            await(() -> in(refused, "join"));
            // The answered ping is started only then and must reach setLog, where it blocks on the
            // held lock.
            answered = pingAside(SERVER);
            await(() -> in(answered, "setLog"));
        }
        // Both threads are joined only after the lock is released, so both writes have finished
        // before the rows are read.
        refused.join();
        answered.join();
        assertEquals("2", read(WEBSITE).getStatus_code());
        assertEquals("0", read(SERVER).getStatus_code());
    }

    @Test
    public void socketCheckTellsAnOpenFromAClosedPort() throws Exception {
        // Port 0 picks a free port; with a backlog of 5 the kernel completes connects even though
        // accept is never called.
        try (ServerSocket open = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            pointSite(SERVER, "127.0.0.1", open.getLocalPort(), "SOCKET");
            assertEquals("normal", check(SERVER));
            // An open port gives status code "1000", and a closed one gives "1001" with "refused"
            // in the log.
            assertEquals("1000", mSite.getStatus_code());
        }
        pointSite(SERVER, "127.0.0.1", closedPort(), "SOCKET");
        assertEquals("false", check(SERVER));
        assertEquals("1001", mSite.getStatus_code());
        assertLogRow(SERVER, "refused");
    }

    @Test
    public void socketCheckOf3500MsIsNormalWithTheTimeoutUntouched() {
        pointSite(SERVER, "127.0.0.1", 1, "SOCKET");
        // The site row and the log both carry status 1000 and a request time of 3500 ms, and no
        // timeout preference is written in this test.
        db().updateSite(SERVER, new String[]{"status_code", "request_time"}, new String[]{"1000", "3500"});
        SiteInfo site = read(SERVER);
        LogInfo log = new LogInfo(0, SERVER, "1000", 3500, 0, System.currentTimeMillis(), "", 0, "", 1);
        assertEquals("normal", new SOCKETProtocol().getStatus(site, null, app()).isNormal());
        assertEquals("normal", new SOCKETProtocol().checkStatusByLogInfo(log, site, app()));
    }

    @Test
    public void ftpCheckLogsInWithTheSitesUser() throws Exception {
        // Fake FTP server with a single user; the credentials reach the check through the site's
        // protocol identity.
        FakeFtpServer ftp = ftp("monitor", "secret");
        try {
            pointSite(SERVER, "127.0.0.1", ftp.getServerControlPort(), "FTP");
            identity("{\"server_username\":\"monitor\",\"server_password\":\"secret\"}");
            assertEquals("normal", check(SERVER));
            assertLogRow(SERVER, "success");
            identity("{\"server_username\":\"monitor\",\"server_password\":\"wrong\"}");
            assertEquals("false", check(SERVER));
            // The wrong password gives "false", and the log holds the server's 530 reply.
            assertLogRow(SERVER, "530");
            // the server drops the first check's session, which that check ended, on the next connection
            assertEquals(1, ftp.numberOfSessions());
        } finally {
            ftp.stop();
        }
        // After the server stops, its port is reused as the closed-port case.
        pointSite(SERVER, "127.0.0.1", closedPort(), "FTP");
        assertEquals("false", check(SERVER));
        assertLogRow(SERVER, "refused");
    }

    /** A peer on 127.0.0.1 that sends the given lines once a client connects, and answers HELO with 250. */
    private static ServerSocket smtp(String greeting) throws Exception {
        // Port 0 on the loopback address picks a free port; the thread below serves a single
        // client and then closes it.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket client = server.accept()) {
                client.getOutputStream().write(greeting.getBytes("UTF-8"));
                // The 250 reply is sent only once the client has sent a line; a null readLine
                // means the client closed first.
                if (new BufferedReader(new InputStreamReader(client.getInputStream())).readLine() != null) {
                    client.getOutputStream().write("250 hello\r\n".getBytes("UTF-8"));
                }
            } catch (Exception e) {
                // the client left
            }
        }).start();
        return server;
    }

    /** What a check on a thread of its own gives; one that hangs fails the bounded wait. */
    private static String aside(Callable<String> check) throws Exception {
        // The AtomicReference hands the result from the worker thread to the thread waiting in
        // await.
        AtomicReference<String> result = new AtomicReference<>();
        new Thread(() -> {
            try {
                result.set(check.call());
            } catch (Exception e) {
                // A thrown exception is stored as text, so a failing check ends the wait rather
                // than leaving the reference null.
                result.set(e.toString());
            }
        }).start();
        // A check that returns null also leaves the reference empty and fails the bounded wait.
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void smtpCheckReadsAGreetingOfSeveralLinesAndChecksGiveUpOnSilence() throws Exception {
        // The anonymous subclass returns null from three overridden methods; the calls below use
        // the accessServer overload that takes the site and two ints, which is not among them.
        SMTPProtocol smtp = new SMTPProtocol() {
            public LogInfo accessServer(SiteInfo site, android.content.Context context, boolean timing,
                                        com.telmelio.servermonitorplus.callback.IUpdateFinishListener listener) {
                return null;
            }

            public StatusResult getStatus(SiteInfo site, List<StatusResult> results, android.content.Context context) {
                return null;
            }

            public String checkStatusByLogInfo(LogInfo log, SiteInfo site, android.content.Context context) {
                return null;
            }
        };
        // The greeting has a "220-" continuation line before the final "220" line; the asserted
        // "250" is the reply to the client's line.
        try (ServerSocket server = smtp("220-mail.test ready\r\n220 ready\r\n")) {
            pointSite(SERVER, "127.0.0.1", server.getLocalPort(), "SMTP");
            assertEquals("250", smtp.accessServer(read(SERVER), 3000, 0).getStatus_code());
        }
        // a server that takes the connection and never answers
        app().getSharedPreferences("com.telmelio.servermonitorplus.xml", 0).edit().putInt("connection_timeout_data", 500).commit();
        // This socket never accepts, so a connection completes but no greeting ever arrives.
        try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            pointSite(SERVER, "127.0.0.1", server.getLocalPort(), "SMTP");
            // The SMTP check with 500 as its first int argument gives status code "1001".
            assertEquals("1001", aside(() -> smtp.accessServer(read(SERVER), 500, 0).getStatus_code()));
            // The FTP and SSH checks must return "false" within await's bound; the type is the
            // assertion message, so a failure names the protocol.
            for (String type : new String[]{"FTP", "SSH"}) {
                pointSite(SERVER, "127.0.0.1", server.getLocalPort(), type);
                assertEquals(type, "false", aside(() -> check(SERVER)));
            }
        }
    }

    @Test
    public void sshCheckLogsInWithTheSitesUser() throws Exception {
        // Local SSH server with a single user, configured like the FTP test through the protocol
        // identity.
        SshServer ssh = ssh("monitor", "secret");
        try {
            pointSite(SERVER, "127.0.0.1", ssh.getPort(), "SSH");
            identity("{\"server_username\":\"monitor\",\"server_password\":\"secret\"}");
            assertEquals("normal", check(SERVER));
            assertEquals("1000", mSite.getStatus_code());
            identity("{\"server_username\":\"monitor\",\"server_password\":\"wrong\"}");
            assertEquals("false", check(SERVER));
            // A wrong password gives "false", and the log holds "Auth fail".
            assertLogRow(SERVER, "Auth fail");
        } finally {
            ssh.stop(true);
        }
    }

    @Test
    public void dnsCheckKeepsTheAnswersNotExpected() throws Exception {
        pointSite(SERVER, "127.0.0.1", 53, "DNS");
        DatagramSocket dns = dns("10.0.0.7");
        try {
            identity("{\"record_type\":\"A\",\"lookup_domain\":\"matched.test\",\"expected_results\":\"10.0.0.7\"}");
            assertEquals("normal", check(SERVER));
            // After a match, protocol_content holds the answer and expected_results in the
            // identity is emptied.
            assertEquals("10.0.0.7", mSite.getProtocol_content());
            assertTrue(mSite.getProtocol_identity(), mSite.getProtocol_identity().contains("\"expected_results\":\"\""));
            identity("{\"record_type\":\"A\",\"lookup_domain\":\"other.test\",\"expected_results\":\"10.9.9.9\"}");
            assertEquals("normal", check(SERVER));
            assertTrue(mSite.getProtocol_identity(), mSite.getProtocol_identity().contains("\"expected_results\":\"10.0.0.7\""));
            dns.close();
            // The replacement peer is created with null, and the check then gives "false" with
            // status code "1001".
            dns = dns(null);
            identity("{\"record_type\":\"A\",\"lookup_domain\":\"nobody.test\",\"expected_results\":\"10.0.0.7\"}");
            assertEquals("false", check(SERVER));
            assertEquals("1001", mSite.getStatus_code());
        } finally {
            // Closes whichever DNS peer is current, the first one or its replacement.
            dns.close();
        }
    }
}
