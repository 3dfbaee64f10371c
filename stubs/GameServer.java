// Plain stand-in for the game's server (account server and the one game server),
// for running and testing the client on this machine; keeps accounts and characters
// in memory; not the real server.
//
// Run: java stubs/GameServer.java [port]     (default port 7070)
// System properties: -Dhost=<reported host> (default 127.0.0.1), -Dversion=<required client version> (default 25)
// Packets both ways: int command; int bodyLength; body (big-endian, strings as writeUTF).

import java.io.*;
import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.atomic.AtomicInteger;

public class GameServer {
    static final String HOST = System.getProperty("host", "127.0.0.1");
    static final int REQUIRED_VERSION = Integer.getInteger("version", 25);
    static int port = 7070;

    static final class Character {
        int id; String name; byte gender, zodiac; int level = 1;
        short hairColor, faceStyle, bodyStyle, skinColor;
    }

    static final class Account {
        final String user, password;
        final List<Character> characters = new ArrayList<>();
        Account(String user, String password) { this.user = user; this.password = password; }
    }

    static final Map<String, Account> accounts = new HashMap<>(); // guarded by itself
    static final AtomicInteger sessionCounter = new AtomicInteger(1);
    static final AtomicInteger characterCounter = new AtomicInteger(1);
    static int quickCounter = 1001; // guarded by accounts
    static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        if (args.length > 0) port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("listening on " + port);
        System.out.flush();
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(() -> serve(socket), "conn-" + socket.getPort());
            t.setDaemon(true);
            t.start();
        }
    }

    static void serve(Socket socket) {
        Connection c = new Connection();
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            c.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                int command, length;
                try { command = in.readInt(); } catch (EOFException e) { return; }
                length = in.readInt();
                if (length < 0) return;
                byte[] body = new byte[length];
                in.readFully(body);
                try {
                    c.handle(command, new DataInputStream(new ByteArrayInputStream(body)));
                } catch (EOFException | UTFDataFormatException e) {
                    System.err.println("malformed body for command " + command + ": " + e);
                }
                c.out.flush();
            }
        } catch (IOException e) {
            // client went away; nothing to do
        }
    }

    /** Builds one outgoing packet body. */
    static final class Packet extends DataOutputStream {
        final int command;
        Packet(int command) { super(new ByteArrayOutputStream()); this.command = command; }
        byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    static final class Connection {
        DataOutputStream out;
        Account account;
        int sessionId;

        void send(Packet p) throws IOException {
            p.flush();
            byte[] b = p.bytes();
            out.writeInt(p.command);
            out.writeInt(b.length);
            out.write(b);
        }

        void sendInt(int command, int value) throws IOException {
            Packet p = new Packet(command); p.writeInt(value); send(p);
        }

        void handle(int command, DataInputStream in) throws IOException {
            if (command >= 1025 && command <= 1038 && account == null) {
                int reply = replyFor(command);
                if (reply != 0) sendInt(reply, 1);
                return;
            }
            switch (command) {
                case 41: register(in); break;
                case 42: quickRegister(in); break;
                case 43: serverList(in); break;
                case 86: gameLogin(in); break;
                case 87: versionCheck(in); break;
                case 83: tableSync(in); break;
                case 84: groupSync(in); break;
                case 91: zoneNames(); break;
                case 1025: listCharacters(); break;
                case 1026: createCharacter(in); break;
                case 1027: deleteCharacter(in); break;
                case 1029: in.readInt(); in.readByte(); break; // answered after 1038
                case 1038: enterGame(in); break;
                case 2: account = null; break;
                default: break; // unknown: ignore
            }
        }

        static int replyFor(int command) {
            switch (command) {
                case 1025: return 33793;
                case 1026: return 33794;
                case 1027: return 33795;
                case 1038: return 33810; // 1029 is answered together with 1038
                default: return 0;
            }
        }

        void register(DataInputStream in) throws IOException {
            in.readShort();
            String user = in.readUTF(), password = in.readUTF();
            for (int i = 0; i < 5; i++) in.readUTF();
            in.readInt(); in.readInt(); in.readShort();
            int result;
            if (!validName(user, 12)) result = 5;
            else synchronized (accounts) {
                if (accounts.containsKey(user)) result = 4;
                else { accounts.put(user, new Account(user, password)); result = 0; }
            }
            Packet p = new Packet(32769);
            p.writeInt(result);
            if (result == 0) p.writeInt(newSession());
            send(p);
        }

        void quickRegister(DataInputStream in) throws IOException {
            in.readShort(); in.readUTF(); in.readInt(); in.readInt(); in.readShort();
            String user;
            String password = randomPassword();
            synchronized (accounts) {
                do { user = "nv" + quickCounter++; } while (accounts.containsKey(user));
                accounts.put(user, new Account(user, password));
            }
            Packet p = new Packet(32770);
            p.writeInt(0); p.writeInt(newSession()); p.writeUTF(user); p.writeUTF(password);
            send(p);
        }

        void serverList(DataInputStream in) throws IOException {
            in.readShort();
            int n = in.readInt();
            for (int i = 0; i < n; i++) { in.readInt(); in.readInt(); }
            Packet p = new Packet(32771);
            p.writeInt(0);
            p.writeInt(1);
            p.writeInt(1); p.writeUTF("May chu 1"); p.writeUTF(HOST); p.writeShort(port);
            p.writeUTF(HOST); p.writeShort(port); p.writeUTF("1"); p.writeShort(0); p.writeUTF("");
            p.writeInt(0);
            p.writeInt(1);
            p.writeInt(1); p.writeShort(1); p.writeInt(3);
            p.writeShort(0); p.writeShort(1); p.writeShort(3);
            send(p);
        }

        void gameLogin(DataInputStream in) throws IOException {
            in.readInt();
            String user = in.readUTF(), password = in.readUTF();
            in.readUTF(); in.readInt(); in.readInt();
            Account a;
            synchronized (accounts) { a = accounts.get(user); }
            boolean ok = a != null && a.password.equals(password);
            Packet p = new Packet(32855);
            if (ok) {
                account = a;
                p.writeInt(0); p.writeInt(newSession());
                p.writeInt((int) (System.currentTimeMillis() / 1000));
                p.writeByte(0); p.writeByte(0); p.writeByte(1);
            } else {
                p.writeInt(1); p.writeUTF("Sai tai khoan hoac mat khau");
            }
            send(p);
            Packet z = new Packet(32864);
            if (ok) {
                z.writeInt(0); z.writeByte(3); z.writeShort(0); z.writeShort(1); z.writeShort(3);
            } else {
                z.writeInt(1);
            }
            send(z);
        }

        void versionCheck(DataInputStream in) throws IOException {
            in.readInt();
            int clientVersion = in.readInt();
            in.readInt();
            Packet p = new Packet(32856);
            int update = clientVersion < REQUIRED_VERSION ? 1 : 0;
            p.writeInt(update);
            if (update != 0) {
                p.writeInt(0); p.writeInt(0); p.writeUTF(""); p.writeInt(0);
                p.writeUTF("http://portal.example/download");
            }
            send(p);
        }

        void tableSync(DataInputStream in) throws IOException {
            int n = in.readByte();
            Map<Integer, Integer> sent = new HashMap<>();
            for (int i = 0; i < n; i++) { int id = in.readByte(); sent.put(id, in.readInt()); }
            int[] ids = {4, 6, 7};
            if (n == 0) {
                Packet p = new Packet(32851);
                p.writeByte(ids.length);
                for (int id : ids) writeTable(p, id, false);
                send(p);
                return;
            }
            List<Integer> stale = new ArrayList<>();
            for (int id : ids) if (!Integer.valueOf(1).equals(sent.get(id))) stale.add(id);
            Packet p = new Packet(32852);
            p.writeByte(stale.size());
            for (int id : stale) writeTable(p, id, true);
            send(p);
        }

        void groupSync(DataInputStream in) throws IOException {
            int version = in.readInt();
            if (version == 1) {
                Packet p = new Packet(32853); p.writeInt(1); p.writeShort(0); send(p);
                return;
            }
            int[][] missions = {{1, 5}, {2, 10}, {3, 1}};
            Packet p = new Packet(32854);
            p.writeInt(1); p.writeShort(missions.length);
            for (int[] m : missions) { p.writeInt(m[0]); p.writeInt(m[1]); }
            send(p);
        }

        void zoneNames() throws IOException {
            Packet p = new Packet(32867);
            p.writeByte(3); p.writeUTF("Khu 1"); p.writeUTF("Khu 2"); p.writeUTF("Khu 3");
            send(p);
        }

        void listCharacters() throws IOException {
            Packet p = new Packet(33793);
            p.writeInt(0);
            synchronized (account) {
                p.writeByte(account.characters.size());
                for (Character ch : account.characters) {
                    p.writeInt(ch.id); p.writeUTF(ch.name); p.writeByte(ch.gender); p.writeByte(ch.zodiac);
                    p.writeInt(ch.level); p.writeShort(ch.hairColor); p.writeShort(ch.faceStyle);
                    p.writeShort(ch.bodyStyle); p.writeShort(ch.skinColor);
                }
            }
            send(p);
        }

        void createCharacter(DataInputStream in) throws IOException {
            Character ch = new Character();
            ch.name = in.readUTF(); ch.gender = in.readByte(); ch.zodiac = in.readByte();
            ch.hairColor = in.readShort(); ch.faceStyle = in.readShort();
            ch.bodyStyle = in.readShort(); ch.skinColor = in.readShort();
            int result = 0;
            synchronized (account) {
                if (!validName(ch.name, 6)) result = 2;
                else if (account.characters.stream().anyMatch(x -> x.name.equals(ch.name))) result = 200;
                else if (account.characters.size() >= 3) result = 3;
                else { ch.id = characterCounter.getAndIncrement(); account.characters.add(ch); }
            }
            Packet p = new Packet(33794);
            p.writeInt(result);
            if (result == 0) p.writeInt(ch.id);
            send(p);
        }

        void deleteCharacter(DataInputStream in) throws IOException {
            int id = in.readInt();
            boolean removed;
            synchronized (account) { removed = account.characters.removeIf(x -> x.id == id); }
            Packet p = new Packet(33795);
            p.writeInt(removed ? 0 : 1);
            if (removed) p.writeInt(id);
            send(p);
        }

        void enterGame(DataInputStream in) throws IOException {
            int listCount = in.readInt(), listOffset = in.readInt();
            send(new Packet(33025));
            send(new Packet(33026));
            Packet p = new Packet(33810);
            p.writeInt(0);
            p.writeByte(2);
            p.writeByte(1); p.writeUTF("Tim gap truong lang");
            p.writeByte(2); p.writeUTF("Diet 5 soi");
            p.writeInt(listCount);
            p.writeByte(2);
            p.writeUTF("Nhiem vu"); p.writeUTF("Xem nhiem vu");
            p.writeUTF("Cua hang"); p.writeUTF("Mua vat pham");
            p.writeInt(listOffset);
            send(p);
        }

        int newSession() { return sessionId = sessionCounter.getAndIncrement(); }
    }

    static boolean validName(String s, int max) {
        if (s.isEmpty() || s.length() > max) return false;
        for (char ch : s.toCharArray())
            if (!(ch >= 'A' && ch <= 'Z' || ch >= 'a' && ch <= 'z' || ch >= '0' && ch <= '9' || ch == '_')) return false;
        return true;
    }

    static String randomPassword() {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    // ---- static tables (all at version 1) ----

    static final String[][] MAPS = {
        {"Lang Tan Thu", "101", "m101"}, {"Rung Xanh", "102", "m102"},
        {"Thanh Co", "103", "m103"}, {"Hang Da", "104", "m104"}};

    static int mask(int... stats) {
        int m = 0;
        for (int i = 0; i < 6; i++) m |= (i < stats.length ? stats[i] : 31) << (5 * i);
        return m;
    }

    /** An item template; the fields appear in the wire order. */
    static final class Item {
        int effectId = -1, grade, requiredLevel, quality, rarity, maxBonus, refineLevel, weaponType;
        int requiredHp, requiredAttack, requiredDefense, durability, bodyPart, career = 2;
        int iconFrame, price, category, weight, iconId, modelId, craftId = -1;
        short[] baseStats = new short[17];
        int[] masks;
        String name, description;
    }

    static final Item[] ITEMS = buildItems();

    static Item[] buildItems() {
        Item sword = new Item();
        sword.name = "Kiem Sat"; sword.description = "Thanh kiem sat thuong"; sword.grade = 0;
        sword.requiredLevel = 1; sword.durability = 60; sword.price = 100; sword.bodyPart = 1; sword.career = 0;
        sword.weaponType = 1; sword.requiredAttack = 5; sword.category = 0; sword.weight = 5;
        sword.iconFrame = 1; sword.iconId = 101; sword.modelId = 201; sword.maxBonus = 10;
        sword.masks = new int[] {mask(0, 1), mask(8, 12)};
        set(sword, 0, 12, 1, 4, 8, 3, 12, 2, 10, 1);

        Item armor = new Item();
        armor.name = "Giap Da"; armor.description = "Ao giap bang da"; armor.grade = 3; armor.craftId = 7;
        armor.requiredLevel = 8; armor.durability = 80; armor.price = 900; armor.bodyPart = 2;
        armor.requiredDefense = 10; armor.requiredHp = 50; armor.category = 1; armor.weight = 12;
        armor.iconFrame = 2; armor.iconId = 102; armor.modelId = 202; armor.quality = 1; armor.maxBonus = 20;
        armor.masks = new int[] {mask(2, 3), mask(5, 6, 7)};
        set(armor, 2, 20, 3, 15, 5, 30, 6, 4, 7, 2);

        Item bow = new Item();
        bow.name = "Cung Than"; bow.description = "Cung da nang cap"; bow.grade = 6; bow.weaponType = 2;
        bow.requiredLevel = 15; bow.durability = 90; bow.price = 3000; bow.bodyPart = 1; bow.career = 1;
        bow.requiredAttack = 25; bow.category = 0; bow.weight = 6; bow.quality = 2; bow.rarity = 1;
        bow.iconFrame = 3; bow.iconId = 103; bow.modelId = 203; bow.maxBonus = 40; bow.refineLevel = 2;
        bow.masks = new int[] {mask(0, 10), mask(1, 9, 11)};
        set(bow, 0, 35, 10, 5, 1, 10, 9, 6, 11, 3);

        Item staff = new Item();
        staff.name = "Truong Lua"; staff.description = "Truong phep co lua"; staff.grade = 7; staff.weaponType = 5;
        staff.effectId = 3; staff.requiredLevel = 20; staff.durability = 100; staff.price = 5000;
        staff.bodyPart = 1; staff.career = 1; staff.requiredAttack = 30; staff.category = 2; staff.weight = 4;
        staff.quality = 3; staff.rarity = 2; staff.iconFrame = 4; staff.iconId = 104; staff.modelId = 204;
        staff.maxBonus = 60; staff.refineLevel = 3;
        staff.masks = new int[] {mask(4, 10, 13), mask(14, 15, 16)};
        set(staff, 4, 40, 10, 5, 13, 8, 14, 12, 15, 6, 16, 2);

        return new Item[] {sword, armor, bow, staff};
    }

    static void set(Item it, int... pairs) {
        for (int i = 0; i < pairs.length; i += 2) it.baseStats[pairs[i]] = (short) pairs[i + 1];
    }

    static void writeItem(DataOutputStream p, Item it) throws IOException {
        p.writeByte(0); p.writeInt(it.effectId); p.writeByte(it.grade); p.writeShort(it.requiredLevel);
        p.writeByte(it.baseStats.length);
        for (short s : it.baseStats) p.writeShort(s);
        p.writeByte(it.quality); p.writeByte(it.rarity); p.writeInt(it.maxBonus); p.writeByte(it.refineLevel);
        p.writeByte(it.weaponType); p.writeShort(it.requiredHp); p.writeShort(it.requiredAttack);
        p.writeShort(it.requiredDefense); p.writeShort(it.durability);
        p.writeByte(it.masks.length);
        for (int m : it.masks) p.writeInt(m);
        p.writeUTF(it.name); p.writeByte(it.bodyPart); p.writeByte(it.career); p.writeInt(it.iconFrame);
        p.writeInt(it.price); p.writeByte(it.category); p.writeInt(it.weight); p.writeInt(it.iconId);
        p.writeInt(it.modelId); p.writeUTF(it.description); p.writeInt(it.craftId);
    }

    /** Writes: byte id; int version(1); short rows; rows x ([short key;] record). */
    static void writeTable(DataOutputStream p, int id, boolean withKeys) throws IOException {
        int rows = id == 4 ? ITEMS.length : id == 6 ? MAPS.length : 8;
        p.writeByte(id); p.writeInt(1); p.writeShort(rows);
        for (int i = 0; i < rows; i++) {
            if (withKeys) p.writeShort(i);
            if (id == 4) writeItem(p, ITEMS[i]);
            else if (id == 6) { p.writeUTF(MAPS[i][0]); p.writeShort(Integer.parseInt(MAPS[i][1])); p.writeUTF(MAPS[i][2]); }
            else p.writeInt(10 + i);
        }
    }
}
