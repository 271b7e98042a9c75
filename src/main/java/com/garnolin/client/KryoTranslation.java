/*
 * Translates Avatica remote requests and responses to and from bytes. Prepare, execute,
 * prepare-and-execute, fetch and close-statement messages use hand-written Kryo serializers, and
 * every other message goes to LxProtobufTranslationImpl. Each Kryo-encoded message starts with a
 * seven-byte header that names its kind; the parse methods match that header to choose a
 * serializer and otherwise pass the bytes to the delegate. Serializers nest: responses write
 * result sets, which write signatures and frames, which write rows, and a signature first writes a
 * string dictionary that its columns and parameters refer to by index. The thread-local queryId
 * decides whether frame rows are written inline or only as an id, with the rows then taken from
 * MuxedTcpClient.recvExtra.
 */
package com.garnolin.client;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.KryoException;
import com.esotericsoftware.kryo.Registration;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.esotericsoftware.kryo.util.DefaultClassResolver;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kv.LEndian;
import kv.Tpl;

import org.apache.calcite.avatica.AvaticaParameter;
import org.apache.calcite.avatica.ColumnMetaData;
import org.apache.calcite.avatica.Meta;
import org.apache.calcite.avatica.remote.KryoPrepareAndExecuteRequest;
import org.apache.calcite.avatica.remote.KryoPrepareAndExecuteResponse;
import org.apache.calcite.avatica.remote.LxProtobufTranslationImpl;
import org.apache.calcite.avatica.remote.ProtobufTranslation;
import org.apache.calcite.avatica.remote.Service;
import org.apache.calcite.avatica.remote.TypedValue;

/**
 * Writer and reader must agree exactly on headers and field layouts, because each read method
 * takes fields back in the order the matching write put them, with no tags or lengths to skip
 * unknown fields.
 */
public class KryoTranslation implements ProtobufTranslation {
    /**
     * Per-thread switch for RowsSerializer.write, where a value above zero is written in place of
     * the rows. The execute, prepare-and-execute and fetch request readers store 0, and the
     * matching response writers store -1 after writing, so none of the values this class stores
     * takes the id path.
     */
    public static ThreadLocal<Integer> queryId;
    public static ThreadLocal<Integer> sfd2;
    /**
     * Seven-byte message markers that differ only in the fourth byte (4 to 8), which is where
     * equalsPrefix tells them apart; each request kind shares its marker with its response kind.
     */
    private static final byte[] PREPARE_HEADER = new byte[]{1, 2, 3, 4, 3, 2, 1};
    private static final byte[] EXECUTE_HEADER = new byte[]{1, 2, 3, 5, 3, 2, 1};
    private static final byte[] CLOSE_PS_HEADER = new byte[]{1, 2, 3, 6, 3, 2, 1};
    private static final byte[] PREPARE_AND_EXECUTE_HEADER = new byte[]{1, 2, 3, 7, 3, 2, 1};
    private static final byte[] FETCH_HEADER = new byte[]{1, 2, 3, 8, 3, 2, 1};
    /**
     * One Kryo per thread for each translation object, since Kryo instances are not thread-safe
     * and the nested serializers call back into the instance that invoked them.
     */
    private ThreadLocal<Kryo> kryo;
    /**
     * Receives every message type the serialize methods do not recognise and every byte array that
     * starts with no known header.
     */
    private ProtobufTranslation delegate;

    static{
        // Both values start at -1 on every thread until something stores another value.
        queryId = ThreadLocal.withInitial(() -> -1);
        sfd2 = ThreadLocal.withInitial(() -> -1);
    }

    /**
     * Returns this thread's Kryo and builds it on first use. The registrations made here limit
     * which classes can travel through writeClassAndObject and writeClass: TypedValue values,
     * CursorFactory classes and row cells with code 100.
     */
    private Kryo getKryoInstance() {
        Kryo instance = kryo.get();
        if(instance == null){
            // A class that is not registered is refused, whichever side names it, instead of being
            // taken by the name the bytes carry.
            instance = new Kryo(new DefaultClassResolver() {
                public Registration registerImplicit(Class type) {
                    throw new KryoException("Class is not registered: " + type.getName());
                }
            }, null);
            // ByteBuffer.allocate returns a concrete subclass, and that exact runtime class is
            // registered because Kryo looks registrations up by an object's actual class, not by
            // the abstract ByteBuffer.
            instance.register(ByteBuffer.allocate(0).getClass(), ByteBufferSerializer.INSTANCE);
            // Besides the primitives and String that Kryo registers, values of these classes are
            // taken; they still travel by class name.
            for (Class<?> c : new Class<?>[]{BigDecimal.class, byte[].class, String[].class,
                    java.sql.Date.class, java.sql.Time.class, java.sql.Timestamp.class}) {
                // Each class gets Kryo's default serializer, so the byte layout of these values is
                // whatever that serializer produces.
                instance.getClassResolver().register(
                        new Registration(c, instance.getDefaultSerializer(c), DefaultClassResolver.NAME));
            }
            // Because registration is optional, a class with no entry goes to the overridden
            // registerImplicit and fails there with its KryoException naming the class.
            instance.setRegistrationRequired(false);
            instance.setWarnUnregisteredClasses(true);
            kryo.set(instance);
        }

        return instance;
    }

    /**
     * The thread-local starts empty, so the first getKryoInstance call on each thread finds null
     * and builds that thread's Kryo.
     */
    public KryoTranslation() {
        this.delegate = new LxProtobufTranslationImpl();
        this.kryo = new ThreadLocal();
    }

    /**
     * Each recognised response becomes its header followed by its serializer's bytes. An Output
     * with maximum -1 grows past its starting size, so 1024 or 2048 only sets the first
     * allocation. Any other response, including null (instanceof is false), goes to the delegate.
     */
    public byte[] serializeResponse(Service.Response response) throws IOException {
        if(response instanceof Service.PrepareResponse){
            try {
                Output output = new Output(1024, -1);
                output.write(PREPARE_HEADER);
                this.getKryoInstance().writeObject(output, response, PrepareResponseSerializer.INSTANCE);
                return output.toBytes();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        } else if (response instanceof KryoPrepareAndExecuteResponse) {
            try {
                Output output = new Output(1024, -1);
                output.write(PREPARE_AND_EXECUTE_HEADER);
                this.getKryoInstance().writeObject(output, response, ExecuteResponseSerializer.PREPARE_AND_EXECUTE_INSTANCE);
                return output.toBytes();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        } else if(response instanceof Service.ExecuteResponse){
            try {
                Output output = new Output(1024, -1);
                output.write(EXECUTE_HEADER);
                this.getKryoInstance().writeObject(output, response, ExecuteResponseSerializer.INSTANCE);
                return output.toBytes();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        } else if(response instanceof Service.FetchResponse){
            // Unlike the other branches, a runtime failure here propagates without being printed.
            Output output = new Output(2048, -1);
            output.write(FETCH_HEADER);
            this.getKryoInstance().writeObject(output, response, FetchResponseSerializer.INSTANCE);
            return output.toBytes();
        } else if(response instanceof Service.CloseStatementResponse){
            try {
                // Sized as the header, four more bytes and two per address character; a
                // 10-character address gives 7 + 4 + 20 = 31. This is only a starting size, since
                // the Output grows as needed.
                int outlength = CLOSE_PS_HEADER.length + 4;
                if(((Service.CloseStatementResponse)response).rpcMetadata != null)
                    outlength += ((Service.CloseStatementResponse)response).rpcMetadata.serverAddress.length() * 2;
                Output output = new Output(outlength, -1);
                output.write(CLOSE_PS_HEADER);
                this.getKryoInstance().writeObject(output, response, CloseStatementResponseSerializer.INSTANCE);
                return output.toBytes();
            } catch (RuntimeException e) {
                e.printStackTrace();
                throw e;
            }
        }
        return this.delegate.serializeResponse(response);
    }

    /**
     * Mirrors serializeResponse for requests: the header lets the reading side pick the kind, the
     * serializer fixes the field order, and any other request goes to the delegate.
     */
    public byte[] serializeRequest(Service.Request request) throws IOException {
        if(request instanceof Service.PrepareRequest){
            Output output = new Output(1024, -1);
            output.write(PREPARE_HEADER);
            this.getKryoInstance().writeObject(output, request, PrepareRequestSerializer.INSTANCE);
            return output.toBytes();
        } else if(request instanceof Service.ExecuteRequest){
            Output output = new Output(1024, -1);
            output.write(EXECUTE_HEADER);
            this.getKryoInstance().writeObject(output, request, ExecuteRequestSerializer.INSTANCE);
            return output.toBytes();
        } else if(request instanceof Service.CloseStatementRequest){
            Output output = new Output(1024, -1);
            output.write(CLOSE_PS_HEADER);
            this.getKryoInstance().writeObject(output, request, CloseStatementRequestSerializer.INSTANCE);
            return output.toBytes();
        } else if(request instanceof Service.PrepareAndExecuteRequest) {
            Output output = new Output(1024, -1);
            output.write(PREPARE_AND_EXECUTE_HEADER);
            this.getKryoInstance().writeObject(output, request, PrepareAndExecuteRequestSerializer.INSTANCE);
            return output.toBytes();
        } else if(request instanceof Service.FetchRequest) {
            Output output = new Output(1024, -1);
            output.write(FETCH_HEADER);
            this.getKryoInstance().writeObject(output, request, FetchRequestSerializer.INSTANCE);
            return output.toBytes();
        }
        return this.delegate.serializeRequest(request);
    }

    /**
     * Each Input starts right after the seven-byte header and spans the rest of the array. Any
     * array whose first seven bytes equal a header is decoded here, whatever produced it, and a
     * prepare-and-execute request comes back as a KryoPrepareAndExecuteRequest.
     */
    public Service.Request parseRequest(byte[] bytes) throws IOException {
        if(this.equalsPrefix(PREPARE_HEADER, bytes)){
            Input input = new Input(bytes, PREPARE_HEADER.length, bytes.length - PREPARE_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.PrepareRequest.class, PrepareRequestSerializer.INSTANCE);
        } else if(this.equalsPrefix(EXECUTE_HEADER, bytes)){
            Input input = new Input(bytes, EXECUTE_HEADER.length, bytes.length - EXECUTE_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.ExecuteRequest.class, ExecuteRequestSerializer.INSTANCE);
        } else if(this.equalsPrefix(CLOSE_PS_HEADER, bytes)){
            Input input = new Input(bytes, CLOSE_PS_HEADER.length, bytes.length - CLOSE_PS_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.CloseStatementRequest.class, CloseStatementRequestSerializer.INSTANCE);
        } else if(this.equalsPrefix(PREPARE_AND_EXECUTE_HEADER, bytes)){
            Input input = new Input(bytes, PREPARE_AND_EXECUTE_HEADER.length, bytes.length - PREPARE_AND_EXECUTE_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.PrepareAndExecuteRequest.class, PrepareAndExecuteRequestSerializer.INSTANCE);
        } else if(this.equalsPrefix(FETCH_HEADER, bytes)){
            Input input = new Input(bytes, FETCH_HEADER.length, bytes.length - FETCH_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.FetchRequest.class, FetchRequestSerializer.INSTANCE);
        }
        return this.delegate.parseRequest(bytes);
    }

    /**
     * Null yields null before any header test. The prepare-and-execute header is read with the
     * serializer variant that expects a signature in each result set, and the result is built as a
     * plain ExecuteResponse.
     */
    public Service.Response parseResponse(byte[] bytes) throws IOException {
        if (null == bytes) {
            return null;
        }

        if(this.equalsPrefix(PREPARE_HEADER, bytes)){
            Input input = new Input(bytes, PREPARE_HEADER.length, bytes.length - PREPARE_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.PrepareResponse.class, PrepareResponseSerializer.INSTANCE);
        } else if(this.equalsPrefix(EXECUTE_HEADER, bytes)){
            Input input = new Input(bytes, EXECUTE_HEADER.length, bytes.length - EXECUTE_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.ExecuteResponse.class, ExecuteResponseSerializer.INSTANCE);
        } else if(this.equalsPrefix(PREPARE_AND_EXECUTE_HEADER, bytes)){
            Input input = new Input(bytes, PREPARE_AND_EXECUTE_HEADER.length, bytes.length - PREPARE_AND_EXECUTE_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.ExecuteResponse.class, ExecuteResponseSerializer.PREPARE_AND_EXECUTE_INSTANCE);
        } else if(this.equalsPrefix(FETCH_HEADER, bytes)){
            Input input = new Input(bytes, FETCH_HEADER.length, bytes.length - FETCH_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.FetchResponse.class, FetchResponseSerializer.INSTANCE);
        } else if(this.equalsPrefix(CLOSE_PS_HEADER, bytes)){
            Input input = new Input(bytes, CLOSE_PS_HEADER.length, bytes.length - CLOSE_PS_HEADER.length);
            return this.getKryoInstance().readObject(input, Service.CloseStatementResponse.class, CloseStatementResponseSerializer.INSTANCE);
        }
        return this.delegate.parseResponse(bytes);
    }

    /**
     * Compares the first prefix.length bytes and stops at the first mismatch, and arrays shorter
     * than the prefix, empty ones included, never match. For example, {1,2,3,5,3,2,1,...} fails
     * PREPARE_HEADER at index 3 and matches EXECUTE_HEADER.
     */
    private boolean equalsPrefix(byte[] prefix, byte[] bytes) {
        if(bytes.length < prefix.length){
            return false;
        }
        boolean equals = true;
        for(int i = 0; i < prefix.length && equals; i++){
            equals = prefix[i] == bytes[i];
        }
        return equals;
    }

    /**
     * Layout: the connection id string, then the statement id as a variable-length int.
     */
    private static class CloseStatementRequestSerializer extends Serializer<Service.CloseStatementRequest> {
        private static final KryoTranslation.CloseStatementRequestSerializer INSTANCE = new KryoTranslation.CloseStatementRequestSerializer();

        private CloseStatementRequestSerializer() {
        }

        public void write(Kryo kryo, Output output, Service.CloseStatementRequest object) {
            output.writeString(object.connectionId);
            output.writeInt(object.statementId, true);
        }

        public Service.CloseStatementRequest read(Kryo kryo, Input input, Class<? extends Service.CloseStatementRequest> type) {
            // Java evaluates constructor arguments left to right, so the reads run in the order
            // they were written; every read method in this class relies on this, and reordering
            // arguments would misread the stream.
            return new Service.CloseStatementRequest(input.readString(), input.readInt(true));
        }
    }

    private static class CloseStatementResponseSerializer extends Serializer<Service.CloseStatementResponse> {
        private static final KryoTranslation.CloseStatementResponseSerializer INSTANCE = new KryoTranslation.CloseStatementResponseSerializer();

        private CloseStatementResponseSerializer() {
        }

        /**
         * Only the server address is sent. A missing rpcMetadata is written as an empty string, so
         * the reader always builds an RpcMetadataResponse, with address "" in that case.
         */
        public void write(Kryo kryo, Output output, Service.CloseStatementResponse object) {
            if(object.rpcMetadata == null)
                output.writeString("");
            else
                output.writeString(object.rpcMetadata.serverAddress);
        }

        public Service.CloseStatementResponse read(Kryo kryo, Input input, Class<? extends Service.CloseStatementResponse> type) {
            return new Service.CloseStatementResponse(new Service.RpcMetadataResponse(input.readString()));
        }
    }

    /**
     * Used by every response serializer for its trailing metadata, with the address string as its
     * only field.
     */
    private static class RpcMetadataResponseSerializer extends Serializer<Service.RpcMetadataResponse> {
        private static final KryoTranslation.RpcMetadataResponseSerializer INSTANCE = new KryoTranslation.RpcMetadataResponseSerializer();

        private RpcMetadataResponseSerializer() {
        }

        public void write(Kryo kryo, Output output, Service.RpcMetadataResponse object) {
            output.writeString(object.serverAddress);
        }

        public Service.RpcMetadataResponse read(Kryo kryo, Input input, Class<? extends Service.RpcMetadataResponse> type) {
            return new Service.RpcMetadataResponse(input.readString());
        }
    }

    private static class FetchRequestSerializer extends Serializer<Service.FetchRequest> {
        private static final KryoTranslation.FetchRequestSerializer INSTANCE = new KryoTranslation.FetchRequestSerializer();

        private FetchRequestSerializer() {
        }

        /**
         * The offset is a variable-length long, while fetchMaxRowCount is a fixed four-byte int;
         * read must use the same widths, or every later field shifts.
         */
        public void write(Kryo kryo, Output output, Service.FetchRequest object) {
            output.writeString(object.connectionId);
            output.writeInt(object.statementId, true);
            output.writeLong(object.offset, true);
            output.writeInt(object.fetchMaxRowCount);
        }

        public Service.FetchRequest read(Kryo kryo, Input input, Class<? extends Service.FetchRequest> type) {
            // Stores 0 on the thread that decodes the request, and RowsSerializer.write treats 0
            // the same as -1, writing rows inline.
            queryId.set(0);
            return new Service.FetchRequest(input.readString(), input.readInt(true), input.readLong(true), input.readInt());
        }
    }

    private static class FetchResponseSerializer extends Serializer<Service.FetchResponse> {
        private static KryoTranslation.FetchResponseSerializer INSTANCE = new KryoTranslation.FetchResponseSerializer();

        private FetchResponseSerializer() {
        }

        /**
         * Frame first, then the two flags, then metadata, and a null rpcMetadata is replaced by
         * one with an empty address, so the reader never gets null there.
         */
        public void write(Kryo kryo, Output output, Service.FetchResponse object) {
            kryo.writeObject(output, object.frame, FrameSerializer.INSTANCE);
            output.writeBoolean(object.missingStatement);
            output.writeBoolean(object.missingResults);
            if(object.rpcMetadata == null)
                kryo.writeObject(output, new Service.RpcMetadataResponse(""), KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
            else
                kryo.writeObject(output, object.rpcMetadata, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
            // Cleared only after the whole response is written; if a write throws part-way, the
            // earlier value stays on this thread.
            queryId.set(-1);
        }

        public Service.FetchResponse read(Kryo kryo, Input input, Class<? extends Service.FetchResponse> type) {
            return new Service.FetchResponse(kryo.readObject(input, Meta.Frame.class, FrameSerializer.INSTANCE), input.readBoolean(), input.readBoolean(), kryo.readObject(input, Service.RpcMetadataResponse.class, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE));
        }
    }

    private static class PrepareAndExecuteRequestSerializer extends Serializer<Service.PrepareAndExecuteRequest> {
        private static final KryoTranslation.PrepareAndExecuteRequestSerializer INSTANCE = new KryoTranslation.PrepareAndExecuteRequestSerializer();

        private PrepareAndExecuteRequestSerializer() {
        }

        /**
         * maxRowCount is a variable-length long and maxRowsInFirstFrame a variable-length int;
         * negative values such as -1 still round-trip but take the widest encoded form.
         */
        public void write(Kryo kryo, Output output, Service.PrepareAndExecuteRequest object) {
            output.writeString(object.connectionId);
            output.writeInt(object.statementId, true);
            output.writeString(object.sql);
            output.writeLong(object.maxRowCount, true);
            output.writeInt(object.maxRowsInFirstFrame, true);
        }

        public Service.PrepareAndExecuteRequest read(Kryo kryo, Input input, Class<? extends Service.PrepareAndExecuteRequest> type) {
            // Sets the thread's value to 0 before decoding, as the fetch and execute request
            // readers do.
            queryId.set(0);
            return new KryoPrepareAndExecuteRequest(input.readString(), input.readInt(true), input.readString(), input.readLong(true), input.readInt(true));
        }
    }

    private static class PrepareRequestSerializer extends Serializer<Service.PrepareRequest> {
        private static final KryoTranslation.PrepareRequestSerializer INSTANCE = new KryoTranslation.PrepareRequestSerializer();

        private PrepareRequestSerializer() {
        }

        /**
         * The connection id, the SQL text and a variable-length maximum row count, read back in
         * that order.
         */
        public void write(Kryo kryo, Output output, Service.PrepareRequest object) {
            output.writeString(object.connectionId);
            output.writeString(object.sql);
            output.writeLong(object.maxRowCount, true);
        }

        public Service.PrepareRequest read(Kryo kryo, Input input, Class<? extends Service.PrepareRequest> type) {
            return new Service.PrepareRequest(input.readString(), input.readString(), input.readLong(true));
        }
    }

    private static class PrepareResponseSerializer extends Serializer<Service.PrepareResponse> {
        private static final KryoTranslation.PrepareResponseSerializer INSTANCE = new KryoTranslation.PrepareResponseSerializer();

        private PrepareResponseSerializer() {
        }

        /**
         * The statement handle uses the non-nullable variant, so its signature must be present;
         * the metadata follows, with an empty address written when none is set.
         */
        public void write(Kryo kryo, Output output, Service.PrepareResponse object) {
            kryo.writeObject(output, object.statement, StatementHandleSerializer.INSTANCE_NOT_NULLABLE);
            if(object.rpcMetadata == null)
                kryo.writeObject(output, new Service.RpcMetadataResponse(""), KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
            else
                kryo.writeObject(output, object.rpcMetadata, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
        }

        public Service.PrepareResponse read(Kryo kryo, Input input, Class<? extends Service.PrepareResponse> type) {
            return new Service.PrepareResponse(kryo.readObject(input, Meta.StatementHandle.class, StatementHandleSerializer.INSTANCE_NOT_NULLABLE), kryo.readObject(input, Service.RpcMetadataResponse.class, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE));
        }
    }

    /**
     * The two shared instances differ only in how the signature is framed. The nullable one writes
     * a null marker first and may carry no signature, while the other writes the signature bare
     * and needs one. Writer and reader must use the same instance: prepare responses use the
     * non-nullable one and execute requests the nullable one.
     */
    private static class StatementHandleSerializer extends Serializer<Meta.StatementHandle> {
        private static final KryoTranslation.StatementHandleSerializer INSTANCE_NULLABLE = new KryoTranslation.StatementHandleSerializer(true);
        private static final KryoTranslation.StatementHandleSerializer INSTANCE_NOT_NULLABLE = new KryoTranslation.StatementHandleSerializer(false);
        private boolean signatureNullable;

        public StatementHandleSerializer(boolean signatureNullable) {
            this.signatureNullable = signatureNullable;
        }

        public void write(Kryo kryo, Output output, Meta.StatementHandle object) {
            output.writeString(object.connectionId);
            output.writeInt(object.id, true);
            if(this.signatureNullable)
                kryo.writeObjectOrNull(output, object.signature, SignatureSerializer.INSTANCE);
            else
                kryo.writeObject(output, object.signature, SignatureSerializer.INSTANCE);
        }

        public Meta.StatementHandle read(Kryo kryo, Input input, Class<? extends Meta.StatementHandle> type) {
            return new Meta.StatementHandle(input.readString(), input.readInt(true), this.signatureNullable ? kryo.readObjectOrNull(input, Meta.Signature.class, SignatureSerializer.INSTANCE) : kryo.readObject(input, Meta.Signature.class, SignatureSerializer.INSTANCE));
        }
    }

    /**
     * Writes a string dictionary first, then the columns, the SQL, the parameters, the cursor
     * factory and an optional statement type. Columns and parameters carry dictionary indices
     * instead of repeating schema, table, catalog, class and type names. The dictionary must come
     * first because the reader builds its array before it decodes any column.
     */
    private static class SignatureSerializer extends Serializer<Meta.Signature> {
        private static final KryoTranslation.SignatureSerializer INSTANCE = new KryoTranslation.SignatureSerializer();

        private SignatureSerializer() {
        }

        public void write(Kryo kryo, Output output, Meta.Signature object) {
            // A fresh dictionary for each signature, shared by the column and parameter
            // serializers built on it, so indices are local to one signature.
            Dictionary dictionary = new Dictionary();
            KryoTranslation.ColumnMetaDataSerializer columnMetaDataSerializer = new KryoTranslation.ColumnMetaDataSerializer(dictionary);
            KryoTranslation.AvaticaParameterSerializer avaticaParameterSerializer = new KryoTranslation.AvaticaParameterSerializer(dictionary);
            // Every string the column and parameter writers will look up is entered here first. A
            // string first met during writeColumns would get an index beyond the list already
            // written, and the reader's array would not hold it.
            this.fillDictionary(object.columns, object.parameters, columnMetaDataSerializer, avaticaParameterSerializer);
            this.writeDictionary(dictionary, kryo, output);
            this.writeColumns(object.columns, kryo, output, columnMetaDataSerializer);
            output.writeString(object.sql);
            this.writeParameters(object.parameters, kryo, output, avaticaParameterSerializer);
            kryo.writeObject(output, object.cursorFactory, CursorFactorySerializer.INSTANCE);
            kryo.writeObjectOrNull(output, object.statementType, KryoTranslation.StatementTypeSerializer.INSTANCE);
        }


        /**
         * Rebuilds the dictionary as a plain array and hands it to fresh column and parameter
         * serializers before any column is decoded, so their getString calls can resolve indices.
         */
        public Meta.Signature read(Kryo kryo, Input input, Class<? extends Meta.Signature> type) {
            KryoTranslation.Dictionary dictionary = this.readDictionary(kryo, input);
            KryoTranslation.ColumnMetaDataSerializer columnMetaDataSerializer = new KryoTranslation.ColumnMetaDataSerializer(dictionary);
            KryoTranslation.AvaticaParameterSerializer avaticaParameterSerializer = new KryoTranslation.AvaticaParameterSerializer(dictionary);
            return Meta.Signature.create(this.readColumns(kryo, input, columnMetaDataSerializer), input.readString(), this.readParameters(kryo, input, avaticaParameterSerializer), kryo.readObject(input, Meta.CursorFactory.class, CursorFactorySerializer.INSTANCE), kryo.readObjectOrNull(input, Meta.StatementType.class, KryoTranslation.StatementTypeSerializer.INSTANCE));
        }

        /**
         * Example: column A with schema "app", table "orders", no catalog, class
         * "java.lang.Integer" and type "INTEGER" yields indices 0 to 3, with the catalog staying
         * -1. Column B in the same table with "java.lang.String" and "VARCHAR" reuses 0 and 1 and
         * adds 4 and 5.
         */
        private void fillDictionary(List<ColumnMetaData> columns, List<AvaticaParameter> parameters, KryoTranslation.ColumnMetaDataSerializer columnMetaDataSerializer, KryoTranslation.AvaticaParameterSerializer avaticaParameterSerializer) {
            Iterator iterator = columns.iterator();

            while(iterator.hasNext()) {
                ColumnMetaData columnMetaData = (ColumnMetaData)iterator.next();
                columnMetaDataSerializer.fillDictionary(columnMetaData);
            }

            iterator = parameters.iterator();

            while(iterator.hasNext()) {
                AvaticaParameter avaticaParameter = (AvaticaParameter)iterator.next();
                avaticaParameterSerializer.fillDictionary(avaticaParameter);
            }

        }

        /**
         * A count as a variable-length int, then each string in list order, which is exactly the
         * index order getPosition assigned.
         */
        private void writeDictionary(Dictionary dictionary, Kryo kryo, Output output) {
            List<String> list = dictionary.getList();
            output.writeInt(list.size(), true);
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
                String value = (String)iterator.next();
                output.writeString(value);
            }

        }

        private void writeColumns(List<ColumnMetaData> columnsList, Kryo kryo, Output output, KryoTranslation.ColumnMetaDataSerializer columnMetaDataSerializer) {
            output.writeInt(columnsList.size(), true);
            Iterator iterator = columnsList.iterator();

            while(iterator.hasNext()) {
                ColumnMetaData columnMetaData = (ColumnMetaData)iterator.next();
                kryo.writeObject(output, columnMetaData, columnMetaDataSerializer);
            }

        }

        private void writeParameters(List<AvaticaParameter> parameterList, Kryo kryo, Output output, KryoTranslation.AvaticaParameterSerializer avaticaParameterSerializer) {
            output.writeInt(parameterList.size(), true);
            Iterator iterator = parameterList.iterator();

            while(iterator.hasNext()) {
                AvaticaParameter parameter = (AvaticaParameter)iterator.next();
                kryo.writeObject(output, parameter, avaticaParameterSerializer);
            }

        }

        /**
         * Index i of the array holds the i-th string written, so getString(i) returns the string
         * that getPosition mapped to i on the writing side.
         */
        private KryoTranslation.Dictionary readDictionary(Kryo kryo, Input input) {
            String[] values = new String[input.readInt(true)];

            for(int i = 0; i < values.length; ++i) {
                values[i] = input.readString();
            }

            return new KryoTranslation.Dictionary(values);
        }

        /**
         * A count followed by that many columns; a count of 0 yields an empty list.
         */
        private List<ColumnMetaData> readColumns(Kryo kryo, Input input, KryoTranslation.ColumnMetaDataSerializer columnMetaDataSerializer) {
            int size = input.readInt(true);
            ArrayList result = new ArrayList(size);

            for(int i = 0; i < size; ++i) {
                result.add(kryo.readObject(input, ColumnMetaData.class, columnMetaDataSerializer));
            }

            return result;
        }

        private List<AvaticaParameter> readParameters(Kryo kryo, Input input, KryoTranslation.AvaticaParameterSerializer avaticaParameterSerializer) {
            int size = input.readInt(true);
            ArrayList result = new ArrayList(size);

            for(int i = 0; i < size; ++i) {
                result.add(kryo.readObject(input, AvaticaParameter.class, avaticaParameterSerializer));
            }

            return result;
        }
    }

    /**
     * The style by ordinal, then a presence flag and the class, then a presence flag and the field
     * names. The class goes through kryo.writeClass and the names go as a String[] through Kryo's
     * default handling, so both depend on what getKryoInstance's resolver accepts; String[] is one
     * of the classes it registers.
     */
    private static class CursorFactorySerializer extends Serializer<Meta.CursorFactory> {
        private static final KryoTranslation.CursorFactorySerializer INSTANCE = new KryoTranslation.CursorFactorySerializer();

        private CursorFactorySerializer() {
        }

        public void write(Kryo kryo, Output output, Meta.CursorFactory object) {
            kryo.writeObject(output, object.style, KryoTranslation.StyleSerializer.INSTANCE);
            if(object.clazz == null) {
                output.writeBoolean(false);
            } else {
                output.writeBoolean(true);
                kryo.writeClass(output, object.clazz);
            }

            if(object.fieldNames == null) {
                output.writeBoolean(false);
            } else {
                output.writeBoolean(true);
                kryo.writeObject(output, object.fieldNames.toArray(new String[0]));
            }

        }

        public Meta.CursorFactory read(Kryo kryo, Input input, Class<? extends Meta.CursorFactory> type) {
            Meta.Style style = kryo.readObject(input, Meta.Style.class, KryoTranslation.StyleSerializer.INSTANCE);
            Class clazz = null;
            if(input.readBoolean()) {
                clazz = kryo.readClass(input).getType();
            }

            List fieldNames = null;
            if(input.readBoolean()) {
                // Arrays.asList gives a fixed-size list backed by the array just read.
                fieldNames = Arrays.asList((String[])kryo.readObject(input, (new String[0]).getClass()));
            }

            return Meta.CursorFactory.create(style, clazz, fieldNames);
        }
    }

    /**
     * Has two modes that must not be mixed. The no-argument constructor serves writing through
     * getPosition and getList, and the array constructor serves reading through getString; in each
     * mode the other mode's fields are null.
     */
    private static class Dictionary {
        private Map<String, Integer> map;
        private List<String> list;
        private String[] array;

        public Dictionary() {
            this.map = new HashMap();
            this.list = new LinkedList();
            this.array = null;
        }

        public Dictionary(String[] array) {
            this.map = null;
            this.list = null;
            this.array = array;
        }

        /**
         * Returns the index already given to value, or appends value and returns the list size
         * before appending, so equal strings always share one index. Null maps to -1 and is never
         * stored.
         */
        private int getPosition(String value) {
            if(value == null) {
                return -1;
            } else {
                Integer i = this.map.get(value);
                if(i == null) {
                    i = Integer.valueOf(this.list.size());
                    this.list.add(value);
                    this.map.put(value, i);
                }

                return i.intValue();
            }
        }

        /**
         * Negative positions map back to null, matching getPosition's -1. The -1 travels as a
         * variable-length int with positive optimisation and still reads back as -1, using five
         * bytes.
         */
        private String getString(int position) {
            return position < 0?null:this.array[position];
        }

        private List<String> getList() {
            return this.list;
        }
    }

    /**
     * Bound to one signature's dictionary, which it shares with its own AvaticaTypeSerializer, so
     * column strings and type names share one index space.
     */
    private static class ColumnMetaDataSerializer extends Serializer<ColumnMetaData> {
        private AvaticaTypeSerializer avaticaTypeSerializer;
        private KryoTranslation.Dictionary dictionary;

        public ColumnMetaDataSerializer(KryoTranslation.Dictionary dictionary) {
            this.dictionary = dictionary;
            this.avaticaTypeSerializer = new AvaticaTypeSerializer(dictionary);
        }

        /**
         * Must look up exactly the strings that write looks up; write's later getPosition calls
         * then only find existing indices and never extend the list.
         */
        public void fillDictionary(ColumnMetaData object) {
            this.dictionary.getPosition(object.schemaName);
            this.dictionary.getPosition(object.tableName);
            this.dictionary.getPosition(object.catalogName);
            this.dictionary.getPosition(object.columnClassName);
            this.avaticaTypeSerializer.fillDictionary(object.type);
        }

        /**
         * Label and column name are written inline rather than through the dictionary. The field
         * order here is the order of the ColumnMetaData constructor arguments in read, so any
         * change must be made in both places.
         */
        public void write(Kryo kryo, Output output, ColumnMetaData object) {
            output.writeInt(object.ordinal, true);
            output.writeBoolean(object.autoIncrement);
            output.writeBoolean(object.caseSensitive);
            output.writeBoolean(object.searchable);
            output.writeBoolean(object.currency);
            output.writeInt(object.nullable, true);
            output.writeBoolean(object.signed);
            output.writeInt(object.displaySize, true);
            output.writeString(object.label);
            output.writeString(object.columnName);
            output.writeInt(this.dictionary.getPosition(object.schemaName), true);
            output.writeInt(object.precision, true);
            output.writeInt(object.scale, true);
            output.writeInt(this.dictionary.getPosition(object.tableName), true);
            output.writeInt(this.dictionary.getPosition(object.catalogName), true);
            kryo.writeObject(output, object.type, this.avaticaTypeSerializer);
            output.writeBoolean(object.readOnly);
            output.writeBoolean(object.writable);
            output.writeBoolean(object.definitelyWritable);
            output.writeInt(this.dictionary.getPosition(object.columnClassName), true);
        }

        public ColumnMetaData read(Kryo kryo, Input input, Class<? extends ColumnMetaData> type) {
            return new ColumnMetaData(input.readInt(true), input.readBoolean(), input.readBoolean(), input.readBoolean(), input.readBoolean(), input.readInt(true), input.readBoolean(), input.readInt(true), input.readString(), input.readString(), this.dictionary.getString(input.readInt(true)), input.readInt(true), input.readInt(true), this.dictionary.getString(input.readInt(true)), this.dictionary.getString(input.readInt(true)), kryo.readObject(input, ColumnMetaData.AvaticaType.class, this.avaticaTypeSerializer), input.readBoolean(), input.readBoolean(), input.readBoolean(), this.dictionary.getString(input.readInt(true)));
        }
    }

    private static class AvaticaParameterSerializer extends Serializer<AvaticaParameter> {
        private KryoTranslation.Dictionary dictionary;

        public AvaticaParameterSerializer(KryoTranslation.Dictionary dictionary) {
            this.dictionary = dictionary;
        }

        /**
         * Covers the two dictionary strings that write uses; the parameter name is written inline.
         */
        public void fillDictionary(AvaticaParameter object) {
            this.dictionary.getPosition(object.typeName);
            this.dictionary.getPosition(object.className);
        }

        public void write(Kryo kryo, Output output, AvaticaParameter object) {
            output.writeBoolean(object.signed);
            output.writeInt(object.precision, true);
            output.writeInt(object.scale, true);
            output.writeInt(object.parameterType, true);
            output.writeInt(this.dictionary.getPosition(object.typeName), true);
            output.writeInt(this.dictionary.getPosition(object.className), true);
            output.writeString(object.name);
        }

        public AvaticaParameter read(Kryo kryo, Input input, Class<? extends AvaticaParameter> type) {
            return new AvaticaParameter(input.readBoolean(), input.readInt(true), input.readInt(true), input.readInt(true), this.dictionary.getString(input.readInt(true)), this.dictionary.getString(input.readInt(true)), input.readString());
        }
    }

    /**
     * Sends only the type id, its name as a dictionary index and its Rep. Read always builds a
     * ScalarType from these three, whatever AvaticaType subclass was written.
     */
    private static class AvaticaTypeSerializer extends Serializer<ColumnMetaData.AvaticaType> {
        private KryoTranslation.Dictionary dictionary;

        public AvaticaTypeSerializer(KryoTranslation.Dictionary dictionary) {
            this.dictionary = dictionary;
        }

        public void fillDictionary(ColumnMetaData.AvaticaType object) {
            this.dictionary.getPosition(object.name);
        }

        public void write(Kryo kryo, Output output, ColumnMetaData.AvaticaType object) {
            output.writeInt(object.id, true);
            output.writeInt(this.dictionary.getPosition(object.name), true);
            kryo.writeObject(output, object.rep, KryoTranslation.RepSerializer.INSTANCE);
        }

        public ColumnMetaData.AvaticaType read(Kryo kryo, Input input, Class<? extends ColumnMetaData.AvaticaType> type) {
            return new ColumnMetaData.ScalarType(input.readInt(true), this.dictionary.getString(input.readInt(true)), kryo.readObject(input, ColumnMetaData.Rep.class, KryoTranslation.RepSerializer.INSTANCE));
        }
    }

    /**
     * Enums in this class travel as their ordinal, so both ends need the same constant order, and
     * an ordinal past the reader's array throws ArrayIndexOutOfBoundsException. The Style and
     * StatementType serializers below follow the same rule.
     */
    private static class RepSerializer extends Serializer<ColumnMetaData.Rep> {
        /**
         * values() is copied once here, so reads index a cached array instead of allocating a new
         * one each time.
         */
        private static final ColumnMetaData.Rep[] VALUES = ColumnMetaData.Rep.values();
        private static final KryoTranslation.RepSerializer INSTANCE = new KryoTranslation.RepSerializer();

        private RepSerializer() {
        }

        public void write(Kryo kryo, Output output, ColumnMetaData.Rep object) {
            output.writeInt(object.ordinal(), true);
        }

        public ColumnMetaData.Rep read(Kryo kryo, Input input, Class<? extends ColumnMetaData.Rep> type) {
            return VALUES[input.readInt(true)];
        }
    }

    private static class StyleSerializer extends Serializer<Meta.Style> {
        private static final Meta.Style[] VALUES = Meta.Style.values();
        private static final KryoTranslation.StyleSerializer INSTANCE = new KryoTranslation.StyleSerializer();

        private StyleSerializer() {
        }

        public void write(Kryo kryo, Output output, Meta.Style object) {
            output.writeInt(object.ordinal(), true);
        }

        public Meta.Style read(Kryo kryo, Input input, Class<? extends Meta.Style> type) {
            return VALUES[input.readInt(true)];
        }
    }

    private static class StatementTypeSerializer extends Serializer<Meta.StatementType> {
        private static final Meta.StatementType[] VALUES = Meta.StatementType.values();
        private static final KryoTranslation.StatementTypeSerializer INSTANCE = new KryoTranslation.StatementTypeSerializer();

        private StatementTypeSerializer() {
        }

        public void write(Kryo kryo, Output output, Meta.StatementType object) {
            output.writeInt(object.ordinal(), true);
        }

        public Meta.StatementType read(Kryo kryo, Input input, Class<? extends Meta.StatementType> type) {
            return VALUES[input.readInt(true)];
        }
    }

    /**
     * The statement handle with a nullable signature, then a counted list of parameter values,
     * then maxRowCount as a variable-length int.
     */
    private static class ExecuteRequestSerializer extends Serializer<Service.ExecuteRequest> {
        private static final KryoTranslation.ExecuteRequestSerializer INSTANCE = new KryoTranslation.ExecuteRequestSerializer();

        private ExecuteRequestSerializer() {
        }

        public void write(Kryo kryo, Output output, Service.ExecuteRequest object) {
            kryo.writeObject(output, object.statementHandle, StatementHandleSerializer.INSTANCE_NULLABLE);
            this.writeParameterValues(object.parameterValues, kryo, output);
            output.writeInt(object.maxRowCount, true);
        }

        public Service.ExecuteRequest read(Kryo kryo, Input input, Class<? extends Service.ExecuteRequest> type) {
            // Stores 0 for this thread before decoding, as the fetch and prepare-and-execute
            // request readers do.
            queryId.set(0);
            return new Service.ExecuteRequest(kryo.readObject(input, Meta.StatementHandle.class, StatementHandleSerializer.INSTANCE_NULLABLE), this.readParameterValues(kryo, input), input.readInt(true));
        }

        private void writeParameterValues(List<TypedValue> values, Kryo kryo, Output output) {
            output.writeInt(values.size(), true);
            Iterator iterator = values.iterator();

            while(iterator.hasNext()) {
                TypedValue typedValue = (TypedValue)iterator.next();
                kryo.writeObject(output, typedValue, TypedValueSerializer.INSTANCE);
            }

        }

        private List<TypedValue> readParameterValues(Kryo kryo, Input input) {
            int size = input.readInt(true);
            ArrayList result = new ArrayList(size);

            for(int i = 0; i < size; ++i) {
                result.add(kryo.readObject(input, TypedValue.class, TypedValueSerializer.INSTANCE));
            }

            return result;
        }
    }

    /**
     * The Rep is sent by name and the value with its class, so the value's class must be one the
     * thread's Kryo accepts. A null value is written as Kryo's null marker and comes back as null.
     */
    private static class TypedValueSerializer extends Serializer<TypedValue> {
        private static final KryoTranslation.TypedValueSerializer INSTANCE = new KryoTranslation.TypedValueSerializer();

        private TypedValueSerializer() {
        }

        public void write(Kryo kryo, Output output, TypedValue object) {
            output.writeString(object.type.name());
            kryo.writeClassAndObject(output, object.value);
        }

        public TypedValue read(Kryo kryo, Input input, Class<? extends TypedValue> type) {
            return TypedValue.create(input.readString(), kryo.readClassAndObject(input));
        }
    }

    /**
     * INSTANCE, used for execute responses, passes true, so result sets leave out their signature.
     * PREPARE_AND_EXECUTE_INSTANCE passes false, so each result set carries a signature or a null
     * marker. The flag picks the ResultSetResponseSerializer instance for every result, on both
     * write and read.
     */
    private static class ExecuteResponseSerializer extends Serializer<Service.ExecuteResponse> {
        private static final KryoTranslation.ExecuteResponseSerializer INSTANCE = new KryoTranslation.ExecuteResponseSerializer(true);
        private static final KryoTranslation.ExecuteResponseSerializer PREPARE_AND_EXECUTE_INSTANCE = new KryoTranslation.ExecuteResponseSerializer(false);
        private boolean signatureNullable;

        public ExecuteResponseSerializer(boolean signatureNullable) {
            this.signatureNullable = signatureNullable;
        }

        public void write(Kryo kryo, Output output, Service.ExecuteResponse object) {
            this.writeResults(object.results, kryo, output);
            output.writeBoolean(object.missingStatement);
            if(object.rpcMetadata == null)
                kryo.writeObject(output, new Service.RpcMetadataResponse(""), KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
            else
                kryo.writeObject(output, object.rpcMetadata, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
            // Reset only after the results, the flag and the metadata have all been written.
            queryId.set(-1);
        }

        public Service.ExecuteResponse read(Kryo kryo, Input input, Class<? extends Service.ExecuteResponse> type) {
            return new Service.ExecuteResponse(
            this.readResults(kryo, input),
            input.readBoolean(),
            kryo.readObject(input, Service.RpcMetadataResponse.class, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE));
        }

        private void writeResults(List<Service.ResultSetResponse> responses, Kryo kryo, Output output) {
            output.writeInt(responses.size(), true);
            Iterator iterator = responses.iterator();

            while(iterator.hasNext()) {
                Service.ResultSetResponse response = (Service.ResultSetResponse)iterator.next();
                kryo.writeObject(output, response, this.signatureNullable?KryoTranslation.ResultSetResponseSerializer.INSTANCE_NULLABLE:KryoTranslation.ResultSetResponseSerializer.INSTANCE_NOT_NULLABLE);
            }

        }

        private List<Service.ResultSetResponse> readResults(Kryo kryo, Input input) {
            int size = input.readInt(true);
            ArrayList result = new ArrayList(size);

            for(int i = 0; i < size; ++i) {
                result.add(kryo.readObject(input, Service.ResultSetResponse.class, this.signatureNullable?KryoTranslation.ResultSetResponseSerializer.INSTANCE_NULLABLE:KryoTranslation.ResultSetResponseSerializer.INSTANCE_NOT_NULLABLE));
            }

            return result;
        }
    }

    /**
     * When signatureNullable is true, no signature bytes are written and read puts null in its
     * place. When it is false, the signature is written with a null marker, so a missing signature
     * still round-trips.
     */
    private static class ResultSetResponseSerializer extends Serializer<Service.ResultSetResponse> {
        private static final KryoTranslation.ResultSetResponseSerializer INSTANCE_NULLABLE = new KryoTranslation.ResultSetResponseSerializer(true);
        private static final KryoTranslation.ResultSetResponseSerializer INSTANCE_NOT_NULLABLE = new KryoTranslation.ResultSetResponseSerializer(false);
        private boolean signatureNullable;

        public ResultSetResponseSerializer(boolean signatureNullable) {
            this.signatureNullable = signatureNullable;
        }

        public void write(Kryo kryo, Output output, Service.ResultSetResponse object) {
            output.writeString(object.connectionId);
            output.writeInt(object.statementId, true);
            output.writeBoolean(object.ownStatement);
            if(!this.signatureNullable) {
                kryo.writeObjectOrNull(output, object.signature, SignatureSerializer.INSTANCE);
            }

            kryo.writeObjectOrNull(output, object.firstFrame, FrameSerializer.INSTANCE);
            // updateCount is a variable-length long; a negative count still round-trips, at full
            // width.
            output.writeLong(object.updateCount, true);
            if(object.rpcMetadata == null)
                kryo.writeObject(output, new Service.RpcMetadataResponse(""), KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
            else
                kryo.writeObject(output, object.rpcMetadata, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE);
        }

        public Service.ResultSetResponse read(Kryo kryo, Input input, Class<? extends Service.ResultSetResponse> type) {
            return new Service.ResultSetResponse(
                    input.readString(),
                    input.readInt(true),
                    input.readBoolean(),
                    this.signatureNullable ?
                            null :
                            kryo.readObjectOrNull(input, Meta.Signature.class, SignatureSerializer.INSTANCE),
                    kryo.readObjectOrNull(input, Meta.Frame.class, FrameSerializer.INSTANCE),
                    input.readLong(true),
                    kryo.readObject(input, Service.RpcMetadataResponse.class, KryoTranslation.RpcMetadataResponseSerializer.INSTANCE));
        }
    }

    /**
     * The offset, the done flag and the rows. The rows come back from RowsSerializer as a list of
     * row lists, not as Object[] rows.
     */
    private static class FrameSerializer extends Serializer<Meta.Frame> {
        private static final KryoTranslation.FrameSerializer INSTANCE = new KryoTranslation.FrameSerializer();

        private FrameSerializer() {
        }

        public void write(Kryo kryo, Output output, Meta.Frame object) {
            output.writeLong(object.offset, true);
            output.writeBoolean(object.done);
            kryo.writeObject(output, object.rows, RowsSerializer.INSTANCE);
        }

        public Meta.Frame read(Kryo kryo, Input input, Class<? extends Meta.Frame> type) {
            return new Meta.Frame(input.readLong(true), input.readBoolean(), kryo.readObject(input, Iterable.class, RowsSerializer.INSTANCE));
        }
    }

    /**
     * Stream layout: a fixed four-byte id, then, for id 0 or below, an optional format block and
     * rows each introduced by true, ended by false.
     */
    private static class RowsSerializer extends Serializer<Iterable<Object[]>> {
        private static final KryoTranslation.RowsSerializer INSTANCE = new KryoTranslation.RowsSerializer();

        private RowsSerializer() {
        }

        public void write(Kryo kryo, Output output, Iterable<Object[]> iterable) {
            // A positive query id means the rows travel separately and are fetched through MuxedTcpClient
            int qid = queryId.get();
            // The id is a fixed-width int in both branches, so read can test it before anything
            // else.
            if (qid > 0) {
                output.writeInt(qid);
            } else {
                output.writeInt(0);
                short[] format = null;
                Iterator iterator = iterable.iterator();
                // Per-column codes come from the first row only, and later rows are written with
                // the same codes. Their non-null cells must therefore have the same classes, since
                // writeRow casts by code. A column that is null in the first row gets code 100 and
                // always goes through writeClassAndObject.
                if (iterator.hasNext()) {
                    Object[] firstRow = (Object[]) iterator.next();
                    format = this.retrieveFormat(firstRow);
                    output.writeBoolean(true);
                    output.writeShort(format.length);
                    output.writeShorts(format, 0, format.length);
                    this.writeRow(format, firstRow, kryo, output);
                    while (iterator.hasNext()) {
                        output.writeBoolean(true);
                        this.writeRow(format, (Object[]) iterator.next(), kryo, output);
                    }
                }

                // End marker; an empty iterable writes only this false after the id. Rows {1,"a"}
                // and {2,"b"} give: id 0, true, count 2, codes 1 and 6, the cells, true, the
                // cells, false, where each cell is a false null flag followed by its value.
                output.writeBoolean(false);
            }
        }

        /**
         * Returns a LinkedList of ArrayList rows. With id 0 or below the rows come from the
         * following bytes; otherwise none are read from the input and they come from
         * MuxedTcpClient.
         */
        public Iterable read(Kryo kryo, Input input, Class<? extends Iterable<Object[]>> type) {
            List<List<Object>> result = new LinkedList<>();
            int qid = input.readInt();
            if (qid > 0) {
                this.readRowsKivi(qid, result);
            } else {
                this.readRowsKryo(kryo, input, result);
            }
            return result;
        }

        private void readRowsKryo(Kryo kryo, Input input, List<List<Object>> rows) {
            if (!input.readBoolean())
                return;
            // readShort gives the code count and readShorts then reads that many codes.
            short[] format = input.readShorts(input.readShort());
            rows.add(readRow(format, kryo, input));
            // This loop also consumes the final false end marker.
            while (input.readBoolean())
                rows.add(readRow(format, kryo, input));
        }

        /**
         * The data read here is a column count and that many column indices, each as a short
         * through LEndian, then tuples unpacked by Tpl.unpack from the position after them. A null
         * result leaves rows empty.
         */
        private void readRowsKivi(int qid, List<List<Object>> rows) {
            byte[] data = MuxedTcpClient.recvExtra(qid);
            if (data == null)
                return;
            int pos = 0;
            short nflds = LEndian.getShort(data, pos);
            pos += 2;
            short project[] = new short[nflds];
            for (int i = 0; i < nflds; ++i) {
                project[i] = LEndian.getShort(data, pos);
                pos += 2;
            }
            List<Object[]> tpls = new LinkedList<>();
            Tpl.unpack(data, pos, 0, tpls);
            // A non-empty index list picks and reorders fields, so indices {2, 0} on tuple [x, y,
            // z] give [z, x]; with no indices the whole tuple is copied.
            for (Object[] tpl : tpls) {
                List<Object> ltpl = new ArrayList<>(project.length == 0 ? tpl.length : project.length);
                if (project.length > 0) {
                    for (short p : project)
                        ltpl.add(tpl[p]);
                } else {
                    Collections.addAll(ltpl, tpl);
                }
                rows.add(ltpl);
            }
        }

        /**
         * Codes: 0 Boolean, 1 Integer, 2 Long, 3 Short, 4 Float, 5 Double, 6 String, 7 exactly
         * java.util.Date, 100 anything else including null. Date subclasses such as the registered
         * java.sql types get 100 and keep their class on the wire.
         */
        private short[] retrieveFormat(Object[] row) {
            short[] format = new short[row.length];
            for (int i = 0; i < format.length; i++) {
                if (row[i] instanceof Boolean) {
                    format[i] = 0;
                } else if (row[i] instanceof Integer) {
                    format[i] = 1;
                } else if (row[i] instanceof Long) {
                    format[i] = 2;
                } else if (row[i] instanceof Short) {
                    format[i] = 3;
                } else if (row[i] instanceof Float) {
                    format[i] = 4;
                } else if (row[i] instanceof Double) {
                    format[i] = 5;
                } else if (row[i] instanceof String) {
                    format[i] = 6;
                } else if (row[i] != null && row[i].getClass() == Date.class) {
                    format[i] = 7;
                } else {
                    format[i] = 100;
                }
            }
            return format;
        }

        /**
         * Every cell gets a null flag first. Null cells go through writeClassAndObject, which
         * writes only Kryo's null marker, and readRow answers a true flag with readClassAndObject,
         * which returns null. The compact codes carry no class names: ints and longs use
         * variable-length forms, and a Date goes as its millisecond time.
         */
        private void writeRow(short[] format, Object[] row, Kryo kryo, Output output) {
            for(int i = 0; i < row.length; ++i) {
                if(row[i] == null) {
                    output.writeBoolean(true);
                    kryo.writeClassAndObject(output, row[i]);
                } else {
                    output.writeBoolean(false);
                    switch(format[i]) {
                        case 0:
                            output.writeBoolean(((Boolean)row[i]).booleanValue());
                            break;
                        case 1:
                            output.writeInt(((Integer)row[i]).intValue(), true);
                            break;
                        case 2:
                            output.writeLong(((Long)row[i]).longValue(), true);
                            break;
                        case 3:
                            output.writeShort(((Short)row[i]).shortValue());
                            break;
                        case 4:
                            output.writeFloat(((Float)row[i]).floatValue());
                            break;
                        case 5:
                            // Cast through Number, so any Number in a code-5 column is written as
                            // a double.
                            output.writeDouble(((Number)row[i]).doubleValue());
                            break;
                        case 6:
                            output.writeString((String)row[i]);
                            break;
                        case 7:
                            output.writeLong(((Date)row[i]).getTime(), true);
                            break;
                        default:
                            kryo.writeClassAndObject(output, row[i]);
                    }
                }
            }

        }

        /**
         * Reads one cell for each code, so every row has the format's width. The switch must
         * mirror writeRow code for code, or the stream misaligns.
         */
        private List<Object> readRow(short[] format, Kryo kryo, Input input) {
            ArrayList row = new ArrayList(format.length);

            for(short f : format) {
                if(input.readBoolean()) {
                    row.add(kryo.readClassAndObject(input));
                } else {
                    switch(f) {
                        case 0:
                            row.add(Boolean.valueOf(input.readBoolean()));
                            break;
                        case 1:
                            row.add(Integer.valueOf(input.readInt(true)));
                            break;
                        case 2:
                            row.add(Long.valueOf(input.readLong(true)));
                            break;
                        case 3:
                            row.add(Short.valueOf(input.readShort()));
                            break;
                        case 4:
                            row.add(Float.valueOf(input.readFloat()));
                            break;
                        case 5:
                            row.add(Double.valueOf(input.readDouble()));
                            break;
                        case 6:
                            row.add(input.readString());
                            break;
                        case 7:
                            row.add(new Date(input.readLong(true)));
                            break;
                        default:
                            row.add(kryo.readClassAndObject(input));
                    }
                }
            }

            return row;
        }
    }

    /**
     * Writes a fixed four-byte capacity and that many bytes of the backing array from arrayOffset.
     * Position and limit do not affect what is sent. The buffer needs an accessible array, since
     * array() throws for direct or read-only buffers. Read wraps a fresh array of the stated
     * length.
     */
    private static class ByteBufferSerializer extends Serializer<ByteBuffer> {
        private static final KryoTranslation.ByteBufferSerializer INSTANCE = new KryoTranslation.ByteBufferSerializer();

        private ByteBufferSerializer() {
        }

        public void write(Kryo kryo, Output output, ByteBuffer object) {
            output.writeInt(object.capacity());
            output.write(object.array(), object.arrayOffset(), object.capacity());
        }

        public ByteBuffer read(Kryo kryo, Input input, Class<? extends ByteBuffer> type) {
            int length = input.readInt();
            byte[] buffer = new byte[length];
            input.read(buffer, 0, length);
            return ByteBuffer.wrap(buffer, 0, length);
        }
    }
}
