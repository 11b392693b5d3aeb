/*
 * Pins how AccountForm takes a get.php playlist address apart into server, user and password, and
 * how it builds one back from typed fields and an older address.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import org.junit.Test;

public class AccountFormRulesTest {
    @Test public void splitAndRebuildKeepOtherParametersAndEncodeCredentials() {
        // The server keeps the path before get.php, and the credentials come back percent- and
        // plus-decoded; an address without them yields null.
        AccountForm form = AccountForm.split("https://tv.h:8443/p/get.php?username=a%40b&password=x+y&type=m3u&output=hls");
        assertEquals("https://tv.h:8443/p|a@b|x y", form.server + "|" + form.user + "|" + form.password);
        assertNull(AccountForm.split("https://tv.h/list.m3u"));
        assertEquals("http://host:8080/get.php?username=a%20b&password=p%26q&type=m3u_plus&output=ts",
            AccountForm.rebuild("", " host:8080// ", " a b ", "p&q "));
        // Credential keys match in any case and are replaced, empty pairs vanish, and other
        // parameters keep their order and encoding, so no defaults are added here.
        assertEquals("HTTPS://h/get.php?username=n&password=w&type=m3u&output=hls&x=%2F",
            AccountForm.rebuild("http://old/get.php?UserName=o&type=m3u&&PASSWORD=o&output=hls&x=%2F&", "HTTPS://h/", "n", "w"));
        // When type is missing, both defaults are appended even though output=mpegts is already
        // present.
        assertEquals("http://h/get.php?username=n&password=w&output=mpegts&type=m3u_plus&output=ts",
            AccountForm.rebuild("http://old/get.php?output=mpegts", "h", "n", "w"));
        // An old address with a space in its path contributes none of its parameters.
        assertEquals("http://h/get.php?username=n&password=w&type=m3u_plus&output=ts", AccountForm.rebuild("http://old/ get.php?type=x", "h", "n", "w"));
        String url = AccountForm.rebuild("http://old/get.php?type=m3u_plus", form.server, form.user, form.password);
        AccountForm back = AccountForm.split(url);
        assertEquals(form.server + form.user + form.password, back.server + back.user + back.password);
    }
}
