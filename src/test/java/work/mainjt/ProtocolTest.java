package work.mainjt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.util.IntValue;
import app.util.ShortValue;
import app.util.StringValue;
import app.util.Value;
import app.util.ValueWriter;
import work.game.GameState;
import work.game.ItemRecord;
import work.mainjt.JtAct.MyMidlet;

/** Issue 7: records out, batches in, dispatch to the handlers, and a broken record. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    private GameSession session;

    @Before
    public void create() {
        // the activity gives the raw resources (connect_b.o) and panels; no surface, so no loop
        Robolectric.buildActivity(MyMidlet.class).setup();
        session = GameSession.getInstance();
    }

    @After
    public void close() {
        session.disconnect();
    }

    /**
     * The stand-in on a free port. The client posts to the address in connect_b.o (127.0.0.1);
     * the proxy setting takes it here until close puts the setting back (the network check's
     * probes keep going to the stand-in's port, the pom's setting). log gives the records it got.
     */
    static final class StandIn implements AutoCloseable {
        private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
        private final String[] saved = new String[3];
        private final Process server;
        final BufferedReader log;

        StandIn() throws IOException {
            int port;
            try (ServerSocket s = new ServerSocket(0)) {
                port = s.getLocalPort();
            }
            String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            server = new ProcessBuilder(java, "stubs/GameServer.java", "" + port).redirectErrorStream(true).start();
            log = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
            for (int i = 0; i < 3; i++)
                saved[i] = System.getProperty(PROXY[i]);
            try {
                assertNotNull("stand-in started", log.readLine());
            } catch (IOException | AssertionError e) {
                server.destroy();
                throw e;
            }
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            System.setProperty("http.nonProxyHosts", "");
        }

        @Override
        public void close() {
            for (int i = 0; i < 3; i++)
                if (saved[i] == null) System.clearProperty(PROXY[i]); else System.setProperty(PROXY[i], saved[i]);
            server.destroy();
        }
    }

    static byte[] record(int code, Value... values) {
        ValueWriter w = new ValueWriter();
        w.beginPacket(code);
        for (Value v : values)
            w.writeValue(v);
        return w.getData();
    }

    /** A reply in the format GameSession.readFrom reads: u8 count, then u16 length (with itself) + record. */
    static DataInputStream batch(byte[]... records) throws IOException {
        ByteArrayOutputStream batch = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(batch);
        out.writeByte(records.length);
        for (byte[] r : records) {
            out.writeShort(r.length + 2);
            out.write(r);
        }
        return new DataInputStream(new ByteArrayInputStream(batch.toByteArray()));
    }

    @Test
    public void aBrokenRecordInABatchDropsOnlyItself() throws Exception {
        session.readFrom(batch(
                new byte[] {0x0B},                                           // cut short
                record(3012, new StringValue("x"), new IntValue(9)),         // a string where the id goes
                record(3012, new IntValue(501), new IntValue(9), new StringValue("\u836f"), new ShortValue((short) 4), new ShortValue((short) 0x80), new StringValue(""))));
        // the game loop takes the queue once a frame; the records that cannot be read are passed
        // over, so one frame reaches the good record
        session.processPending();
        ItemRecord entry = GameState.findEntryByKey(501, GameState.bagItems);
        assertEquals("\u836f", entry.name);
        assertEquals(4, entry.scaleX);
    }

    /**
     * A record read from a socket may arrive in pieces: a byte array (tag 7) split between two
     * pieces is read whole, and the int after it (tag 4) is read as the next entry.
     */
    @Test
    public void aByteArrayThatArrivesInTwoPiecesIsReadWhole() {
        Packet body = new Packet();
        body.readFrom(new DataInputStream(new SequenceInputStream(
                new ByteArrayInputStream(new byte[] {7, 0, 2, 4}),
                new ByteArrayInputStream(new byte[] {2, 4, 0, 0, 0, 100}))));
        assertArrayEquals(new byte[] {4, 2}, body.getBytes(0));
        assertEquals(100, body.getInt(1));
    }

    @Test
    public void usingAnItemFromTheBagSends1126AndTheBagShowsTheCountOfTheReply() throws Exception {
        try (StandIn standIn = new StandIn()) {
            GameSession.connectionType = 0;
            session.reconnect();
            new Protocol(session);
            // the bag as the client knows it: 2 of type 1 (the stand-in holds 5 of it)
            session.readFrom(batch(record(3012, new IntValue(1), new IntValue(102206), new StringValue("\u91d1\u521b\u836f"), new ShortValue((short) 2),
                    new ShortValue((short) 0x80), new StringValue(""))));
            session.processPending();
            work.widget.GameScene bag = work.widget.ScreenStack.createPanel(145);
            ActionHandler.getInstance().loadItemList(bag, 145005, 145003, 0, -1);
            // "use" confirmed in the bag's dialog (command id+2) sends the count the client holds; one is spent
            bag.onElementEvent(bag.id + 2, bag);
            GameRun.until("the reply", 10000, () -> {
                session.processPending();
                return GameState.findEntryByKey(1, GameState.bagItems).scaleX != 2;
            });
            assertEquals("<- [1126, 3, 1, 2, -2]", standIn.log.readLine());
            assertEquals(4, GameState.findEntryByKey(1, GameState.bagItems).scaleX);
            work.widget.GridWidget grid = (work.widget.GridWidget) bag.findElement(145005);
            assertEquals("4", grid.getItem(2).getText());
        }
    }
}
