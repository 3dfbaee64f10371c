/*
 * Serializes an int value, a short flag and an int-counted list of shorts, with writeTo emitting
 * exactly what readFrom consumes. count, not values.length, gives the live length, since the read
 * buffer can be larger than count.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;


public final class ShortListRecord {

	public int value = 0;
	public short flag = 0;
	public int count;
	public short[] values;

	public ShortListRecord() {
		this.count = 0;
	}

	public final void readFrom(DataInputStream dis) {
		try {
			this.value = DataUtil.readInt(dis);
			this.flag = DataUtil.readShort(dis);
			int len = DataUtil.readInt(dis);
			if (len < 0) {
				throw new IOException("negative list length: " + len);
			}
			// Starts at no more than 256 entries and doubles as data arrives, so a huge declared
			// length is not allocated up front. E.g. len 600 grows 256, then 512, then 600.
			short[] buf = new short[Math.min(len, 256)];
			for (int i = 0; i < len; ++i) {
				if (i == buf.length) {
					int grown = (len - buf.length > buf.length) ? buf.length * 2 : len;
					short[] next = new short[grown];
					System.arraycopy(buf, 0, next, 0, buf.length);
					buf = next;
				}
				buf[i] = DataUtil.readShort(dis);
			}
			this.values = buf;
			this.count = len;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void writeTo(DataOutputStream dos) throws IOException {
		try {
			DataUtil.writeInt(dos, this.value);
			DataUtil.writeShort(dos, this.flag);
			DataUtil.writeInt(dos, this.count);
			for (int i = 0; i < this.count; ++i) {
				DataUtil.writeShort(dos, this.values[i]);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Unlike readFrom, write failures are rethrown to the caller.
			throw e;
		}
	}
}
