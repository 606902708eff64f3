package com.fh.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Byte, bit and hex conversions of the control protocols.
 * Bit arrays are most significant bit first: getBooleanArray(b)[0] is bit 7 and [7] is bit 0,
 * getByteFromBit(b0..b7) and bitsToByte("b0b1..b7") build a byte the same way, so they round-trip.
 * Multi-byte values take the most significant byte as the first argument.
 */
public class BufChangeHex {

	/** The 8 bits of b, bit 7 first, each 0 or 1. */
	public static byte[] getBooleanArray(byte b) {
		byte[] array = new byte[8];
		for (int i = 7; i >= 0; i--) {
			array[i] = (byte) (b & 1);
			b = (byte) (b >> 1);
		}
		return array;
	}

	/** Builds a byte from 8 bits, b0 being bit 7 and b7 bit 0. */
	public static byte getByteFromBit(byte b0, byte b1, byte b2, byte b3, byte b4, byte b5, byte b6, byte b7) {
		return (byte) (((b0 & 1) << 7) | ((b1 & 1) << 6) | ((b2 & 1) << 5) | ((b3 & 1) << 4)
				| ((b4 & 1) << 3) | ((b5 & 1) << 2) | ((b6 & 1) << 1) | (b7 & 1));
	}

	/** "1" for a set value, "0" for 0. */
	public static String check1Or0(byte b) {
		return b == 0 ? "0" : "1";
	}

	/** Parses a string of '0'/'1' characters, the first being the most significant bit. */
	public static byte bitsToByte(String bits) {
		int value = 0;
		for (int i = 0; i < bits.length(); i++) {
			value = (value << 1) | (bits.charAt(i) == '1' ? 1 : 0);
		}
		return (byte) value;
	}

	/** Unsigned value of one byte. */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/** Unsigned 16-bit value of high and low byte. */
	public static int byteToInt(byte high, byte low) {
		return ((high & 0xFF) << 8) | (low & 0xFF);
	}

	/** Unsigned big-endian value of up to 4 bytes. */
	public static int bytesToInt(byte[] bytes) {
		int value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	/** Signed 16-bit value of high and low byte. */
	public static int convertTwoSignInt(byte high, byte low) {
		return (short) (((high & 0xFF) << 8) | (low & 0xFF));
	}

	/** Unsigned 32-bit value, b1 the most significant byte. */
	public static long convertFoutUnsignLong(byte b1, byte b2, byte b3, byte b4) {
		return ((long) (b1 & 0xFF) << 24) | ((b2 & 0xFF) << 16) | ((b3 & 0xFF) << 8) | (b4 & 0xFF);
	}

	/** The 4 bytes of value, low byte first. */
	public static byte[] intToBytes1(int value) {
		byte[] src = new byte[4];
		src[0] = (byte) (value & 0xFF);
		src[1] = (byte) ((value >> 8) & 0xFF);
		src[2] = (byte) ((value >> 16) & 0xFF);
		src[3] = (byte) ((value >> 24) & 0xFF);
		return src;
	}

	/** The 4 bytes of value, high byte first. */
	public static byte[] intToBytes2(int value) {
		byte[] src = new byte[4];
		src[0] = (byte) ((value >> 24) & 0xFF);
		src[1] = (byte) ((value >> 16) & 0xFF);
		src[2] = (byte) ((value >> 8) & 0xFF);
		src[3] = (byte) (value & 0xFF);
		return src;
	}

	/** Two uppercase hex digits per byte, e.g. {0x1A, (byte) 0xFF} gives "1AFF"; null gives "". */
	public static String toHex(byte[] bytes) {
		if (bytes == null)
			return "";
		StringBuilder sb = new StringBuilder(2 * bytes.length);
		for (byte b : bytes) {
			sb.append("0123456789ABCDEF".charAt((b >> 4) & 0x0f));
			sb.append("0123456789ABCDEF".charAt(b & 0x0f));
		}
		return sb.toString();
	}

	/** Writes data to path/fileName, creating the folder; false on any failure. */
	public static boolean byte2File(byte[] data, String path, String fileName) {
		File dir = new File(path);
		if (!dir.exists() && !dir.mkdirs()) {
			return false;
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(new File(dir, fileName));
			fos.write(data);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
