/*
 * Converts Avatica prepare requests and prepare responses to and from a hand-built binary layout,
 * and passes every other request and response to ProtobufTranslationImpl. On serialization a
 * prepare body gets the seven-byte PREPARE_HEADER in front of it. The parse methods test for that
 * prefix and otherwise delegate, so both peers must use this class. Bodies are written into a
 * ByteBuffer in a fixed field order, strings going through TranslationUtils helpers, and each
 * parse method reads the same fields back in the same order. Column metadata strings that repeat
 * across columns are stored once in a shared dictionary and referenced by index.
 */
package com.garnolin.client;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.calcite.avatica.AvaticaParameter;
import org.apache.calcite.avatica.ColumnMetaData;
import org.apache.calcite.avatica.ColumnMetaData.AvaticaType;
import org.apache.calcite.avatica.ColumnMetaData.Rep;
import org.apache.calcite.avatica.ColumnMetaData.ScalarType;
import org.apache.calcite.avatica.Meta.CursorFactory;
import org.apache.calcite.avatica.Meta.Signature;
import org.apache.calcite.avatica.Meta.StatementHandle;
import org.apache.calcite.avatica.Meta.StatementType;
import org.apache.calcite.avatica.Meta.Style;
import org.apache.calcite.avatica.remote.ProtobufTranslation;
import org.apache.calcite.avatica.remote.ProtobufTranslationImpl;
import org.apache.calcite.avatica.remote.Service.PrepareRequest;
import org.apache.calcite.avatica.remote.Service.PrepareResponse;
import org.apache.calcite.avatica.remote.Service.Request;
import org.apache.calcite.avatica.remote.Service.Response;
import org.apache.calcite.avatica.remote.Service.RpcMetadataResponse;

public class SimpleProtobufTranslation implements ProtobufTranslation {

  /**
   * Marks a prepare message for requests and responses alike. A delegated protobuf message that
   * happened to begin with these seven bytes would be parsed as a prepare message.
   */
  private static final byte[] PREPARE_HEADER = {0x01, 0x02, 0x03, 0x04, 0x03,
      0x02, 0x01};
  private static final byte[] OTHER_HEADER = {0x01, 0x02, 0x03, 0x05, 0x03,
      0x02, 0x01};

  /**
   * Per-column allowance, multiplied by the column count when sizing the signature buffer;
   * variable-length column strings are counted separately in reservedMetadata.
   */
  private static final int COLUMN_METADATA_FIXED_SIZE = 72;
  /**
   * Per-parameter allowance, added once per parameter on top of the summed lengths in
   * parametersSize.
   */
  private static final int PARAMETER_FIXED_SIZE = 26;

  /**
   * Handles every message that is not a PrepareRequest or PrepareResponse.
   */
  private ProtobufTranslationImpl delegate = new ProtobufTranslationImpl();

  @Override
  public byte[] serializeResponse(Response response)
      throws IOException {
    byte[] bytes;
    // Only a PrepareResponse gets the custom layout: header followed by body, copied into one
    // array of exactly their combined length.
    if (response instanceof PrepareResponse) {
      byte[] header = PREPARE_HEADER;
      byte[] serializedPrepareResponse =
          serializePrepareResponse((PrepareResponse) response);
      bytes = new byte[header.length + serializedPrepareResponse.length];
      System.arraycopy(header, 0, bytes, 0, header.length);
      System.arraycopy(serializedPrepareResponse, 0, bytes, header.length,
          serializedPrepareResponse.length);
    } else {
      // Delegated output carries no header, which is how parseResponse tells the two kinds apart.
      bytes = delegate.serializeResponse(response);
    }
    return bytes;
  }

  @Override public byte[] serializeRequest(Request request) throws IOException {
    byte[] bytes;
    // Uses the same header as responses, so the caller's choice of parseRequest or parseResponse
    // decides which body layout is read.
    if (request instanceof PrepareRequest) {
      byte[] header = PREPARE_HEADER;
      byte[] serializedPrepareRequest =
          serializePrepareRequest((PrepareRequest) request);
      bytes = new byte[header.length + serializedPrepareRequest.length];
      System.arraycopy(header, 0, bytes, 0, header.length);
      System.arraycopy(serializedPrepareRequest, 0, bytes, header.length,
          serializedPrepareRequest.length);
    } else {
      bytes = delegate.serializeRequest(request);
    }
    return bytes;
  }

  @Override public Request parseRequest(byte[] request) throws IOException {
    // wrap with an offset sets the position to the first byte after the header and the limit to
    // the array end, so the body is read without copying.
    if (equalsPrefix(PREPARE_HEADER, request)) {
      ByteBuffer byteBuffer = ByteBuffer
          .wrap(request, PREPARE_HEADER.length,
              request.length - PREPARE_HEADER.length);
      return parsePrepareRequest(byteBuffer);
    }
    return delegate.parseRequest(request);
  }

  /**
   * True when bytes begins with prefix. Shorter input is rejected first so the loop never indexes
   * past the end, and the loop stops at the first mismatch: prefix {1,2,3} against {1,2,4,9} fails
   * at index 2. An empty prefix gives true.
   */
  private boolean equalsPrefix(byte[] prefix, byte[] bytes) {
    if (bytes.length < prefix.length) {
      return false;
    }
    boolean result = true;
    for (int i = 0; i < prefix.length && result; i++) {
      result = prefix[i] == bytes[i];
    }
    return result;
  }

  /**
   * Reads sql, connection id and row limit in the order serializePrepareRequest writes them; the
   * PrepareRequest constructor takes the connection id first, so the arguments are passed in a
   * different order than they were read.
   */
  private PrepareRequest parsePrepareRequest(ByteBuffer byteBuffer) {
    String sql = TranslationUtils.getString(byteBuffer);
    String connectionId = TranslationUtils.getString(byteBuffer);
    long maxRowCount = byteBuffer.getLong();
    return new PrepareRequest(connectionId, sql, maxRowCount);
  }

  private byte[] serializePrepareRequest(PrepareRequest request) {
    String sql = request.sql;
    String connectionId = request.connectionId;
    long maxRowsCount = request.maxRowCount;
    // String.getBytes() uses the platform default charset, so both peers need the same default for
    // the strings to round-trip.
    byte[] sqlBytes = sql.getBytes();
    byte[] connectionIdBytes = connectionId.getBytes();
    // Capacity is the two string bodies plus four bytes of room for each plus 8 for the long: sql
    // of 20 bytes and an id of 36 bytes give 72.
    ByteBuffer byteBuffer = ByteBuffer
        .allocate(sqlBytes.length + connectionIdBytes.length + 8 + 8);
    TranslationUtils.translateByteArray(byteBuffer, sqlBytes);
    TranslationUtils.translateByteArray(byteBuffer, connectionIdBytes);
    byteBuffer.putLong(maxRowsCount);
    // array() returns the whole backing array, which matches the written bytes only because the
    // capacity above is exact.
    return byteBuffer.array();
  }

  /**
   * Writes server address, connection id, statement id and then the signature bytes as one more
   * array. parsePrepareResponse and parseStatementHandle read them back in this order, and
   * parseSignature begins with an int and returns null when it is not positive.
   */
  private byte[] serializePrepareResponse(PrepareResponse response) {
    byte[] serverAddress = response.rpcMetadata.serverAddress.getBytes();
    // The casts below depend on the slot order serializeStatementHandle uses: connection id bytes,
    // boxed id, signature bytes.
    Object[] handleContent = serializeStatementHandle(response.statement);
    byte[] connectionId = (byte[]) handleContent[0];
    int id = ((Integer) handleContent[1]);
    byte[] signature = (byte[]) handleContent[2];
    // Beyond the three array bodies, 16 bytes cover four bytes of room per array plus the
    // four-byte id.
    ByteBuffer buffer = ByteBuffer.allocate(
        serverAddress.length + connectionId.length + signature.length + 8 + 8);
    TranslationUtils.translateByteArray(buffer, serverAddress);
    TranslationUtils.translateByteArray(buffer, connectionId);
    buffer.putInt(id);
    TranslationUtils.translateByteArray(buffer, signature);
    return buffer.array();
  }

  private Object[] serializeStatementHandle(StatementHandle handle) {
    byte[] connectionId = handle.connectionId.getBytes();
    int id = handle.id;
    byte[] signature = serializeSignature(handle.signature);
    return new Object[] {connectionId, id, signature};
  }

  /**
   * Writes sql, cursor class name, style ordinal, field names, statement type ordinal, parameters,
   * the string dictionary and then the columns. Exact size is computed in a first pass so the
   * returned backing array has no unused tail. Enums travel as ordinals, so both peers need the
   * same enum declaration order.
   */
  private byte[] serializeSignature(Signature s) {
    // Maps each distinct catalog, column class, schema, table or type name to its index in
    // stringArray, so such a string is written once however many columns use it.
    Map<String, Integer> stringDictionary = new HashMap<String, Integer>();
    List<byte[]> stringArray = new ArrayList<byte[]>();
    byte[] sql = s.sql.getBytes();
    // A null cursor class becomes an empty array rather than being skipped, which keeps every
    // later field at the position parseSignature expects.
    byte[] className =
        s.cursorFactory.clazz == null ? new byte[0] : s.cursorFactory.clazz
            .getName().getBytes();
    int style = s.cursorFactory.style.ordinal();
    // A null field name list becomes a zero-length array written as count 0; parseSignature turns
    // count 0 back into null, so an empty list also comes back as null.
    byte[][] fieldNames =
        new byte[s.cursorFactory.fieldNames == null ?
            0 :
            s.cursorFactory.fieldNames.size()][];
    int i = 0;
    int fieldNamesSize = 0;
    if (s.cursorFactory.fieldNames != null) {
      for (String fieldName : s.cursorFactory.fieldNames) {
        fieldNames[i] = fieldName.getBytes();
        fieldNamesSize += fieldNames[i].length;
        ++i;
      }
    }
    int statementType = s.statementType.ordinal();
    int numParameters = s.parameters.size();
    int parametersSize = 0;
    byte[][] parametersClass = new byte[numParameters][];
    byte[][] parametersName = new byte[numParameters][];
    byte[][] parametersType = new byte[numParameters][];
    i = 0;
    for (AvaticaParameter parameter : s.parameters) {
      parametersClass[i] = parameter.className.getBytes();
      parametersName[i] = parameter.name.getBytes();
      parametersType[i] = parameter.typeName.getBytes();
      parametersSize += parametersClass[i].length + parametersName[i].length
          + parametersType[i].length;
      ++i;
    }
    int numColumns = s.columns.size();
    int reservedMetadata = 0;
    int[] catalogNames = new int[numColumns];
    int[] columnClassNames = new int[numColumns];
    byte[][] columnNames = new byte[numColumns][];
    byte[][] labels = new byte[numColumns][];
    int[] schemaNames = new int[numColumns];
    int[] tableNames = new int[numColumns];
    int[] typesNames = new int[numColumns];
    i = 0;
    // First pass over columns: fills each column's dictionary indexes and inline name bytes, and
    // sums in reservedMetadata the variable bytes still to be written. A dictionary string adds to
    // the sum only the first time it appears.
    for (ColumnMetaData column : s.columns) {
      reservedMetadata +=
          insertDictionaryString(stringDictionary, stringArray,
              column.catalogName, catalogNames, i);
      reservedMetadata +=
          insertDictionaryString(stringDictionary, stringArray,
              column.columnClassName, columnClassNames, i);
      reservedMetadata +=
          insertByteArrayString(columnNames, i, column.columnName);
      reservedMetadata += insertByteArrayString(labels, i, column.label);
      reservedMetadata +=
          insertDictionaryString(stringDictionary, stringArray,
              column.schemaName, schemaNames, i);
      reservedMetadata +=
          insertDictionaryString(stringDictionary, stringArray,
              column.tableName, tableNames, i);
      reservedMetadata +=
          insertDictionaryString(stringDictionary, stringArray, column.type.name
              , typesNames, i);
      i++;
    }
    int metadataFixedSize = COLUMN_METADATA_FIXED_SIZE * numColumns;
    // This sum must stay in step with the writes below: writing more than it raises
    // BufferOverflowException, and writing less leaves zero bytes at the end of the returned
    // array.
    ByteBuffer byteBuffer = ByteBuffer
        .allocate(sql.length + 4 + className.length + 4 + 4 + fieldNamesSize
                + fieldNames.length * 4 + 4 + 4 + parametersSize
                + numParameters * PARAMETER_FIXED_SIZE + 4 + reservedMetadata
                + metadataFixedSize + 4 + 4
        );
    TranslationUtils.translateByteArray(byteBuffer, sql);
    TranslationUtils.translateByteArray(byteBuffer, className);
    byteBuffer.putInt(style);
    byteBuffer.putInt(fieldNames.length);
    for (byte[] fieldname : fieldNames) {
      TranslationUtils.translateByteArray(byteBuffer, fieldname);
    }
    byteBuffer.putInt(statementType);
    byteBuffer.putInt(numParameters);
    i = 0;
    for (AvaticaParameter parameter : s.parameters) {
      TranslationUtils.translateByteArray(byteBuffer, parametersClass[i]);
      TranslationUtils.translateByteArray(byteBuffer, parametersName[i]);
      TranslationUtils.translateByteArray(byteBuffer, parametersType[i]);
      byteBuffer.putInt(parameter.parameterType);
      byteBuffer.putInt(parameter.precision);
      byteBuffer.putInt(parameter.scale);
      TranslationUtils.translateBoolean(byteBuffer, parameter.signed);
      i++;
    }
    // The dictionary goes out before the columns so parseSignature has every string in hand when
    // it meets the column indexes.
    byteBuffer.putInt(stringArray.size());
    for (byte[] bytes : stringArray) {
      TranslationUtils.translateByteArray(byteBuffer, bytes);
    }
    byteBuffer.putInt(numColumns);
    i = 0;
    // Second pass writes each column in the exact field order parseSignature reads.
    // Dictionary-backed names appear as int indexes, -1 standing for null, while the column name
    // and label are written inline.
    for (ColumnMetaData column : s.columns) {
      byteBuffer.putInt(column.type.rep.ordinal());
      byteBuffer.putInt(column.type.id);
      byteBuffer.putInt(column.displaySize);
      byteBuffer.putInt(column.nullable);
      byteBuffer.putInt(column.ordinal);
      byteBuffer.putInt(column.precision);
      byteBuffer.putInt(column.scale);
      TranslationUtils.translateBoolean(byteBuffer, column.autoIncrement);
      TranslationUtils.translateBoolean(byteBuffer, column.caseSensitive);
      TranslationUtils.translateBoolean(byteBuffer, column.currency);
      TranslationUtils.translateBoolean(byteBuffer, column.definitelyWritable);
      TranslationUtils.translateBoolean(byteBuffer, column.readOnly);
      TranslationUtils.translateBoolean(byteBuffer, column.searchable);
      TranslationUtils.translateBoolean(byteBuffer, column.signed);
      TranslationUtils.translateBoolean(byteBuffer, column.writable);
      byteBuffer.putInt(catalogNames[i]);
      byteBuffer.putInt(columnClassNames[i]);
      TranslationUtils.translateByteArray(byteBuffer, columnNames[i]);
      TranslationUtils.translateByteArray(byteBuffer, labels[i]);
      byteBuffer.putInt(schemaNames[i]);
      byteBuffer.putInt(tableNames[i]);
      byteBuffer.putInt(typesNames[i]);
      i++;
    }
    return byteBuffer.array();
  }

  /**
   * Stores the string's bytes at index and returns only their length, without the extra four bytes
   * that insertDictionaryString adds for a new entry.
   */
  private int insertByteArrayString(byte[][] valuesArray, int index,
      String value) {
    valuesArray[index] = value.getBytes();
    return valuesArray[index].length;
  }

  /**
   * Records in positionsArray[index] where value sits in the shared dictionary and returns the
   * bytes this adds to the output. Null gives position -1 and 0 bytes; a new string is appended
   * and costs its length plus 4; a repeat reuses its position and costs 0. Table names "T", "T",
   * null across three columns give positions 0, 0, -1 and sizes 5, 0, 0.
   */
  private int insertDictionaryString(Map<String, Integer> dictionary,
      List<byte[]> valuesArray, String value, int[] positionsArray, int index) {
    if (value == null) {
      positionsArray[index] = -1;
      return 0;
    }
    int size = 0;
    Integer dictionaryPosition = dictionary.get(value);
    if (dictionaryPosition == null) {
      byte[] valueBytes = value.getBytes();
      valuesArray.add(valueBytes);
      dictionaryPosition = valuesArray.size() - 1;
      dictionary.put(value, dictionaryPosition);
      size = valueBytes.length + 4;
    }
    positionsArray[index] = dictionaryPosition;
    return size;
  }

  /**
   * Inverse of insertDictionaryString: a negative index, as written for null, yields null; other
   * indexes must fall within the dictionary read earlier.
   */
  private String retrieveDictionaryString(String[] values, int index) {
    if (index < 0) {
      return null;
    }
    return values[index];
  }

  /**
   * ClassNotFoundException can come from loading the cursor class named inside the signature.
   */
  private PrepareResponse parsePrepareResponse(ByteBuffer byteBuffer)
      throws ClassNotFoundException {
    String serverAddress = TranslationUtils.getString(byteBuffer);
    RpcMetadataResponse metaData = new RpcMetadataResponse(serverAddress);
    StatementHandle handle = parseStatementHandle(byteBuffer);
    return new PrepareResponse(handle, metaData);
  }

  private StatementHandle parseStatementHandle(ByteBuffer byteBuffer)
      throws ClassNotFoundException {
    String connectionId = TranslationUtils.getString(byteBuffer);
    int id = byteBuffer.getInt();
    Signature signature = parseSignature(byteBuffer);
    return new StatementHandle(connectionId, id, signature);
  }

  private Signature parseSignature(ByteBuffer byteBuffer)
      throws ClassNotFoundException {
    // A non-positive leading int means no signature follows, and null is returned.
    int length = byteBuffer.getInt();
    if (length <= 0) {
      return null;
    }
    String sql = TranslationUtils.getString(byteBuffer);
    String className = TranslationUtils.getString(byteBuffer);
    int style = byteBuffer.getInt();
    String[] fieldNames = new String[byteBuffer.getInt()];
    for (int i = 0; i < fieldNames.length; i++) {
      fieldNames[i] = TranslationUtils.getString(byteBuffer);
    }
    int statementType = byteBuffer.getInt();
    AvaticaParameter[] parameters = new AvaticaParameter[byteBuffer.getInt()];
    for (int i = 0; i < parameters.length; i++) {
      String parameterClassName = TranslationUtils.getString(byteBuffer);
      String parameterName = TranslationUtils.getString(byteBuffer);
      String parameterTypeName = TranslationUtils.getString(byteBuffer);
      int parameterType = byteBuffer.getInt();
      int precision = byteBuffer.getInt();
      int scale = byteBuffer.getInt();
      boolean signed = TranslationUtils.getBoolean(byteBuffer);
      parameters[i] = new AvaticaParameter(signed, precision, scale,
          parameterType, parameterTypeName, parameterClassName, parameterName);
    }
    String[] dictionary = new String[byteBuffer.getInt()];
    for (int i = 0; i < dictionary.length; i++) {
      dictionary[i] = TranslationUtils.getString(byteBuffer);
    }
    // Rep values are fetched once and indexed by the ordinal the writer put out; an ordinal
    // outside the array raises ArrayIndexOutOfBoundsException.
    Rep[] reps = Rep.values();
    ColumnMetaData[] columns = new ColumnMetaData[byteBuffer.getInt()];
    for (int i = 0; i < columns.length; i++) {
      Rep rep = reps[byteBuffer.getInt()];
      int typeId = byteBuffer.getInt();
      int displaySize = byteBuffer.getInt();
      int nullable = byteBuffer.getInt();
      int ordinal = byteBuffer.getInt();
      int precision = byteBuffer.getInt();
      int scale = byteBuffer.getInt();
      boolean autoIncrement = TranslationUtils.getBoolean(byteBuffer);
      boolean caseSensitive = TranslationUtils.getBoolean(byteBuffer);
      boolean currency = TranslationUtils.getBoolean(byteBuffer);
      boolean definitelyWritable = TranslationUtils.getBoolean(byteBuffer);
      boolean readOnly = TranslationUtils.getBoolean(byteBuffer);
      boolean searchable = TranslationUtils.getBoolean(byteBuffer);
      boolean signed = TranslationUtils.getBoolean(byteBuffer);
      boolean writable = TranslationUtils.getBoolean(byteBuffer);
      // Dictionary-backed names arrive as indexes into the dictionary read above, with the inline
      // column name and label between them, matching the writer's order.
      String catalogName = retrieveDictionaryString(dictionary,
          byteBuffer.getInt());
      String columnClassName = retrieveDictionaryString(dictionary,
          byteBuffer.getInt());
      String columnName = TranslationUtils.getString(byteBuffer);
      String label = TranslationUtils.getString(byteBuffer);
      String schemaName = retrieveDictionaryString(dictionary,
          byteBuffer.getInt());
      String tableName = retrieveDictionaryString(dictionary,
          byteBuffer.getInt());
      String typeName = retrieveDictionaryString(dictionary, byteBuffer.getInt
          ());
      // Only type id, name and rep travel on the wire, so every column type comes back as a
      // ScalarType whatever AvaticaType subclass was serialized.
      AvaticaType type = new ScalarType(typeId, typeName, rep);
      ColumnMetaData columnMetaData = new ColumnMetaData(ordinal, autoIncrement,
          caseSensitive, searchable, currency, nullable, signed, displaySize,
          label, columnName, schemaName, precision, scale, tableName,
          catalogName, type, readOnly, writable, definitelyWritable,
          columnClassName);
      columns[i] = columnMetaData;
    }
    // Class.forName loads the cursor class in this JVM, so it must be present on the receiving
    // side or ClassNotFoundException results; ordinals index Style and StatementType the same way
    // as Rep.
    CursorFactory cursorFactory = CursorFactory.create(Style.values()[style],
        className == null ? null : Class.forName(className),
        fieldNames.length == 0 ? null : Arrays.asList(fieldNames));
    return Signature
        .create(Arrays.asList(columns), sql, Arrays.asList(parameters),
            cursorFactory, StatementType.values()[statementType]);
  }

  @Override
  public Response parseResponse(byte[] response) throws IOException {
    // ClassNotFoundException from the cursor class lookup is wrapped in IOException to fit the
    // interface's throws clause.
    if (equalsPrefix(PREPARE_HEADER, response)) {
      ByteBuffer byteBuffer = ByteBuffer
          .wrap(response, PREPARE_HEADER.length,
              response.length - PREPARE_HEADER.length);
      try {
        return parsePrepareResponse(byteBuffer);
      } catch (ClassNotFoundException e) {
        throw new IOException(e);
      }
    }
    return delegate.parseResponse(response);
  }
}
