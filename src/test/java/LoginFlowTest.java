/*
 * Checks what logging in produces, against a local server process: tables synced on login, the
 * zone list, refusals and the new-version redirect. It also pushes account packets straight into
 * the session inbox, where a single frame handles them in order, and drives TableManager and
 * GroupRegistry with hand-built streams to show when a full read replaces data and when a delta
 * read patches it.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;

/** Logging in to the game server, its zones, the account packets; the table syncs. */
public class LoginFlowTest extends GameHarness {

    String[] labels() {
        // ListBox 90 holds the zone labels.
        return ((ListBox) game.menu.find((byte) 90)).labels;
    }

    @Test
    public void loginListsZonesAndEntersOne() throws Exception {
        // These are cleared or resized first, so the assertions prove the login filled them.
        DataUtil.mapNames = null;
        DataUtil.classIds = new int[8];
        loginToZones();
        assertEquals("Lang Tan Thu", DataUtil.mapNames[0]);
        assertEquals(17, DataUtil.classIds[7]);
        assertArrayEquals(new String[]{"Khu 1 (Thong suot)", "Khu 2 (Tong)", "Khu 3 (Toan)"}, labels());
        // SOFT_RIGHT leaves the zone list for the login form (state 1), and FIRE logs in again.
        press(SOFT_RIGHT);
        assertEquals(1, login.state);
        press(FIRE);
        settle(6);
        press(DOWN);
        press(DOWN);
        // Firing the third row here raises the fill-every-field alert. Going back up to the first
        // row and firing reaches state 4.
        press(FIRE);
        assertEquals("Cung cap th.tin day du o tat ca cac o", alert());
        press(FIRE);
        press(UP);
        press(UP);
        press(FIRE);
        settle(4);
        assertEquals(4, login.state);
    }

    @Test
    public void refusedLoginsStayOnTheForm() throws Exception {
        // The server process is started with -Dversion=26. The later login gets the new-version
        // alert, and confirming it opens a download page through platformRequest.
        startServer("-Dversion=26");
        press(FIRE);
        press(DOWN);
        press(FIRE);
        settle(3);
        press(FIRE);
        // An unknown account leaves the scene on the form (state 1) with the wrong-credentials
        // alert.
        game.menu.find((byte) 4).text = "nobody";
        game.menu.find((byte) 5).text = "x";
        press(FIRE);
        settle();
        assertEquals(1, login.state);
        assertEquals("Sai tai khoan hoac mat khau", alert());
        press(FIRE);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        settle(7);
        press(FIRE);
        press(FIRE);
        settle();
        assertEquals(1, login.state);
        assertEquals("Phien ban moi,bam ok sau", alert());
        lastUrl = null;
        press(FIRE);
        assertEquals("http://portal.example/download", lastUrl);
    }

    @Test
    public void accountPacketsUpdateWhatTheyName() throws Exception {
        Player player = Player.get();
        player.pendingItem = "item";
        int energy = player.energy;
        // Command 5 carries a short and then the public key 77.
        push(5, (short) 0, 77);
        push(32865, 3, new byte[]{1, 2, 3});
        // Item list: a short count, then for each item its id, name, kind, price and stock.
        push(32876, (short) 2, 10, "Kiem", (byte) 1, 100, 5, 11, "Giap", (byte) 2, 200, 6);
        push(32877, (byte) 2, 11, -1);
        push(32878, 10, (byte) 3);
        push(33804, 1, 12);
        push(33805, 1, 3);
        push(33806, 4);
        push(33807, (short) 10, (short) 4, (short) 1, (short) 9);
        // One frame handles every queued packet, in the order they were pushed.
        game.frame();
        assertEquals(77, Session.publicKey);
        assertEquals(2, DataUtil.itemCount);
        assertArrayEquals(new int[]{10, 11}, DataUtil.itemIds);
        assertEquals("Giap", DataUtil.itemNames[1]);
        assertEquals(2, DataUtil.itemKinds[1]);
        assertEquals(200, DataUtil.itemPrices[1]);
        assertEquals(6, DataUtil.itemStocks[1]);
        assertArrayEquals(new byte[]{3, 1}, DataUtil.itemFlags);
        assertEquals(1, player.state);
        assertEquals(12, player.getLevel());
        assertEquals(energy + 7, player.energy);
        assertEquals(6, player.current);
        assertEquals(1, player.bonus);
        push(33803);
        push(33804, 0);
        push(33805, 0);
        // A count of -1 leaves the item list untouched. The ids stay {10, 11}.
        push(32876, (short) -1);
        game.frame();
        assertEquals(0, player.current);
        assertEquals(0, player.state);
        assertNull(player.pendingItem);
        // The second batch adds one more energy and raises the online-bonus alert. It also sets
        // current and state to 0 and clears pendingItem.
        assertEquals(energy + 8, player.energy);
        assertEquals("Thoi gian truc tuyen tien thuong1cong gia tri nang luong", alert());
        assertArrayEquals(new int[]{10, 11}, DataUtil.itemIds);
    }

    @Test
    public void tableSyncReplacesOrUpdates() throws Exception {
        TableManager tables = TableManager.get();
        tables.writeAll(new DataOutputStream(new ByteArrayOutputStream()));
        // The tables start unloaded here, as isLoaded shows.
        assertFalse(tables.isLoaded());
        // Full read: one table, id 6, version 2, a short row count of 2, and each row as a name, a
        // short and a text.
        tables.readAll(DataUtil.openStream(body((byte) 1, (byte) 6, 2, (short) 2, "A", (short) 1, "a", "B",
                (short) 2, "b")));
        assertTrue(tables.isLoaded());
        assertEquals("B", ((ItemRecord) tables.row((byte) 6, 1, true)).name);
        // Delta: version 3 and one change for row index 0. Only row 0 is replaced; row 1 keeps
        // "B".
        tables.readDelta(DataUtil.openStream(body((byte) 1, (byte) 6, 3, (short) 1, (short) 0, "C", (short) 3, "c")));
        assertEquals(3, tables.table((byte) 6).version);
        assertEquals("C", ((ItemRecord) tables.row((byte) 6, 0, true)).name);
        assertEquals("B", ((ItemRecord) tables.row((byte) 6, 1, true)).name);
        // A full read with one row replaces the whole table, so row 1 is gone.
        tables.readAll(DataUtil.openStream(body((byte) 1, (byte) 6, 2, (short) 1, "D", (short) 4, "d")));
        assertNull(tables.row((byte) 6, 1, true));

        GroupRegistry groups = GroupRegistry.get();
        groups.writeAll(new DataOutputStream(new ByteArrayOutputStream()));
        assertFalse(groups.isReady());
        // A delta into the empty registry makes it ready but reports no update. A full read with a
        // different entry then reports one and replaces missions.
        groups.readDelta(DataUtil.openStream(body(1, (short) 1, 5, 2)));
        assertTrue(groups.isReady());
        assertFalse(groups.hasUpdate());
        groups.readAll(DataUtil.openStream(body(1, (short) 1, 6, 1)));
        assertTrue(groups.hasUpdate());
        assertEquals(1, groups.missions.length);
        assertEquals(6, groups.missions[0].id);
    }
}
