package org.apache.calcite.avatica.remote;

import java.io.IOException;

/**
 * Class for handling the translation of Avatica protobufs to POJOs.
 */
public class LxProtobufTranslationImpl extends ProtobufTranslationImpl {

  @Override
  public Service.Response parseResponse(byte[] bytes) throws IOException {
    // A null byte array gives a null response without reaching the parent parser.
    if (null == bytes) {
      return null;
    }
    return super.parseResponse(bytes);
  }
}

// End LxProtobufTranslationImpl.java
