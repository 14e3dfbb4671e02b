package com.a.a.a.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper's inventory: the owned purchases by sku.
 */
public final class d {
    /** Owned purchases by sku. */
    public final Map<String, e> b = new HashMap<String, e>();

    /** The purchase of the sku, null if not owned. */
    public e a(final String sku) {
        return b.get(sku);
    }

    /** Whether the sku is owned. */
    public boolean b(final String sku) {
        return b.containsKey(sku);
    }
}
