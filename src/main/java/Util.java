/*
 * Static helpers for random integers, index wrapping, big-endian int packing, and storing a single
 * byte array as record 1 of an RMS record store.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class Util implements UiLabels {

	public Util() {
	}

	public static final int randomRange(int start, int end) {
		// Both ends are inclusive. For example, randomRange(1, 4) returns 1, 2, 3 or 4.
		return Math.abs(random.nextInt()) % (end - start + 1) + start;
	}

	public static final int wrapIndex(int index, int size) {
		// Size is added only once. For example, index -1 with size 5 gives 4, but -7 stays
		// negative.
		return (index += index >= 0 ? 0 : size) % size;
	}

	public static final int absValue(int value) {
		return Math.abs(value);
	}

	public static boolean saveRecord(String recordStoreName, byte data[]) {
		boolean success = true;
		// Null data writes nothing and still returns true.
		if (data != null) {
			javax.microedition.rms.RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore(recordStoreName, true);
				if (rs.getNumRecords() <= 0)
					rs.addRecord(null, 0, 0);
				rs.setRecord(1, data, 0, data.length);
			} catch (Exception e) {
				success = false;
			} finally {
				if (rs != null)
					try {
						rs.closeRecordStore();
					} catch (Exception e) {
						success = false;
					}
			}
		}
		return success;
	}

	public static byte[] loadRecord(String recordStoreName) {
		javax.microedition.rms.RecordStore rs = null;
		try {
			// Passing false means a missing store throws, and the method returns null.
			rs = RecordStore.openRecordStore(recordStoreName, false);
			if (rs != null && rs.getNumRecords() > 0) {
				return rs.getRecord(1);
			}
			return null;
		} catch (Exception exception) {
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	public static void deleteRecord() {
		try {
			RecordStore.deleteRecordStore("dnfall");
		} catch (Exception ex) {
			System.out.println("无rms可删");
		}
	}

	public static int writeInt(byte buffer[], int pos, int v) {
		int index = pos;
		// Writes big-endian and returns pos + 4. readInt reverses this.
		buffer[index++] = (byte) (v >>> 24);
		buffer[index++] = (byte) (v >> 16);
		buffer[index++] = (byte) (v >> 8);
		buffer[index++] = (byte) v;
		return index;
	}

	public static final int readInt(byte buffer[], int pos) {
		return (buffer[pos] & 0xff) << 24 | (buffer[pos + 1] & 0xff) << 16 | (buffer[pos + 2] & 0xff) << 8 | buffer[pos + 3] & 0xff;
	}

	private static final Random random = new Random();

}
