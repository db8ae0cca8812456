/*
 * Stand-in for the entitlements sign-in service, a host that can't be had here. It refuses every
 * account unless a test's own call to register() adds it; a granted sign-in gets a new token.
 */
package stubs.signin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class SignInService {

    private static final Map<String, String> accounts = new HashMap<>();

    private SignInService() {
    }

    public static synchronized void register(String email, String password) {
        accounts.put(email, password);
    }

    /**
     * The token of a granted sign-in, or null when refused.
     */
    public static synchronized String signIn(String projectId, String email, String password) {
        return password.equals(accounts.get(email)) ? projectId + ":" + UUID.randomUUID() : null;
    }
}
