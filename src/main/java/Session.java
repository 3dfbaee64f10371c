import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the servers. The statics are the account server's address (the MIDlet's settings)
 * and the state of the request round; an instance (DataUtil.connection) carries the packets:
 * int command, int body length, body. A sender thread connects on demand and writes; a reader
 * thread puts each received packet (or the failure) into inbox for the frame loop.
 */
public final class Session implements Runnable {

    public static String host;
    public static String port;
    public static int publicKey;
    public static int listenCount;
    public static Object pendingData;

    final Vector inbox = new Vector();
    private final Vector outbox = new Vector();
    private String url;
    private StreamConnection link;
    private DataOutputStream out;
    private Thread sender;

    /** Records the endpoint: a socket:// URL, or a host with its port. */
    public void open(String address, String region) {
        // Without the prefix, region is taken as the port number.
        url = address.startsWith("socket://") ? address : "socket://" + address + ":" + region;
    }

    /** Drops the current socket; the next packet connects to the recorded endpoint. */
    public synchronized void close() {
        // link is cleared before closing, so the old reader's failure finds link != reading and
        // reports nothing.
        StreamConnection closing = link;
        link = null;
        if (closing != null) {
            try {
                out.close();
                closing.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    public static void request(int command) {
        GameScreen.send(GameScreen.game.scene, new int[]{command});
    }

    /**
     * Queues the packet. The sender thread starts on the first send and then waits for more.
     */
    synchronized void send(int command, byte[] body) {
        outbox.addElement(new Object[]{new Integer(command), body});
        if (sender == null) {
            sender = new Thread(this);
            sender.start();
        }
        notify();
    }

    public void run() {
        while (true) {
            Object[] packet;
            synchronized (this) {
                // Loops so that a wake-up with an empty queue waits again.
                while (outbox.size() == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                packet = (Object[]) outbox.elementAt(0);
                outbox.removeElementAt(0);
            }
            try {
                write(packet);
            } catch (IOException e) {
                // The failed packet is dropped. close cleared link, so the next packet reconnects.
                close();
                inbox.addElement(e);
            }
        }
    }

    private synchronized void write(Object[] packet) throws IOException {
        if (link == null) {
            // Connects on demand. Each connection gets its own reader thread bound to that
            // connection.
            link = (StreamConnection) Connector.open(url);
            out = link.openDataOutputStream();
            final StreamConnection reading = link;
            final DataInputStream in = link.openDataInputStream();
            new Thread() {
                public void run() {
                    read(reading, in);
                }
            }.start();
        }
        byte[] body = (byte[]) packet[1];
        // Frame layout: int command, int length, body bytes, big-endian as DataOutputStream writes
        // them.
        out.writeInt(((Integer) packet[0]).intValue());
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private void read(StreamConnection reading, DataInputStream in) {
        try {
            while (true) {
                int command = in.readInt();
                byte[] body = new byte[in.readInt()];
                in.readFully(body);
                // Vector locks itself, so the reader and the frame loop share inbox without this
                // object's lock.
                inbox.addElement(new Object[]{new Integer(command), body});
            }
        } catch (IOException e) {
            // Only a failure of the current connection is reported. A reader of a replaced link
            // exits quietly.
            if (link == reading) {
                close();
                inbox.addElement(e);
            }
        }
    }
}
