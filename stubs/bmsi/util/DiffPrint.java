// Stand-in for the bmsi.util.DiffPrint text-diff library class: prints a Diff change script;
// ContextPrint prints it in context-diff format.
package bmsi.util;

import java.io.PrintWriter;
import java.io.Writer;

public class DiffPrint {

    public static abstract class Base {
        protected final Object[] file0, file1;
        protected PrintWriter outfile;
        /** Unchanged lines shown around each change. */
        protected int context = 3;

        protected Base(Object[] a, Object[] b) {
            file0 = a;
            file1 = b;
            outfile = new PrintWriter(System.out);
        }

        public void setOutput(Writer w) {
            outfile = w instanceof PrintWriter ? (PrintWriter)w : new PrintWriter(w);
        }

        public abstract void print_header(String filea, String fileb);

        /** Prints the script (first hunk first), changes close together in one hunk. */
        public void print_script(Diff.change script) {
            while (script != null) {
                Diff.change last = script;
                while (last.link != null
                       && last.link.line0 - (last.line0 + last.deleted) <= 2 * context)
                    last = last.link;
                print_hunk(script, last);
                script = last.link;
            }
            outfile.flush();
        }

        /** Prints the changes from first to last (along link) as one hunk. */
        protected abstract void print_hunk(Diff.change first, Diff.change last);
    }

    public static class ContextPrint extends Base {

        public ContextPrint(Object[] a, Object[] b) {
            super(a, b);
        }

        public void print_header(String filea, String fileb) {
            outfile.print("*** " + filea + "\n--- " + fileb + "\n");
        }

        protected void print_hunk(Diff.change first, Diff.change last) {
            int start0 = Math.max(0, first.line0 - context);
            int end0 = Math.min(file0.length, last.line0 + last.deleted + context);
            int start1 = Math.max(0, first.line1 - context);
            int end1 = Math.min(file1.length, last.line1 + last.inserted + context);
            outfile.print("***************\n*** " + range(start0, end0) + " ****\n");
            print_side(first, last, file0, start0, end0, true);
            outfile.print("--- " + range(start1, end1) + " ----\n");
            print_side(first, last, file1, start1, end1, false);
        }

        /** 1-based first,last of lines [start, end); one number when at most one line. */
        private static String range(int start, int end) {
            return end <= start + 1 ? "" + end : (start + 1) + "," + end;
        }

        /** The old (or new) lines of the hunk, when it deletes (or inserts) any. */
        private void print_side(Diff.change first, Diff.change last, Object[] lines,
                                int start, int end, boolean old) {
            boolean any = false;
            for (Diff.change c = first; ; c = c.link) {
                any |= (old ? c.deleted : c.inserted) > 0;
                if (c == last)
                    break;
            }
            if (!any)
                return;
            Diff.change c = first;
            for (int k = start; k < end; k++) {
                while (c != last && k >= (old ? c.line0 + c.deleted : c.line1 + c.inserted))
                    c = c.link;
                int from = old ? c.line0 : c.line1;
                String mark = "  ";
                if (k >= from && k < from + (old ? c.deleted : c.inserted))
                    mark = c.deleted > 0 && c.inserted > 0 ? "! " : old ? "- " : "+ ";
                outfile.print(mark + lines[k] + "\n");
            }
        }
    }
}
