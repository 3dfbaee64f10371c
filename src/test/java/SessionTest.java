/*
 * Drives the login scene through the harness with key presses, frames and settles against the
 * server from startServer, then checks the form state, the widget texts and what a new Game reads
 * back from the saved records. Other tests write raw packets over a loopback socket or with push
 * and then run one frame or a dispatch, to check packet framing, how the server list is merged and
 * stored, and how a GameScreen round waits for its replies.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Registering, the server list, the saved login; the session's framing and request rounds. */
public class SessionTest extends GameHarness {

    /**
     * Widgets 4 and 5 hold the user name and password, as the assertions below read them.
     */
    String text(int type) {
        return game.menu.find((byte) type).text;
    }

    /**
     * Texts go in order to widgets 4, 5 and 14, so at most three may be given; a fourth would
     * index past types.
     */
    void fill(String... texts) {
        int[] types = {4, 5, 14};
        for (int i = 0; i < texts.length; ++i) {
            game.menu.find((byte) types[i]).text = texts[i];
        }
    }

    /** A new game over the same saved records, on the login form. */
    void restart() {
        // Only what was saved to records carries over, because the old Game is replaced.
        game = new Game(midlet);
        login = (LoginScreen) game.loginScene;
        game.changeScene(login, (byte) 0, (byte) 0);
        game.frame();
        press(FIRE);
    }

    @Test
    public void quickRegisterFromTitle() throws Exception {
        startServer();
        press(DOWN);
        press(DOWN);
        press(FIRE);
        // A successful quick registration gives result code 0 and a generated name beginning "nv".
        settle(7);
        assertEquals(0, field("resultCode"));
        assertTrue(login.userName.startsWith("nv"));
        String user = login.userName, password = login.password;
        // Confirming the result opens the login form (state 1) with the new credentials already
        // filled in.
        press(FIRE);
        assertEquals(1, login.state);
        assertEquals(user, text(4));
        assertEquals(password, text(5));
    }

    @Test
    public void registerThenSameNameRefused() throws Exception {
        startServer();
        press(DOWN);
        press(FIRE);
        // Name, password and confirmation go into the register form.
        fill("reg1", "pw1", "pw1");
        press(UP);
        press(FIRE);
        settle(7);
        assertEquals(0, field("resultCode"));
        press(FIRE);
        assertEquals(1, login.state);
        assertEquals("reg1", text(4));
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(2, login.state);
        fill("reg1", "pw2", "pw2");
        press(UP);
        press(FIRE);
        settle(7);
        // The same name is refused with code 4, and confirming keeps the register form (state 2)
        // open.
        assertEquals(4, field("resultCode"));
        press(FIRE);
        assertEquals(2, login.state);
        // The saved login still holds the first account, so the refused registration stored
        // nothing.
        restart();
        assertEquals("reg1", text(4));
        assertEquals("pw1", text(5));
    }

    @Test
    public void chosenServerIsSavedWithTheLogin() throws Exception {
        startServer();
        press(FIRE);
        assertEquals("", text(4));
        assertEquals("", text(5));
        press(DOWN);
        press(FIRE);
        settle(3);
        // Each server label is its name followed by a status text in brackets.
        assertArrayEquals(new String[]{"May chu 1(Bam OK)"}, ((ListBox) game.menu.find((byte) 90)).labels);
        // Leaving the list without choosing means logging in fails with the "no server chosen"
        // alert.
        press(SOFT_RIGHT);
        assertEquals(1, login.state);
        fill("abc", "abc");
        press(FIRE);
        assertEquals("Chua chon Server", alert());
        press(FIRE);
        press(DOWN);
        press(FIRE);
        settle(3);
        press(FIRE);
        assertEquals(1, login.selectedServerId);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        settle(7);
        String user = login.userName;
        // The account name was saved together with server 1, so after the restart FIRE logs in
        // directly and reaches state 6 with no alert.
        restart();
        assertEquals(user, text(4));
        press(FIRE);
        settle(6);
        assertEquals(6, login.state);
        assertNull(alert());
    }

    @Test
    public void framesPacketsAndSkipsWhatAHandlerLeaves() throws Exception {
        // Uses port 0 for a free ephemeral port and a backlog of one, bound to loopback only.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        DataUtil.connection.open("127.0.0.1", String.valueOf(peer.getLocalPort()));
        DataUtil.connection.send(42, new byte[]{1, 2, 3});
        Socket socket = peer.accept();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        assertEquals(42, in.readInt());
        assertEquals(3, in.readInt());
        // The three body bytes read back as one 24-bit value.
        assertEquals(0x010203, in.readUnsignedByte() << 16 | in.readUnsignedShort());
        // Cleared so the assertion below proves the key came from the second packet.
        Session.publicKey = 0;
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        // These are two packets: command 32513 with a 12-byte body (short 2 + int 4 + UTF "rest"
        // 6), then command 5 with a 6-byte body (short 2 + int 1234 as 4).
        out.write(body(32513, 12, (short) 1, 2, "rest", 5, 6, (short) 0, 1234));
        out.flush();
        // Waits at most 100 × 20 ms = 2 s for both packets to reach the inbox.
        for (int i = 0; i < 100 && DataUtil.connection.inbox.size() < 2; ++i) {
            Thread.sleep(20);
        }
        // The key is only read correctly if the bytes the first handler left unread are skipped
        // before the second packet.
        game.frame();
        assertEquals(1234, Session.publicKey);
        socket.close();
        peer.close();
    }

    /**
     * A server entry in wire order: id, name, host, port, backup host, backup port, region, load,
     * flag text, status.
     */
    static Object[] server(int id, String name) {
        return new Object[]{id, name, "h" + id, (short) 1, "b" + id, (short) (7000 + id), "r" + id, (short) 2, "f",
                5};
    }

    static Object[] list(Object[]... parts) {
        java.util.List<Object> all = new java.util.ArrayList<Object>();
        for (Object[] part : parts) {
            all.addAll(java.util.Arrays.asList(part));
        }
        return all.toArray();
    }

    @Test
    public void serverListIsSavedAndMerged() throws Exception {
        // A count of 2, then records of int value, short flag, int count and count shorts:
        // (1,0,[]) and (2,1,[3]).
        Object[] groups = {2, 1, (short) 0, 0, 2, (short) 1, 1, (short) 3};
        push(32771, list(new Object[]{0, 2}, server(1, "A\u00e1"), server(2, "B"), groups));
        game.frame();
        DataInputStream in = DataUtil.openStream(DataUtil.record(true, null, "loginServerList"));
        assertEquals(2, in.readInt());
        ServerInfo s = new ServerInfo();
        s.readFrom(in);
        // The saved record carries the backup host and port in place of host and port (b1 7001).
        assertEquals("1 A\u00e1 b1 7001 b1 7001 r1 2 f 5", s.id + " " + s.name + " " + s.host + " " + s.port + " "
                + s.backupHost + " " + s.backupPort + " " + s.region + " " + s.load + " " + s.flagText + " " + s.status);
        s.readFrom(in);
        assertEquals(2, in.readInt());
        ShortListRecord group = new ShortListRecord();
        group.readFrom(in);
        group.readFrom(in);
        assertEquals(2, group.value);
        // The record holds exactly the servers and then the groups, with nothing after them.
        assertEquals(0, in.available());
        push(32771, list(new Object[]{0, 1}, server(2, "B2"), new Object[]{2, 2, (short) 2, 0, 1, (short) 3, 1,
                (short) 0}));
        game.frame();
        login.showScreen((byte) 3);
        // The assertions expect server 2 to be replaced and server 1 to be kept. Each label suffix
        // follows the flag of the group whose value equals the server id: 2 gives Pause, 3 gives
        // Out, 0 gives Tong.
        assertArrayEquals(new String[]{"B2(Pause)", "A\u00e1(Out)"}, ((ListBox) game.menu.find((byte) 90)).labels);
        push(32771, list(new Object[]{0, 2}, server(1, "A2"), server(1, "A3"), new Object[]{3, 3, (short) 1, 0, 1,
                (short) 2, 0, 2, (short) 0, 0}));
        game.frame();
        login.showScreen((byte) 3);
        // Of two entries with id 1, the first (A2) is the one shown.
        assertArrayEquals(new String[]{"A2(Pause)", "B2(Tong)"}, ((ListBox) game.menu.find((byte) 90)).labels);
        assertNull(login.findGroupById(3));
    }

    @Test
    public void roundRunsItsActionPhaseByPhase() throws Exception {
        final StringBuffer log = new StringBuffer();
        GameScreen screen = new GameScreen(null) {
            public void readPacket(int command, DataInputStream in) {
                log.append("r" + command + " ");
                if (command == 3) {
                    state = 1;
                }
            }

            public void handleAction(byte done, byte next, int phase) {
                log.append("a" + done + next + phase + " ");
                if (phase == 0) {
                    sendRequest(new int[0], new int[]{2});
                }
            }
        };
        // State 4 and target screen 5 reappear as the first two digits of each logged action.
        screen.state = 4;
        screen.openScreen((byte) 5, new int[0], new int[]{1, 9});
        push(9);
        push(7);
        // Command 7 is not among the awaited replies, so readPacket never sees it. Once 9 and 1
        // have both arrived, action phase 0 runs.
        push(1);
        push(2);
        GameScreen.dispatch();
        assertEquals("r9 r1 a450 r2 a451 ", log.toString());
        // Reply 3 changes state inside readPacket, and after that neither reply 1 nor the action
        // is logged.
        screen.openScreen((byte) 5, new int[0], new int[]{3, 1});
        push(3);
        push(1);
        GameScreen.dispatch();
        assertEquals("r9 r1 a450 r2 a451 r3 ", log.toString());
        assertNull(Session.pendingData);
    }
}
