package app.cylevel.tv;

import java.net.URI;
import java.util.Locale;

/**
 * Splits the TV connect form into server + user + password, and rebuilds a
 * get.php URL from those parts.
 */
final class AccountForm {

    final String server;
    final String user;
    final String password;

    private AccountForm(String server, String user, String password) {
        this.server = server;
        this.user = user;
        this.password = password;
    }

    /**
     * @return the parsed form, or null when {@link ProviderGuide#account}
     *     finds no account in {@code text}.
     */
    static AccountForm split(String text) {
        ProviderGuide.Account guideAccount = ProviderGuide.account(text);
        if (guideAccount == null) {
            return null;
        }
        return new AccountForm(guideAccount.root, guideAccount.user, guideAccount.password);
    }

    /**
     * Builds a get.php URL on {@code serverHost} with the given user and
     * password, keeping every other query parameter of {@code urlTemplate}.
     * Adds {@code type=m3u_plus&output=ts} when the template has no type.
     */
    static String rebuild(String urlTemplate, String serverHost, String user, String password) {
        String serverRoot = serverHost.trim();
        // Strip every trailing slash so the appended "/get.php" never yields a double slash;
        // "host:8080//" becomes "host:8080".
        while (serverRoot.endsWith("/")) {
            serverRoot = serverRoot.substring(0, serverRoot.length() - 1);
        }
        if (!serverRoot.matches("(?i)https?://.*")) {
            serverRoot = "http://" + serverRoot;
        }
        StringBuilder query = new StringBuilder();
        query.append("username=").append(ProviderGuide.encode(user.trim()));
        query.append("&password=").append(ProviderGuide.encode(password.trim()));

        boolean hasType = false;
        try {
            String rawQuery = URI.create(urlTemplate).getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    // Keys are compared in lowercase, so "UserName" or "PASSWORD" from the
                    // template is dropped too; kept pairs are copied raw, without re-encoding.
                    String key = pair.split("=", 2)[0].toLowerCase(Locale.ROOT);
                    // Empty pairs from "a=1&&b=2" or a trailing "&" are skipped.
                    if (key.equals("username") || key.equals("password") || pair.isEmpty()) continue;
                    if (key.equals("type")) hasType = true;
                    query.append('&').append(pair);
                }
            }
        } catch (Exception ignored) {
            // urlTemplate wasn't parseable; keep what was collected so far.
        }
        // "output=ts" is added only together with a missing type.
        if (!hasType) {
            query.append("&type=m3u_plus&output=ts");
        }
        return serverRoot + "/get.php?" + query;
    }
}
