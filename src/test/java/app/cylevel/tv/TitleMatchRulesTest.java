/*
 * Checks TitleMatch: clean strips language prefixes, trailing years, brackets and quality tags;
 * norm folds accents, ligatures, symbols and case; key reduces a title so its variants compare
 * equal while a sequel number still tells titles apart.
 */
package app.cylevel.tv;

import static org.junit.Assert.*;

import org.junit.Test;

public class TitleMatchRulesTest {
    @Test public void cleaningStripsPrefixesYearsBracketsAndQualityTags() {
        assertEquals("The Matrix", TitleMatch.clean("EN | The Matrix (1999) [Remastered] 1080p HEVC"));
        // Only the last year goes, a title that is only a year is kept whole, and HDR inside a
        // word is not taken as a tag.
        assertEquals("Blade Runner (1982)", TitleMatch.clean("|DE| FR-BE - Blade Runner (1982) (2017)"));
        assertEquals("Dune", TitleMatch.clean("Dune - 2021"));
        assertEquals("Dune - 2021", TitleMatch.clean("Dune - 2021 [2020]"));
        assertEquals("Ultra HDRX Story", TitleMatch.clean("Ultra HDRX Story"));
        assertEquals("1917", TitleMatch.clean("1917"));
        assertEquals("", TitleMatch.clean(null));
        assertEquals("amelieandco", TitleMatch.norm("Amélie & Co."));
        assertEquals("fi", TitleMatch.norm("ﬁ"));
        assertEquals(TitleMatch.key("SR: Amélie (2001) 4K"), TitleMatch.key("amelie"));
        assertNotEquals(TitleMatch.key("Alien 3"), TitleMatch.key("Alien"));
        assertEquals("скопје", TitleMatch.key("Скопје HD"));
    }
}
