package com.garnolin.client;

import java.nio.ByteBuffer;

/**
 * Wire form of SimpleProtobufTranslation's fields: a byte array is a 4-byte length, then the
 * bytes; a boolean takes 2 bytes.
 */
public class TranslationUtils {

  public static void translateByteArray(ByteBuffer buffer, byte[] bytes) {
    buffer.putInt(bytes.length);
    buffer.put(bytes);
  }

  public static void translateBoolean(ByteBuffer buffer, boolean value) {
    buffer.putShort((short) (value ? 1 : 0));
  }

  /**
   * An empty array reads as null: the writer sends an empty class name for "no class".
   */
  public static String getString(ByteBuffer buffer) {
    int length = buffer.getInt();
    if (length == 0) {
      return null;
    }
    byte[] bytes = new byte[length];
    buffer.get(bytes);
    return new String(bytes);
  }

  public static boolean getBoolean(ByteBuffer buffer) {
    return buffer.getShort() != 0;
  }
}
