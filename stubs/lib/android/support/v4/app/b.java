package android.support.v4.app;

/**
 * Stand-in for the support library's permission-request hook; only its nested type {@link a} is
 * used.
 */
public final class b {
    /** An activity told before it requests permissions. */
    public interface a {
        void a();
    }
}
