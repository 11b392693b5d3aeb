/*
 * Tests PlaylistParser's static rules. classify picks a type from a URL path, a live-stream
 * pattern, the file extension and then group or title names. parse reads M3U attributes, titles
 * and groups into entries, through an EntrySink or as a list. refusal reports the message prefix
 * with which non-playlist input is rejected.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import app.cylevel.tv.PlaylistParser.Entry;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class PlaylistParserRulesTest {
    private static String refusal(String text, String base) {
        try {
            PlaylistParser.parse(new StringReader(text), base);
            return "accepted";
        } catch (Exception e) {
            return e.getMessage().split(":")[0];
        }
    }

    @Test public void classifyAppliesPathThenLiveThenFileThenNameRules() {
        // A /movie/ or /SERIES/ path segment decides first, ignoring case and the group name.
        assertEquals("Movies", PlaylistParser.classify("Series", "S01E01", "http://h/movie/u/p/1.ts"));
        assertEquals("Series", PlaylistParser.classify("Movies", "x", "http://h/SERIES/u/p/1.mkv"));
        // A /live/ path beats the .mp4 extension, and a bare number at /u/p/1234 counts as live
        // even in a VOD group.
        assertEquals("Live TV", PlaylistParser.classify("Movies", "Film", "http://h/live/a.mp4"));
        assertEquals("Live TV", PlaylistParser.classify("VOD", "Film", "http://h/u/p/1234"));
        // Next the title's s01 e02 pattern or a video extension decides, then group words such as
        // Season or Films.
        assertEquals("Series", PlaylistParser.classify("Drama", "Show s01 e02", "http://h/a/file.mkv"));
        assertEquals("Movies", PlaylistParser.classify("Drama", "Show", "http://h/a/file.webm"));
        assertEquals("Series", PlaylistParser.classify("Season 2", "x", "http://h/a/b"));
        assertEquals("Movies", PlaylistParser.classify("Films", "x", "http://h/a/b"));
        // /a/b/c/1234 does not fit that live pattern, so the Films group keeps it a movie.
        assertEquals("Movies", PlaylistParser.classify("Films", "x", "http://h/a/b/c/1234"));
        assertEquals("Series", PlaylistParser.classify("series", "x", "http://h/a b/1.ts"));
        assertEquals("123", PlaylistParser.streamId("http://h/live/u/p/123.ts"));
        // Thirteen digits are too many for a stream id, which then reads empty.
        assertEquals("", PlaylistParser.streamId("http://h/live/u/p/1234567890123.ts"));
        assertFalse(PlaylistParser.validUrl(null) || PlaylistParser.validUrl("http://u:p@h/x") || PlaylistParser.validUrl("rtmp://h/x"));
    }

    @Test public void attributesTitlesGroupsAndEpgSource() throws Exception {
        // The header lists two guide URLs, and lines end with \r, \r\n or \n. Commas inside quoted
        // attributes do not end the attribute list.
        String text = "#EXTM3U url-tvg=\"http://e/a.xml, http://e/b.xml\"\r"
            + "#EXTINF:-1 tvg-id=\"n1\" tvg-name=\"Bob's\" tvg-logo=\"ftp://l/x.png\" group-title=\"A,B\",News, Late\r\n"
            + "http://h/1.ts\n"
            + "#EXTINF:-1 tvg-name='Say \"hi\", you' group-title='G' description=\"d\",Quoted\n#EXTGRP:Ignored\nhttp://h/2.ts\n"
            + "#EXTGRP:Old\n#EXTINF:-1 tvg-name=\"Named\"\nhttp://h/3.ts\n"
            + "#EXTINF:-1,Grouped\n#EXTGRP:Sport\nhttp://h/4.ts\n"
            + "#EXTINF:-1 tvg-id=\"skip\",Bad\nrtmp://h/5\nhttp://h/6.ts\n"
            + "#EXTINF:-1,Again\nhttp://h/1.ts\n"
            + "#EXTINF:-1 group-title=\"\",\n#EXTGRP:Sport\nhttp://h/7.ts";
        List<String> epg = new ArrayList<>();
        List<Entry> all = new ArrayList<>();
        long emitted = PlaylistParser.parse(new StringReader(text), null, new PlaylistParser.EntrySink() {
            public void accept(Entry e) { all.add(e); }
            public void epgSource(String url) { epg.add(url); }
        });
        // Seven entries reach the sink, including the duplicate 'Again', but only the first guide
        // URL is reported.
        assertEquals(7, emitted);
        assertEquals(List.of("http://e/a.xml"), epg);
        Entry a = all.get(0), b = all.get(1), c = all.get(2), d = all.get(3), f = all.get(4), g = all.get(6);
        // The title starts after the first unquoted comma, and the ftp logo is dropped.
        assertEquals("News, Late|A,B|n1||1", a.title + "|" + a.group + "|" + a.epgId + "|" + a.logo + "|" + a.number);
        // group-title beats a later #EXTGRP.
        assertEquals("Quoted|G|d", b.title + "|" + b.group + "|" + b.description);
        // An #EXTGRP placed before #EXTINF is not applied, and tvg-name stands in when no title
        // follows a comma.
        assertEquals("Named|Uncategorised", c.title + "|" + c.group);
        assertEquals("Grouped|Sport", d.title + "|" + d.group);
        // After the rtmp line is rejected, 6.ts keeps neither Bad's title nor its tvg-id; it gets
        // a title from its position, Channel 5.
        assertEquals("Channel 5||5", f.title + "|" + f.epgId + "|" + f.number);
        // An empty group-title still beats #EXTGRP, and an empty title becomes Channel 7.
        assertEquals("Channel 7||7", g.title + "|" + g.group + "|" + g.number);
        // The list form drops the duplicate URL, leaving 6.
        assertEquals(6, PlaylistParser.parse(text).size());
    }

    @Test public void refusesWebPagesHlsWithoutBaseEmptyListsAndLongLines() throws Exception {
        // HTML or JSON behind a BOM and blank lines is still refused as FORMAT, and so is a list
        // whose only URL is udp.
        assertEquals("FORMAT", refusal("\uFEFF\n  \n<html><body>", null));
        assertEquals("FORMAT", refusal("\n{\"user_info\":1}", null));
        assertEquals("FORMAT", refusal("#EXTM3U\n#EXTINF:-1,x\nudp://h/1\n", null));
        // An HLS media playlist is refused without a base URL. With one, it becomes a single Live
        // TV entry pointing at the base.
        assertEquals("HLS", refusal("#EXTM3U\n#EXT-X-VERSION:3\nseg.ts", null));
        assertEquals("accepted", refusal("\uFEFF#EXTM3U\n#EXTINF:-1,<b>x</b>\nhttp://h/1.ts", null));
        List<Entry> hls = PlaylistParser.parse(new StringReader("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6,\nhttp://h/s1.ts"), "http://h/p.m3u8");
        assertEquals(1, hls.size());
        assertEquals("http://h/p.m3u8|Live TV", hls.get(0).url + "|" + hls.get(0).type);
        // A line of 65536 characters is accepted; one character more is refused as FORMAT.
        String longest = "#" + "x".repeat(64 * 1024 - 1);
        assertEquals("accepted", refusal(longest + "\n#EXTINF:-1,a\nhttp://h/1.ts", null));
        assertEquals("FORMAT", refusal(longest + "x\n#EXTINF:-1,a\nhttp://h/1.ts", null));
    }
}
