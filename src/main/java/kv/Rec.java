package kv;

/**
 * Static encapsulation for Rec components ..
 * - sub-class types - to solve java static class requirement
 */
final public class Rec {
    /**
     * Callbacks keyed by transaction id and pool name.
     */
    public interface Ops {
        public void machFailed(long txnId, String pool, String msg);

        public boolean retryRPC(long txnId, String pool, String msg);

        public void close();
    }

    /**
     * Ignores failures and close. retryRPC always answers false.
     */
    public static class None implements Rec.Ops { // dummy null
        @Override
        public void machFailed(long txnId, String pool, String msg) {
        }

        @Override
        public boolean retryRPC(long txnId, String pool, String msg) {
            return false;
        }

        @Override
        public void close() {
        }
    }
}
