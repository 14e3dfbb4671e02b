package android.support.v4.app;

/**
 * Stand-in for the support library's activity compat; only its nested callback type {@link a_2}
 * is used.
 */
public final class a {
    /** Marks an activity that takes permission results from {@link a$1} on devices below M. */
    public interface a_2 {
    }
}
