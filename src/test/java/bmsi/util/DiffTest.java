package bmsi.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.StringWriter;
import org.junit.jupiter.api.Test;

/** The diff's rules: what counts as an insertion, deletion or change, and the context output. */
class DiffTest {

    static Diff.change script(String a, String b) {
        return new Diff(a.split(""), b.split("")).diff_2(false);
    }

    static void hunk(Diff.change c, int line0, int line1, int deleted, int inserted) {
        assertNotNull(c);
        assertArrayEquals(new int[] { line0, line1, deleted, inserted },
                          new int[] { c.line0, c.line1, c.deleted, c.inserted });
    }

    @Test
    void hunks() {
        assertNull(script("abc", "abc"));
        Diff.change c = script("abc", "abxc");      // insertion
        hunk(c, 2, 2, 0, 1);
        assertNull(c.link);
        hunk(script("abcd", "ad"), 1, 1, 2, 0);     // deletion
        hunk(script("abcde", "abXde"), 2, 2, 1, 1); // change
        c = script("xbcdey", "bcdez");               // several, in order
        hunk(c, 0, 0, 1, 0);
        hunk(c.link, 5, 4, 1, 1);
        assertNull(c.link.link);
        c = new Diff("xbcdey".split(""), "bcdez".split("")).diff_2(true);
        hunk(c, 5, 4, 1, 1);
        hunk(c.link, 0, 0, 1, 0);
        // the longest common part is kept, whatever lies between
        c = script("abcabba", "cbabac");
        int kept = 6;
        for (; c != null; c = c.link)
            kept -= c.inserted;
        assertEquals(4, kept);
    }

    @Test
    void contextFormat() {
        String[] a = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16" };
        String[] b = { "1", "2", "3", "4", "5", "six", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17" };
        b = java.util.stream.Stream.of(b).filter(s -> !s.equals("8")).toArray(String[]::new);
        StringWriter w = new StringWriter();
        DiffPrint.Base dp = new DiffPrint.ContextPrint(a, b);
        dp.setOutput(w);
        dp.print_header("old", "new");
        dp.print_script(new Diff(a, b).diff_2(false));
        assertEquals("*** old\n--- new\n"
            + "***************\n*** 3,11 ****\n"
            + "  3\n  4\n  5\n! 6\n  7\n- 8\n  9\n  10\n  11\n"
            + "--- 3,10 ----\n"
            + "  3\n  4\n  5\n! six\n  7\n  9\n  10\n  11\n"
            + "***************\n*** 14,16 ****\n"
            + "--- 13,16 ----\n"
            + "  14\n  15\n  16\n+ 17\n", w.toString());
    }
}
