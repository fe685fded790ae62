/*
 * Runs QrMake's command-line entry point with standard output captured, and checks what it prints:
 * a module matrix that QrScan can read back, a codeword list, and the default hash lines. run()
 * swaps System.out for a UTF-8 buffer, restores it in finally, and splits the output into lines.
 */
package ru.ixdalor.kommunizm;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The README's self-check: --dump, --cw and the hash run, and a dumped matrix read back by QrScan. */
public class QrMakeTest {
    static String[] run(String... args) throws Exception {
        PrintStream was = System.out;
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bo, true, "UTF-8"));
        try { QrMake.main(args); } finally { System.setOut(was); }
        return bo.toString("UTF-8").split("\n");
    }

    @Test public void dumpReadsBackAndKeepsTheTimingLines() throws Exception {
        String text = "kom0001|Павел";
        String[] rows = run("--dump", text);
        // 25 rows means version 2 (17 + 4 * 2). The picture adds a 4-module quiet zone on every
        // side at 4 pixels a module, so w = (25 + 8) * 4 = 132.
        int n = rows.length, k = 4, w = (n + 8) * k;
        assertEquals(25, n);
        for (int i = 8; i < n - 8; i++) {                     // row and column 6 alternate, dark on even
            assertEquals(i % 2 == 0 ? '1' : '0', rows[6].charAt(i));
            assertEquals(i % 2 == 0 ? '1' : '0', rows[i].charAt(6));
        }
        byte[] luma = new byte[w * w];
        for (int y = 0; y < w; y++) for (int x = 0; x < w; x++) {
            // Maps a pixel to its module by dividing by 4 and removing the 4-module margin;
            // anything outside the matrix stays white.
            int my = y / k - 4, mx = x / k - 4;
            boolean dark = my >= 0 && mx >= 0 && my < n && mx < n && rows[my].charAt(mx) == '1';
            luma[y * w + x] = (byte) (dark ? 0 : 255);
        }
        QrScan.Result r = QrScan.decode(luma, w, w, false);
        assertTrue(r.error, r.ok());
        assertEquals(text, new String(r.data, StandardCharsets.UTF_8));
    }

    @Test public void codewordsAndHashes() throws Exception {
        String[] cw = run("--cw", "kom0001|Павел");
        assertTrue(cw[0], cw[0].startsWith("v=2 cw=113,164,18,107,"));  // ECI 26, byte mode, 18 bytes, 'k'
        // A version 2 code has 44 codewords; the list starts after "v=2 cw=", which is 7
        // characters.
        assertEquals(44, cw[0].substring(7).split(",").length);
        String[] h = run();
        assertEquals(5, h.length);
        // Each line holds the text, a size of 21, 25 or 29 (versions 1 to 3) and a 64-hex-digit
        // hash.
        for (String line : h) assertTrue(line, line.matches(".+ \\| size=(21|25|29) \\| [0-9a-f]{64}"));
        assertTrue(h[0].startsWith("kom0001|Павел | size=25 | "));
    }
}
