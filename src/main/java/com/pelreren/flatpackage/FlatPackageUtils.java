/*
 * Encodes a short, int or long into a new 2-, 4- or 8-byte array in the given byte order; for
 * example, the short 0x0102 gives 01 02 big-endian and 02 01 little-endian.
 */
package com.pelreren.flatpackage;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FlatPackageUtils {
	public static byte[] toByteArray(short s, ByteOrder b) {
		ByteBuffer buffer = ByteBuffer.allocate(2);
		buffer.order(b);
		buffer.putShort(s);
		buffer.flip();
		return buffer.array();
	}
	
	public static byte[] toByteArray(int i, ByteOrder b) {
		ByteBuffer buffer = ByteBuffer.allocate(4);
		buffer.order(b);
		buffer.putInt(i);
		buffer.flip();
		return buffer.array();
	}
	
	public static byte[] toByteArray(long l, ByteOrder b) {
		ByteBuffer buffer = ByteBuffer.allocate(8);
		buffer.order(b);
		buffer.putLong(l);
		buffer.flip();
		return buffer.array();
	}
}
