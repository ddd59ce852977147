// Stand-in for the bmsi.util.Diff text-diff library class: compares two arrays of lines and
// gives the change script (a linked list of hunks), found through a longest common subsequence.
package bmsi.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Diff {

    /** One hunk: deleted lines of a from line0, inserted lines of b from line1 (0-based). */
    public static class change {
        public change link;
        public final int line0, line1, deleted, inserted;

        public change(int line0, int line1, int deleted, int inserted, change old) {
            this.line0 = line0;
            this.line1 = line1;
            this.deleted = deleted;
            this.inserted = inserted;
            this.link = old;
        }
    }

    private final int[] xa, xb;

    public Diff(Object[] a, Object[] b) {
        Map ids = new HashMap();
        xa = number(a, ids);
        xb = number(b, ids);
    }

    /** Equal lines get equal numbers. */
    private static int[] number(Object[] lines, Map ids) {
        int[] x = new int[lines.length];
        for (int i = 0; i < lines.length; i++) {
            Integer id = (Integer)ids.get(lines[i]);
            if (id == null)
                ids.put(lines[i], id = Integer.valueOf(ids.size()));
            x[i] = id.intValue();
        }
        return x;
    }

    /**
     * The change script, first hunk first (last first when reverse), or null
     * when the two arrays are equal.
     */
    public change diff_2(boolean reverse) {
        int lo = 0, endA = xa.length, endB = xb.length;
        while (lo < endA && lo < endB && xa[lo] == xb[lo])
            lo++;
        while (endA > lo && endB > lo && xa[endA - 1] == xb[endB - 1]) {
            endA--;
            endB--;
        }
        // len[i][j]: length of the common subsequence of xa[lo+i..endA) and xb[lo+j..endB)
        int[][] len = new int[endA - lo + 1][endB - lo + 1];
        for (int i = endA - 1; i >= lo; i--)
            for (int j = endB - 1; j >= lo; j--)
                len[i - lo][j - lo] = xa[i] == xb[j] ? len[i - lo + 1][j - lo + 1] + 1
                    : Math.max(len[i - lo + 1][j - lo], len[i - lo][j - lo + 1]);
        List hunks = new ArrayList();
        int i = lo, j = lo;
        while (i < endA || j < endB) {
            if (i < endA && j < endB && xa[i] == xb[j]) {
                i++;
                j++;
                continue;
            }
            int i0 = i, j0 = j;
            while ((i < endA || j < endB) && !(i < endA && j < endB && xa[i] == xb[j])) {
                if (j == endB || i < endA && len[i - lo + 1][j - lo] >= len[i - lo][j - lo + 1])
                    i++;
                else
                    j++;
            }
            hunks.add(new int[] { i0, j0, i - i0, j - j0 });
        }
        change script = null;
        for (int k = 0; k < hunks.size(); k++) {
            int[] h = (int[])hunks.get(reverse ? k : hunks.size() - 1 - k);
            script = new change(h[0], h[1], h[2], h[3], script);
        }
        return script;
    }
}
