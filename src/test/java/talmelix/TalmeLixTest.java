/*
 * Runs one TalmeLix under JavaFX, and @Order makes each test build on the state left by the last
 * one: start, sending, receiving, replying, switches changed, then exit. onFx runs code on the FX
 * thread and waits for it, while apply drives the Swing settings form on the event thread. The
 * node, send and waitFor helpers come from SendReceiveTest.
 */
package talmelix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talmelix.SendReceiveTest.node;
import static talmelix.SendReceiveTest.send;
import static talmelix.SendReceiveTest.waitFor;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import javafx.application.Platform;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The program's jobs, in the order a user meets them, on one running TalmeLix. Its settings form
 * points it at loopback before it starts.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TalmeLixTest {

    /**
     * These ports differ from SendReceiveTest's, so the two classes do not collide.
     */
    static final int LOCAL = 42110, TARGET = 41110;

    static TalmeLix app;
    static Stage stage;

    @BeforeAll
    static void start() throws Exception {
        // This starts the FX toolkit, which must be running before any Stage is made; it can be
        // started only once per JVM.
        Platform.startup(() -> { });
        app = new TalmeLix();
        app.settingsForm.broadcastAddress.setSelectedItem("127.255.255.255");
        app.settingsForm.localAddress.setSelectedItem("0.0.0.0");
        app.settingsForm.localPort.setText("" + LOCAL);
        app.settingsForm.targetPort.setText("" + TARGET);
        app.settingsForm.interval.setText("0");
        // Selecting an item in the editable list also sets its editor text, and the getter reads
        // that text.
        assertEquals("127.255.255.255", app.settingsForm.getBroadcastAddress());
        // A Stage must be created on the FX thread.
        onFx(() -> {
            stage = new Stage();
            app.start(stage);
        });
    }

    static void onFx(Runnable r) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            // If r throws, done is never completed, and get fails after 10 s with a
            // TimeoutException.
            r.run();
            done.complete(null);
        });
        done.get(10, TimeUnit.SECONDS);
    }

    // Ticks the check boxes as given and presses Apply in the settings window
    static void apply(boolean send, boolean receive, boolean reply) throws Exception {
        onFx(() -> app.settings.fire());
        // The window stays open only when validation fails, so a hidden window afterwards means
        // the values were accepted.
        assertTrue(app.settingsForm.isVisible(), "settings window shown");
        // The refreshed lists keep what was typed
        assertEquals("127.255.255.255", app.settingsForm.getBroadcastAddress());
        assertEquals("0.0.0.0", app.settingsForm.getLocalAddress());
        SwingUtilities.invokeAndWait(() -> {
            app.settingsForm.send.setSelected(send);
            app.settingsForm.receive.setSelected(receive);
            app.settingsForm.reply.setSelected(reply);
            app.settingsForm.apply.doClick();
        });
        // A hidden window here shows that Apply passed the number checks.
        assertFalse(app.settingsForm.isVisible(), "settings window hidden");
    }

    @Test @Order(1)
    void startOpensWindowAndWorker() throws Exception {
        assertTrue(stage.isShowing());
        assertEquals(TalmeLix.appName, stage.getTitle());
        // Five icons are expected, and none may have failed to load.
        assertEquals(5, stage.getIcons().size());
        assertTrue(stage.getIcons().stream().noneMatch(i -> i.isError()));
        assertTrue(app.historic.isDisabled());
        assertTrue(app.th.isAlive());
        waitFor("timer shows the status", () -> app.status.getText() != null && !app.status.getText().isEmpty());
    }

    @Test @Order(2)
    void sendShowsNumberAndOwnBroadcast() throws Exception {
        // Records, for each change of the status line, whether the FX thread made it
        List<Boolean> onFxThread = new CopyOnWriteArrayList<>();
        // The listener is added on the FX thread; it then records, for every later change, which
        // thread made it.
        onFx(() -> app.status.textProperty().addListener((o, was, now) -> onFxThread.add(Platform.isFxApplicationThread())));
        waitFor("status", () -> app.status.getText().matches("Sent broadcast number \\d+"));
        // (?s) lets .* span the following lines; the worker's own broadcast must come first, from
        // port LOCAL.
        waitFor("own broadcast", () -> app.current.getText().matches("(?s)BCAST \\d+ <- 127\\.0\\.0\\.1 " + LOCAL + "\n.*"));
        waitFor("status changed", () -> !onFxThread.isEmpty());
        assertFalse(onFxThread.contains(false), "status changed off the FX thread");
    }

    @Test @Order(3)
    void receiveListsOtherNode() throws Exception {
        try (DatagramSocket node = node()) {
            waitFor("other node listed", () -> {
                // The broadcast is sent again on every poll until it is listed.
                send(node, "NODE B", "127.255.255.255", TARGET);
                return app.current.getText().contains("NODE B <- 127.0.0.1");
            });
        }
    }

    @Test @Order(4)
    void replyAnswersBroadcasts() throws Exception {
        apply(true, true, true);
        // With reply on, the worker's answer to its own broadcast shows up in the list.
        waitFor("own reply listed", () -> app.current.getText().contains("REPLY to BCAST "));
        try (DatagramSocket node = node()) {
            send(node, "NODE B", "127.255.255.255", TARGET);
            DatagramPacket p = new DatagramPacket(new byte[300], 300);
            // This blocks for up to the 5 s timeout set in node(); the answer must come back to
            // the node's own port.
            node.receive(p);
            assertEquals("REPLY to NODE B from 127.0.0.1", new String(p.getData(), 0, p.getLength()));
        }
    }

    @Test @Order(5)
    void changeSettingsSwitchesSendAndReceive() throws Exception {
        apply(false, true, false);
        // Each apply hides the form, and the status line is expected to follow the new switches.
        waitFor("sending disabled", () -> "Sending disabled".equals(app.status.getText()));
        apply(true, false, false);
        waitFor("receiving disabled", () -> "Receiving disabled".equals(app.status.getText()));
    }

    @Test @Order(6)
    void exitEndsWorkerAndFreesPorts() throws Exception {
        onFx(() -> app.exit.fire());
        // The worker must be gone as soon as the exit handler returns.
        assertFalse(app.th.isAlive());
        assertFalse(app.settingsForm.isDisplayable());
        // Binding both ports succeeds only if the worker has released them; the sockets are closed
        // at once.
        new DatagramSocket(new InetSocketAddress("0.0.0.0", LOCAL)).close();
        new DatagramSocket(new InetSocketAddress("0.0.0.0", TARGET)).close();
    }
}
