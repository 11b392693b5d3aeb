/*
 * Shows the precedence in ChannelOrderService.key: a numeric stream id from the address, then the
 * EPG id, then a normalised title.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import org.junit.Test;

public class ChannelOrderServiceRulesTest {
    @Test public void keyPrefersStreamIdThenEpgIdThenNormalisedTitle() {
        assertEquals("stream:1234", ChannelOrderService.key("http://h/live/u/p/1234.TS", "epg", "T"));
        assertEquals("stream:77", ChannelOrderService.key("http://h/u/p/77?token=1", "epg", "T"));
        // A .mp4 ending gives no stream id, so the EPG id wins.
        assertEquals("epg:news.mk", ChannelOrderService.key("http://h/live/u/p/1234.mp4", "news.mk", "T"));
        assertEquals("title:news one", ChannelOrderService.key("http://h/x/", "", "  News \t One "));
        // Full-width letters and digits fold to ASCII and lowercase; 12a is not numeric.
        assertEquals("title:ab 1", ChannelOrderService.key("http://h/12a", "", "ＡＢ １"));
    }
}
