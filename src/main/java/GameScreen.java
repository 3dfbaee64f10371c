/*
 * A scene base whose hooks do nothing, plus the static machinery for request rounds. openScreen
 * records the round's screen, its previous and target states and phase 0, sets the new state,
 * sends requests and marks the awaited responses. dispatch matches each received packet against
 * that list: matches go to the round's screen, everything else to the login scene. When every
 * awaited reply has arrived, or the screen has left the target state, the round closes and
 * handleAction runs if the state still matches, and sendRequest called there starts the next
 * phase.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A scene of the game. Its hooks are empty, as Sprite's are; LoginScreen overrides them.
 * Also runs the request rounds: openScreen starts one, sendRequest continues it, and
 * dispatch (called by the frame loop) hands every received packet to its reader.
 */
public class GameScreen {

    public static Game game;
    public byte state;

    private static GameScreen round;
    /**
     * The state before openScreen; restored when a network error aborts the round.
     */
    private static byte roundDone;
    private static byte roundNext;
    /**
     * Counts the follow-up rounds sent from handleAction, starting at 0.
     */
    private static int phase;
    /**
     * True only while handleAction runs, so sendRequest can tell a follow-up round from a plain
     * send.
     */
    private static boolean inAction;

    public GameScreen(ResourceCache cache) {
    }

    public void paintScreen(Graphics g) {
    }

    public void showScreen(byte screen) {
    }

    public void handleCommand(byte itemId, byte key) {
    }

    public void handleNavigation(byte itemId) {
    }

    public void handleAction(byte doneState, byte nextState, int phase) {
    }

    public void writePacket(int command, DataOutputStream out) throws IOException {
    }

    public void readPacket(int command, DataInputStream in) throws IOException {
    }

    public void loadSavedData(byte kind) {
    }

    public void releaseResources(byte kind) {
    }

    public void drawLoading(Graphics g, byte kind) {
    }

    public final void openScreen(byte next, int[] requests, int[] responses) {
        round = this;
        roundDone = this.state;
        roundNext = next;
        phase = 0;
        // Set before sending, so dispatch can tell whether a reader changed it.
        this.state = next;
        startRound(requests, responses);
    }

    public static void sendRequest(int[] requests, int[] responses) {
        if (inAction) {
            // A follow-up keeps the same screen, roundDone and roundNext, and only advances phase.
            ++phase;
            startRound(requests, responses);
        } else {
            // Outside handleAction nothing is awaited; replies go to the login scene unless some
            // round expects them.
            send(game.scene, requests);
        }
    }

    private static void startRound(int[] requests, int[] responses) {
        int[] awaited = new int[responses.length];
        // A copy, because dispatch overwrites matched entries with -1.
        System.arraycopy(responses, 0, awaited, 0, awaited.length);
        Session.pendingData = awaited;
        Session.listenCount = awaited.length;
        send(round, requests);
    }

    static void send(GameScreen screen, int[] commands) {
        for (int i = 0; i < commands.length; ++i) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try {
                // On a write error the packet is still sent with whatever bytes were written.
                screen.writePacket(commands[i], new DataOutputStream(body));
            } catch (IOException e) {
                e.printStackTrace();
            }
            DataUtil.connection.send(commands[i], body.toByteArray());
        }
    }

    /** Hands each received packet to the screen awaiting it, or else to the login scene. */
    static void dispatch() {
        Vector inbox = DataUtil.connection.inbox;
        while (inbox.size() > 0) {
            Object item = inbox.elementAt(0);
            inbox.removeElementAt(0);
            if (item instanceof Exception) {
                if (Session.pendingData != null) {
                    // A network error aborts any open round and puts the screen back in its
                    // previous state.
                    round.state = roundDone;
                    Session.pendingData = null;
                    Session.listenCount = 0;
                }
                DataUtil.showError(item.toString());
                continue;
            }
            Object[] packet = (Object[]) item;
            int command = ((Integer) packet[0]).intValue();
            int[] awaited = (int[]) Session.pendingData;
            int i = awaited == null ? 0 : awaited.length;
            // Searches from the end; each packet consumes one matching entry. Example: awaited {5,
            // 7} and a packet 7 give i = 1, leaving {5, -1} and listenCount 1.
            while (--i >= 0 && awaited[i] != command) {
            }
            GameScreen reader = game.loginScene;
            if (i >= 0) {
                awaited[i] = -1;
                --Session.listenCount;
                reader = round;
            }
            try {
                reader.readPacket(command, DataUtil.openStream((byte[]) packet[1]));
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The identity test skips closing when readPacket started a new round; otherwise the
            // round closes once all replies are in or the reader moved the state away from
            // roundNext.
            if (i >= 0 && Session.pendingData == awaited
                    && (Session.listenCount == 0 || round.state != roundNext)) {
                Session.pendingData = null;
                Session.listenCount = 0;
                if (round.state == roundNext) {
                    // Lets sendRequest inside handleAction start a follow-up round.
                    inAction = true;
                    round.handleAction(roundDone, roundNext, phase);
                    inAction = false;
                }
            }
        }
    }

    public static void closeForm() {
        // Drops held and just-pressed keys.
        game.keys = 0;
        game.edges = 0;
    }

    public static void clearScreen() {
        game.menu.removeAll();
    }

    public static boolean justPressed(int keyMask) {
        // True only in the frame the key went down, since frame() clears edges after each paint.
        return (game.edges & keyMask) != 0;
    }

    public static boolean isPressed(int keyMask) {
        return (game.keys & keyMask) != 0;
    }
}
