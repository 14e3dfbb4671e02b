package com.a.a.a.a;

/**
 * Stand-in for the in-app billing helper's result: a response code (0 is success; the Play Store's
 * codes are positive, the helper's own negative) and a message.
 */
public final class c {
    private final int response;
    private final String message;

    public c(final int response, final String message) {
        this.response = response;
        // Unlike the real result, an empty message isn't replaced by the description.
        this.message = message + " (response: " + b.a(response) + ")";
    }

    /** Success. */
    public boolean a() {
        return response == 0;
    }

    /** Failure. */
    public boolean b() {
        return !a();
    }

    @Override
    public String toString() {
        return "result: " + message;
    }
}
