/*
 * Tests the SendReceive worker on loopback only, with a plain DatagramSocket from node() playing
 * the other node. JUnit makes a new instance for each test, so every test gets a fresh worker and
 * an unstarted thread. start() configures the worker, runs it and waits until its first reset is
 * done. waitFor polls the worker's getters until the expected text appears. stop() runs after
 * every test, ends the worker and checks that its thread is gone so the next test can bind the
 * same ports.
 */
package talmelix;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Rules of the worker, on loopback only: bound to 0.0.0.0, broadcasts to 127.255.255.255.
 */
class SendReceiveTest {

    /**
     * LOCAL is the worker's own port and TARGET is where broadcasts go; both differ from the ports
     * TalmeLixTest binds.
     */
    static final int LOCAL = 42210, TARGET = 41210;

    SendReceive sr = new SendReceive();
    Thread th = new Thread(sr);

    // Waits up to 10 s for the condition
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s. The condition is checked once more after the loop so
        // that a timeout fails with the given description.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), what);
    }

    // The other node: a plain socket of its own sending to the program
    static void send(DatagramSocket node, String msg, String addr, int port) {
        try {
            // msg.length() counts chars while getBytes() gives bytes; the two match for the ASCII
            // messages used here.
            node.send(new DatagramPacket(msg.getBytes(), msg.length(), InetAddress.getByName(addr), port));
        } catch (IOException ex) {
            // Wrapping the exception lets send be called inside BooleanSupplier lambdas, which
            // cannot throw checked exceptions.
            throw new UncheckedIOException(ex);
        }
    }

    static DatagramSocket node() throws Exception {
        // Port 0 takes any free port; tests read it back with getLocalPort to match the sender
        // port in the listings. The 5 s timeout keeps a receive from hanging forever.
        DatagramSocket node = new DatagramSocket(new InetSocketAddress("0.0.0.0", 0));
        node.setBroadcast(true);
        node.setSoTimeout(5000);
        return node;
    }

    void start(int localPort) throws InterruptedException {
        sr.setLocalAddress("0.0.0.0");
        sr.setBroadcastAddress("127.255.255.255");
        sr.setLocalPort(localPort);
        sr.setTargetPort(TARGET);
        sr.setInterval(0);
        // A Thread can be started only once, which the per-test instance allows.
        th.start();
        // The first reset is over, so switches set now are not lost in it
        waitFor("worker started", () -> sr.getStatus() != null && !sr.getStatus().equals("Reseting ..."));
    }

    @AfterEach
    void stop() throws InterruptedException {
        // Runs even when the test failed, so the worker never holds LOCAL into the next test.
        sr.doExit();
        th.join(5000);
        assertFalse(th.isAlive(), "worker ended");
    }

    @Test
    void silentEntryMovesToHistoric() throws Exception {
        start(LOCAL);
        // Own broadcasts would keep 127.0.0.1 fresh
        sr.setDoSend(false);
        // The reset makes the send switch take effect; the status then reads "Sending disabled".
        sr.doReset();
        waitFor("reset without sending", () -> "Sending disabled".equals(sr.getStatus()));
        try (DatagramSocket node = node()) {
            send(node, "NODE B", "127.255.255.255", TARGET);
            waitFor("current", () -> sr.getCurrent().startsWith("NODE B <- 127.0.0.1 " + node.getLocalPort()));
            // Nothing resends NODE B, so the entry must leave the current list and show up in
            // historic.
            waitFor("historic", () -> sr.getHistoric().startsWith("NODE B <- 127.0.0.1")
                    && sr.getCurrent().isEmpty());
        }
    }

    @Test
    void replyKeptApartFromBroadcast() throws Exception {
        start(LOCAL);
        try (DatagramSocket node = node()) {
            String reply = "NODE REPLY <- 127.0.0.1 " + node.getLocalPort() + "\n";
            // Both datagrams are sent again on every poll, so one lost before the worker listens
            // does not fail the test.
            waitFor("both entries", () -> {
                send(node, "NODE BCAST", "127.255.255.255", TARGET);
                send(node, "NODE REPLY", "127.0.0.1", LOCAL);
                String current = sr.getCurrent();
                // After the unicast reply line is removed, exactly one line must remain: either
                // the worker's own "BCAST n" or the node's broadcast.
                return current.contains(reply)
                        && current.replace(reply, "").matches("(BCAST \\d+|NODE BCAST) <- 127\\.0\\.0\\.1 \\d+\n");
            });
        }
    }

    @Test
    void takenLocalPortGivesSendingDisabled() throws Exception {
        // Holding LOCAL + 1 keeps the worker from binding it; the socket is closed only after the
        // status has been checked.
        try (DatagramSocket taken = new DatagramSocket(new InetSocketAddress("0.0.0.0", LOCAL + 1))) {
            start(LOCAL + 1);
            waitFor("sending disabled", () -> "Sending disabled".equals(sr.getStatus()));
        }
    }
}
