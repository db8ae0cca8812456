/*
 * Stand-in for the device's app store (billing), which can't be had here. It owns no purchase and
 * answers every purchase as unpaid; only a test's own call to grant() gives it a purchase, and
 * setAvailable(false) makes it fail as an unreachable store does.
 */
package stubs.store;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AppStore {

    private static final Set<String> granted = new HashSet<>();
    private static final Set<String> owned = new HashSet<>();
    private static boolean available = true;

    private AppStore() {
    }

    public static synchronized void grant(String productId) {
        granted.add(productId);
    }

    public static synchronized void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    /**
     * True when the product was paid for.
     */
    public static synchronized boolean purchase(String productId) throws IOException {
        check();
        if (granted.contains(productId)) {
            owned.add(productId);
            return true;
        }
        return false;
    }

    /**
     * The products owned whose id starts with the prefix.
     */
    public static synchronized List<String> queryPurchases(String prefix) throws IOException {
        check();
        List<String> result = new ArrayList<>();
        for (String productId : owned) {
            if (productId.startsWith(prefix)) {
                result.add(productId);
            }
        }
        return result;
    }

    private static void check() throws IOException {
        if (!available) {
            throw new IOException("The store is not available");
        }
    }
}
