/*
 * Decodes QR codes from an 8-bit grayscale buffer (or the luma plane of an NV21 frame, or an
 * unfiltered 8-bit PNG) and returns the bytes of a byte-mode segment. findTriples finds
 * finder-pattern centers by scanning rows and columns against the mean brightness, then ranks
 * triples of them by how closely they form an isosceles right triangle. extractMatrices samples a
 * module grid for each version 1..16, ordered by how well the timing row alternates. decodeOnce
 * passes each grid, in four clockwise rotations, to decodeMatrix. decodeMatrix unmasks the data
 * modules, de-interleaves the codewords, requires every block to match freshly computed
 * Reed-Solomon check bytes, and parses the segment header. decode repeats the whole pass on
 * inverted brightness when the first pass fails.
 */
package ru.ixdalor.kommunizm;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.zip.Inflater;

/**
 * QrScan — распознаватель QR-кодов версий 1..16 (уровень коррекции M,
 * байтовый режим) на чистой Java.
 *
 * Поиск finder-паттернов по соотношению 1:1:3:1:1, выборка сетки для
 * каждой версии, перебор четырёх поворотов, проверка кодов
 * Рида-Соломона (без исправления ошибок) и чтение байтового сегмента.
 */
public final class QrScan {

    /**
     * Only static members are used; no instance can be created.
     */
    private QrScan() {}

    // ---------------- GF(256) + Reed-Solomon ----------------------

    private static final int[] EXP = new int[512];
    /**
     * LOG maps each nonzero field element to its exponent. EXP holds 512 entries so that the sum
     * of two logarithms (at most 254 + 254) indexes it without a modulo.
     */
    private static final int[] LOG = new int[256];
    static {
        // Powers of α = 2 are made by doubling, reducing by 0x11D whenever bit 8 is set. For
        // example, 0x80·2 = 0x100 becomes 0x100 ^ 0x11D = 0x1D.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x; LOG[x] = i; x <<= 1;
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        // The upper half repeats the cycle, since α^255 = 1.
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    /** Умножение в GF(256). */
    private static int mul(int a, int b) {
        // LOG[0] holds no meaningful exponent, so zero operands must be handled before the table
        // lookup.
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }

    /** g(x) = prod_i (x - α^i),  i=0..n-1.  Возвращает коэффициенты
     *  по возрастанию степени: [0] — свободный член, [n] — старший (1). */
    private static int[] rsDivisor(int ne) {
        // Starts from the constant 1 and multiplies in one root per step. In GF(256) subtraction
        // is XOR, so (x - α^i) has the same coefficients as (x + α^i).
        int[] g = {1};
        int alpha_i = 1; // α^0 = 1
        for (int i = 0; i < ne; i++) {
            // умножаем на (x - α^i)
            int[] ng = new int[g.length + 1];
            for (int j = 0; j < g.length; j++) {
                // With ascending coefficients, multiplying by α^i keeps each slot and multiplying
                // by x shifts it up by one. Example for ne = 1: {1} becomes {1, 1}, that is x + 1.
                ng[j] ^= mul(g[j], alpha_i);
                ng[j + 1] ^= g[j];
            }
            g = ng;
            alpha_i = mul(alpha_i, 2); // α^(i+1)
        }
        // The result has ne + 1 entries, with the leading coefficient 1 at index ne.
        return g;
    }

    /** Деление многочленов в GF(256).
     *  Возвращает остаток от деления p(x)·x^ne на g(x) длиной ne. */
    private static int[] rsRemainder(int[] p, int[] g) {
        // переворачиваем g: gd[0] = старший коэффициент
        int ne = g.length - 1;
        // The divisor is reversed so the long division walks from the highest term down, matching
        // p, whose index 0 is taken as its highest-degree coefficient.
        int[] gd = new int[g.length];
        for (int i = 0; i < g.length; i++) gd[i] = g[g.length - 1 - i];
        // gd[0] = старший (1),  gd[ne] = свободный
        int[] rem = new int[p.length + ne];
        // p is followed by ne zero slots, which performs the multiplication by x^ne.
        System.arraycopy(p, 0, rem, 0, p.length);
        for (int i = 0; i < p.length; i++) {
            // Because gd[0] is 1, the quotient term is the current leading coefficient itself.
            // Subtracting q·g cancels rem[i] and updates the next ne entries, which is why j
            // starts at 1.
            int q = rem[i];
            if (q == 0) continue;
            for (int j = 1; j < gd.length; j++) {
                rem[i + j] ^= mul(gd[j], q);
            }
        }
        // Example with g = x + 1 and p = {3, 5}: rem starts as {3, 5, 0}. q = 3 makes it {3, 6,
        // 0}, then q = 6 gives {3, 6, 6}. The remainder {6} equals 3 XOR 5.
        int[] res = new int[ne];
        System.arraycopy(rem, p.length, res, 0, ne);
        return res;
    }

    // ---------------- geometry tables (QR v1..16, EC-M) ----------

    private static final int MAX_VERSION = 16;

    /** RS_M[v] = список групп блоков: {count, totalCodewords, dataCodewords} */
    private static final int[][][] RS_M;
    static {
        // Index 0 is an empty placeholder so the table is indexed directly by version. Check bytes
        // per block are totalCodewords minus dataCodewords; version 1 has one block of 26
        // codewords with 16 data and 10 check bytes.
        RS_M = new int[MAX_VERSION + 1][][];
        RS_M[0] = new int[0][];
        RS_M[1] = new int[][]{{1, 26, 16}};
        RS_M[2] = new int[][]{{1, 44, 28}};
        RS_M[3] = new int[][]{{1, 70, 44}};
        RS_M[4] = new int[][]{{2, 50, 32}};
        RS_M[5] = new int[][]{{2, 67, 43}};
        RS_M[6] = new int[][]{{4, 43, 27}};
        RS_M[7] = new int[][]{{4, 49, 31}};
        // Two groups mean blocks of unequal length. Here there are two blocks of 60 with 38 data
        // and two of 61 with 39 data, 242 codewords in all.
        RS_M[8] = new int[][]{{2, 60, 38}, {2, 61, 39}};
        RS_M[9] = new int[][]{{3, 58, 36}, {2, 59, 37}};
        RS_M[10] = new int[][]{{4, 69, 43}, {1, 70, 44}};
        RS_M[11] = new int[][]{{1, 80, 50}, {4, 81, 51}};
        RS_M[12] = new int[][]{{6, 58, 36}, {2, 59, 37}};
        RS_M[13] = new int[][]{{8, 59, 37}, {1, 60, 38}};
        RS_M[14] = new int[][]{{4, 64, 40}, {5, 65, 41}};
        RS_M[15] = new int[][]{{5, 65, 41}, {5, 66, 42}};
        RS_M[16] = new int[][]{{7, 73, 45}, {3, 74, 46}};
    }

    /** ALIGN[v] = координаты центров alignment-паттернов */
    private static final int[][] ALIGN;
    static {
        // Each entry serves as both a row and a column coordinate. decodeWithMask pairs every
        // entry with every other and drops the three pairs that fall on finder corners.
        ALIGN = new int[MAX_VERSION + 1][];
        ALIGN[0] = new int[0];
        // Version 1 has no alignment pattern, so the empty array reserves nothing.
        ALIGN[1] = new int[]{};
        ALIGN[2] = new int[]{6, 18};
        ALIGN[3] = new int[]{6, 22};
        ALIGN[4] = new int[]{6, 26};
        ALIGN[5] = new int[]{6, 30};
        ALIGN[6] = new int[]{6, 34};
        ALIGN[7] = new int[]{6, 22, 38};
        ALIGN[8] = new int[]{6, 24, 42};
        ALIGN[9] = new int[]{6, 26, 46};
        ALIGN[10] = new int[]{6, 28, 50};
        ALIGN[11] = new int[]{6, 30, 54};
        ALIGN[12] = new int[]{6, 32, 58};
        ALIGN[13] = new int[]{6, 34, 62};
        ALIGN[14] = new int[]{6, 26, 46, 66};
        ALIGN[15] = new int[]{6, 26, 48, 70};
        ALIGN[16] = new int[]{6, 26, 50, 74};
    }

    // ---------------- mask function --------------------------

    private static boolean mask(int k, int x, int y) {
        // k selects the mask formula, with x as column and y as row; a module is flipped where the
        // result is true. Any k outside 0..6 falls to the last formula.
        switch (k) {
            case 0: return (x + y) % 2 == 0;
            case 1: return y % 2 == 0;
            case 2: return x % 3 == 0;
            case 3: return (x + y) % 3 == 0;
            case 4: return ((x / 3) + (y / 2)) % 2 == 0;
            case 5: return ((x * y) % 2) + ((x * y) % 3) == 0;
            case 6: return ((((x * y) % 2) + ((x * y) % 3)) % 2) == 0;
            default:return ((((x + y) % 2) + ((x * y) % 3)) % 2) == 0;
        }
    }

    // ---------------- finder detection --------------------------

    /** Центры + единица размера модуля. */
    private static final class Cand {
        /**
         * While groupCands merges candidates, x, y and unit hold running sums and n counts the
         * members. They are only averages after division by n.
         */
        double x, y, unit;
        int n;
        Cand(double x, double y, double u) { this.x = x; this.y = y; this.unit = u; this.n = 1; }
    }

    /** Проверка ratio 1:1:3:1:1.
     *  @return сумма длин серий если ratio ok, иначе 0. */
    private static int runOk(int c0, int c1, int c2, int c3, int c4) {
        // tot / 7 is one module width, since the pattern spans 1 + 1 + 3 + 1 + 1 = 7 modules;
        // fewer than 7 pixels cannot hold it.
        int tot = c0 + c1 + c2 + c3 + c4;
        if (tot < 7) return 0;
        double m = tot / 7.0;
        // Each outer run may differ from one module by up to 60%, and the central run from three
        // modules by up to 50%. Runs 2, 2, 6, 2, 2 give m = 2 and return 14. Runs 2, 2, 2, 2, 2
        // give m ≈ 1.43 and fail the central check.
        if (Math.abs(c0 - m) > m * 0.6) return 0;
        if (Math.abs(c1 - m) > m * 0.6) return 0;
        if (Math.abs(c2 - m * 3.0) > 3.0 * m * 0.5) return 0;
        if (Math.abs(c3 - m) > m * 0.6) return 0;
        if (Math.abs(c4 - m) > m * 0.6) return 0;
        return tot;
    }

    /** Приёмник найденного центра (координата вдоль линии, размер модуля). */
    private interface Emit { void hit(double c, double unit); }

    /** Серия одноцветных пикселей вдоль линии. */
    private static final class Run {
        /**
         * start is the first position of the run along the line, len its pixel count, dark its
         * state.
         */
        final int start, len; final boolean dark;
        Run(int s, int l, boolean d) { start = s; len = l; dark = d; }
    }

    /** Сканирует одну строку (или столбец) и сообщает центры серий 1:1:3:1:1. */
    private static void scanRuns(byte[] y, int w, int h, int thr,
            boolean horizontal, int fixed, Emit emit) {
        // n is the line length: the width for a row, the height for a column.
        int n = horizontal ? w : h;
        // s is a sliding window over the last five runs; once it is full, each new run pushes out
        // the oldest.
        Run[] s = new Run[5];
        int filled = 0;
        for (int p = 0; p < n; ) {
            boolean d = px(y, w, thr, horizontal, fixed, p);
            int q = p + 1;
            while (q < n && px(y, w, thr, horizontal, fixed, q) == d) q++;
            Run r = new Run(p, q - p, d);
            if (filled < 5) { s[filled++] = r; }
            else { System.arraycopy(s, 1, s, 0, 4); s[4] = r; }
            // The window must read dark, light, dark, light, dark. Runs touching the ends of the
            // line count at whatever length was seen.
            if (filled == 5 && s[2].dark && !s[1].dark && !s[3].dark
                && s[0].dark && s[4].dark) {
                int tot = runOk(s[0].len, s[1].len, s[2].len, s[3].len, s[4].len);
                if (tot != 0) {
                    double mod = tot / 7.0;
                    // The center lies 3.5 modules after the start of the first dark run. Example:
                    // a first run starting at 10 with tot 14 gives mod 2 and a center at 17.
                    emit.hit(s[0].start + 3.5 * mod, mod);
                }
            }
            // The next run starts where this one ended, so each pixel is read once per line.
            p = q;
        }
    }

    private static boolean px(byte[] y, int w, int thr, boolean horizontal,
            int fixed, int i) {
        // For a row the fixed index is y and i walks x; for a column it is the reverse.
        int idx = horizontal ? (fixed * w + i) : (i * w + fixed);
        // A pixel counts as dark when its unsigned brightness is below the threshold.
        return (y[idx] & 0xFF) < thr;
    }

    /** Слить близкие кандидаты и усреднить. */
    private static ArrayList<Cand> groupCands(ArrayList<Cand> raw, boolean /*unused*/ordered) {
        // Greedy clustering in input order. Each candidate joins the first group whose current
        // average lies within max(2, 1.75 × the candidate's unit) pixels; otherwise it starts a
        // new group. The result therefore depends on the order of raw.
        ArrayList<Cand> gr = new ArrayList<Cand>();
        for (Cand c : raw) {
            boolean merged = false;
            for (Cand ex : gr) {
                double ex0 = ex.x / ex.n, ey0 = ex.y / ex.n;
                double dx = ex0 - c.x, dy = ey0 - c.y;
                if (Math.hypot(dx, dy) < Math.max(2.0, c.unit * 1.75)) {
                    // Sums are accumulated rather than averages, so later comparisons divide by n.
                    ex.x += c.x; ex.y += c.y; ex.unit += c.unit; ex.n++;
                    merged = true; break;
                }
            }
            if (!merged) gr.add(new Cand(c.x, c.y, c.unit));
        }
        ArrayList<Cand> res = new ArrayList<Cand>();
        // Turns the sums into averages; each returned Cand starts again with n = 1.
        for (Cand ex : gr) res.add(new Cand(ex.x / ex.n, ex.y / ex.n, ex.unit / ex.n));
        return res;
    }

    /** Найти тройки finder-паттернов (TL, TR, BL).  Для каждой тройки пробует
     *  3 выбора прямого угла и выбирает лучший по геометрии
     *  (|l1/l2 - 1| + 0.5·|hyp/leg - √2|). */
    public static ArrayList<Triple> findTriples(byte[] y, int w, int h) {
        // The mean brightness is the dark/light threshold for every scan, so dark modules are
        // assumed to lie on a lighter background.
        long s = 0;
        for (int i = 0; i < w * h; i++) s += (y[i] & 0xFF);
        int thr = (int) (s / (w * h));
        ArrayList<Cand> hC = new ArrayList<Cand>();
        // Each row is scanned, and each hit records a horizontal center at that row's y.
        for (int row = 0; row < h; row++) {
            final int yy = row;
            scanRuns(y, w, h, thr, true, yy,
                new Emit(){public void hit(double cx,double u){hC.add(new Cand(cx,yy+0.0,u));}});
        }
        ArrayList<Cand> hCl = groupCands(hC, true);
        ArrayList<Cand> vC = new ArrayList<Cand>();
        // Columns are scanned the same way, giving a second, independent set of centers.
        for (int col = 0; col < w; col++) {
            final int xx = col;
            scanRuns(y, w, h, thr, false, xx,
                new Emit(){public void hit(double cy,double u){vC.add(new Cand(xx+0.0,cy,u));}});
        }
        ArrayList<Cand> vCl = groupCands(vC, false);
        // центры = пересечение H∩V, среднее юнита
        ArrayList<Cand> centers = new ArrayList<Cand>();
        for (Cand c : hCl) {
            for (Cand v : vCl) {
                // A horizontal cluster becomes a center only if some vertical cluster lies within
                // 0.75 of its unit on both axes and has a unit within 50% of its own. The first
                // such match is used, and the position comes from the horizontal cluster.
                if (Math.abs(v.x - c.x) <= c.unit * 0.75
                    && Math.abs(v.y - c.y) <= c.unit * 0.75
                    && Math.abs(v.unit - c.unit) <= c.unit * 0.5) {
                    centers.add(new Cand(c.x, c.y, (c.unit + v.unit) / 2));
                    break;
                }
            }
        }
        // Three finder centers are needed; with fewer there is nothing to pair.
        if (centers.size() < 3) return new ArrayList<Triple>();

        // Перебираем все тройки C(n,3) и подгоняем под правый угол TL.
        ArrayList<Triple> triples = new ArrayList<Triple>();
        // All combinations are tried, so the work grows with the cube of the number of centers.
        int n3 = centers.size();
        for (int i = 0; i < n3; i++)
          for (int j = i + 1; j < n3; j++)
            for (int k = j + 1; k < n3; k++) {
                Cand A = centers.get(i), B = centers.get(j), C = centers.get(k);
                double mu = (A.unit + B.unit + C.unit) / 3.0;
                if (mu <= 0) continue;
                double us = Math.max(A.unit, Math.max(B.unit, C.unit));
                double ui = Math.min(A.unit, Math.min(B.unit, C.unit));
                // du is the spread of module sizes relative to their mean. Triples whose sizes
                // differ by more than 25% are skipped.
                double du = (us - ui) / mu;
                if (du > 0.25) continue;
                // назначаем: TL = тот, у кого две смежные стороны равны
                double bestG = -1;
                double[] bestA=null, bestB=null, bestC=null;
                double bestLeg = 0;
                Cand[] tri = {A, B, C};
                // пробуем все циклические назначения
                for (int p = 0; p < 3; p++) {
                    Cand t = tri[p];
                    Cand s1 = tri[(p+1)%3], s2 = tri[(p+2)%3];
                    double l1 = Math.hypot(t.x-s1.x, t.y-s1.y);
                    double l2 = Math.hypot(t.x-s2.x, t.y-s2.y);
                    double hy = Math.hypot(s1.x-s2.x, s1.y-s2.y);
                    if (l1 <= 0 || l2 <= 0) continue;
                    // Arms of 100 and 100 with a hypotenuse of 141.4 give g ≈ 0. Arms of 100 and
                    // 80 with a hypotenuse of 128 give arm = 0.25 plus 0.5 × |128/90 − 1.414| ≈
                    // 0.004, so g ≈ 0.254.
                    double leg = (l1 + l2) / 2.0;
                    double rr = Math.abs(hy / leg - Math.sqrt(2.0));
                    double arm = Math.abs(l1 / l2 - 1.0);
                    double g = arm + 0.5 * rr;
                    if (bestG < 0 || g < bestG) {
                        bestG = g; bestLeg = leg;
                        bestA = new double[]{t.x, t.y};
                        bestB = new double[]{s1.x, s1.y};
                        bestC = new double[]{s2.x, s2.y};
                    }
                }
                // A triple is dropped if its best corner still scores above 0.6. The stored score
                // adds twice the size spread, so a lower score is better.
                if (bestG < 0 || bestG > 0.6) continue;
                triples.add(new Triple(bestG + du * 2, bestA[0], bestA[1],
                    bestB[0], bestB[1], bestC[0], bestC[1], bestLeg));
            }
        // The ascending sort puts the most square-looking triple first, and decodeOnce tries
        // triples in this order.
        Collections.sort(triples, new Comparator<Triple>() {
            public int compare(Triple a, Triple b) { return Double.compare(a.score, b.score); }
        });
        return triples;
    }

    private static final class Triple {
        /**
         * These are the pixel coordinates of the corner and the two other finder centers. leg is
         * the mean pixel distance from the corner to those two.
         */
        final double score; final double tlx, tly, trx, tryy, blx, bly, leg;
        Triple(double s, double a, double b, double c, double d, double e, double f, double l) {
            score = s; tlx = a; tly = b; trx = c; tryy = d; blx = e; bly = f; leg = l;
        }
    }

    // ---------------- raw matrix extraction ----------------------

    /**
     * Читаем сырые QR-матрицы по тройке углов, порог = средняя яркость.
     * Для каждой версии v читаем (v*4+17)×(v*4+17) модулей.
     * Версии сортируются по доле совпадения timing-линии (ряд 6) с чередованием.
     */
    public static ArrayList<boolean[][]> extractMatrices(byte[] y, int w, int h,
            Triple t, ArrayList<Integer> versionsOut) {
        // Same mean-brightness threshold as in findTriples, recomputed from the buffer.
        long s = 0;
        for (int i = 0; i < w * h; i++) s += (y[i] & 0xFF);
        int thr = (int) (s / (w * h));
        double tlx = t.tlx, tly = t.tly, trx = t.trx, tryy = t.tryy, blx = t.blx, bly = t.bly;
        // The corner clockwise from the top-left one (image y points down) is taken as the
        // top-right one, so the matrix is never sampled mirrored, however the code is turned.
        if ((trx - tlx) * (bly - tly) - (tryy - tly) * (blx - tlx) < 0) { double tx = trx, ty = tryy; trx = blx; tryy = bly; blx = tx; bly = ty; }

        ArrayList<double[]> scored = new ArrayList<double[]>();
        for (int v = 1; v <= MAX_VERSION; v++) {
            // Finder centers sit three modules in from the edge, so they are sz − 7 = v·4 + 10
            // modules apart. Version 1 (21 modules) gives nc = 14; a leg of 140 pixels then means
            // 10 pixels per module.
            int nc = v * 4 + 10;
            double unit = t.leg / nc;
            // Versions whose implied module size falls outside 1..80 pixels are never added, so
            // versionsOut may hold fewer than 16 entries.
            if (unit < 1 || unit > 80) continue; // отсеять явный брак
            // (ax, ay) is one module step along the top edge and (bx, by) one step along the left
            // edge. Stepping three modules back from the corner center gives the pixel position of
            // module (0, 0).
            double ax = (trx - tlx) / nc, ay = (tryy - tly) / nc;
            double bx = (blx - tlx) / nc, by = (bly - tly) / nc;
            double ox = tlx - 3*ax - 3*bx, oy = tly - 3*ay - 3*by;
            // оценка timer-line (ряд 6)
            int ok = 0, tot = 0;
            // Samples row 6 between the finders, whose modules alternate and are dark at even
            // columns. Points outside the image are not counted.
            for (int i = 8; i < v * 4 + 17 - 8; i++) {
                int nx = (int) Math.round(ox + i*ax + 6*bx);
                int ny = (int) Math.round(oy + i*ay + 6*by);
                if (nx < 0 || ny < 0 || nx >= w || ny >= h) continue;
                boolean dark = (y[ny*w+nx] & 0xFF) < thr;
                tot++;
                if (dark == (i % 2 == 0)) ok++;
            }
            double sc = tot > 0 ? (double) ok / tot : 0;
            // минус — сортировка по убыванию
            scored.add(new double[]{-sc, (double) v});
        }
        // Scores were negated, so the ascending sort lists the best-matching versions first.
        // Collections.sort is stable, so equal scores keep the lower version first.
        Collections.sort(scored, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) { return Double.compare(a[0], b[0]); }
        });

        ArrayList<boolean[][]> out = new ArrayList<boolean[][]>();
        // versionsOut is cleared and refilled in step with out, so versions.get(i) is the version
        // of out.get(i).
        versionsOut.clear();
        for (double[] sv : scored) {
            int v = (int) sv[1];
            int sz = v * 4 + 17;
            int nc = sz - 7;
            double ax = (trx - tlx) / nc, ay = (tryy - tly) / nc;
            double bx = (blx - tlx) / nc, by = (bly - tly) / nc;
            double ox = tlx - 3*ax - 3*bx, oy = tly - 3*ay - 3*by;
            boolean[][] m = new boolean[sz][sz];
            for (int yy = 0; yy < sz; yy++) {
                for (int xx = 0; xx < sz; xx++) {
                    // Each module is read at the rounded pixel of its center, found through the
                    // affine frame spanned by the three finder centers. Modules falling outside
                    // the image read as light.
                    int nx = (int) Math.round(ox + xx*ax + yy*bx);
                    int ny = (int) Math.round(oy + xx*ay + yy*by);
                    m[yy][xx] = (nx >= 0 && ny >= 0 && nx < w && ny < h
                        && (y[ny*w+nx] & 0xFF) < thr);
                }
            }
            out.add(m);
            versionsOut.add(v);
        }
        return out;
    }

    // ---------------- QR decoding (format + mask + RS + segments) -----

    static int readFormat(boolean[][] m) {
        // Reads 15 bits around the top-left finder. Bits 0..5 come from column 8, rows 0..5; bits
        // 6..7 from rows 7 and 8, skipping timing row 6. Bit 8 is row 8, column 7, and bits 9..14
        // run along row 8 from column 5 to column 0.
        int sz = m.length;
        int b = 0;
        for (int i = 0; i < 6;  i++) if (m[i][8])     b |= 1 << i;
        if (m[7][8]) b |= 1 << 6;
        if (m[8][8]) b |= 1 << 7;
        if (m[8][7]) b |= 1 << 8;
        for (int i = 9; i < 15; i++) if (m[8][14-i]) b |= 1 << i;
        return b;
    }

    /**
     * Результат декодирования. {@code data==null} → не удалось.
     * data — байты сообщения, error — причина неудачи,
     * version — версия QR, tried — номер попытки.
     */
    public static final class Result {
        /**
         * data is null exactly when decoding failed, and then error gives the reason. version and
         * tried come from the attempt that produced this result.
         */
        public final byte[] data; public final String error; public final int version; public final int tried;
        Result(byte[] d, String e, int v, int t) { data = d; error = e; version = v; tried = t; }
        public boolean ok() { return data != null; }
    }

    /**
     * Выбирает маску и декодирует матрицу: проверка RS и чтение байтового сегмента.
     * @param m 2-мерная QR-матрица
     * @param forcedMask true = всегда маска 1, false = маска из format-info
     * @param version версия (1..16)
     * @param tries номер попытки
     */
    static Result decodeMatrix(boolean[][] m, boolean forcedMask, int version, int tries) {
        int fmt = readFormat(m);
        // XOR with 0x5412 removes the fixed format mask, and shifting out the ten low bits leaves
        // five data bits whose low three are the mask number. The bits are used as read.
        int dec = (fmt ^ 0x5412) >> 10;
        // With forcedMask the format bits are still read but ignored, and mask 1 is applied,
        // flipping modules in even rows.
        int useMask = forcedMask ? 1 : (dec & 7);
        return decodeWithMask(m, useMask, version, tries);
    }

    /** Декодирование матрицы с заданной маской. */
    private static Result decodeWithMask(boolean[][] m, int useMask, int version, int tries) {
        int sz = m.length;

        // ---- карта служебных модулей ----
        if (version < 1 || version > MAX_VERSION) {
            // Versions outside 1..16 have no table entries, so they are rejected before any
            // indexing.
            return new Result(null, "версия " + version + " не поддерживается", version, tries);
        }
        // isF marks function modules (finders with separators, alignment, timing, format and
        // version areas), which the zigzag reader skips.
        boolean[][] isF = new boolean[sz][sz];
        // Finder centers are given as (x, y). Each gets a 9×9 square clipped to the matrix, which
        // covers the 7×7 finder plus its one-module separator.
        int[][] fps = {{3,3},{3,sz-4},{sz-4,3}};
        for (int[] cc : fps) {
            for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
                int x = cc[0]+dx, y = cc[1]+dy;
                if (x >= 0 && y >= 0 && x < sz && y < sz) isF[y][x] = true;
            }
        }
        int[] al = ALIGN[version];
        for (int i = 0; i < al.length; i++) for (int j = 0; j < al.length; j++) {
            // The three alignment positions that would fall on finders are skipped; every other
            // row/column pair gets a 5×5 block.
            if (i==0&&j==0 || i==0&&j==al.length-1 || i==al.length-1&&j==0) continue;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
                int x = al[j]+dx, y = al[i]+dy;
                if (x >= 0 && y >= 0 && x < sz && y < sz) isF[y][x] = true;
            }
        }
        // Timing row and column 6 between the finders.
        for (int i = 8; i < sz-8; i++) { isF[6][i] = true; isF[i][6] = true; }
        // Format modules and the separator corner next to the top-left finder.
        for (int i = 0; i < 9; i++) { isF[i][8] = true; isF[8][i] = true; }
        // Format copies beside the top-right and bottom-left finders.
        for (int i = 0; i < 8; i++) { isF[8][sz-1-i] = true; isF[sz-1-i][8] = true; }
        // The single fixed module at row sz − 8, column 8, which never holds data.
        isF[sz-8][8] = true;
        if (version >= 7) {
            // From version 7 on, there are two 6×3 version-information blocks. One spans rows 0..5
            // at columns sz − 11..sz − 9, and its transposed twin sits at the bottom left.
            for (int i = 0; i < 18; i++) {
                int a = sz - 11 + (i % 3), b = i / 3;
                isF[b][a] = true; isF[a][b] = true;
            }
        }

        // ---- read blocks info ----
        int nb = 0;
        // nb is the total block count, and bd and be hold each block's data and check lengths in
        // table order. Version 8 gives nb = 4, bd = {38, 38, 39, 39}, be = 22 each and totalCw =
        // 242.
        for (int[] g : RS_M[version]) nb += g[0];
        int[] bd = new int[nb], be = new int[nb];
        int bi = 0, totalCw = 0;
        for (int[] g : RS_M[version]) for (int i = 0; i < g[0]; i++) {
            bd[bi] = g[2]; be[bi] = g[1] - g[2]; totalCw += g[1]; bi++;
        }

        // ---- читаем биты зигзагом по парам колонок ----
        int[] bits = new int[totalCw * 8];
        int bp = 0;
        // Walks two-column strips from the right edge leftwards. The strip that would include
        // timing column 6 is shifted one column left, so that column is never read.
        for (int right = sz - 1; right >= 0; right -= 2) {
            if (right == 6) right = 5;
            for (int vert = 0; vert < sz; vert++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    if (x < 0) continue;
                    // The direction alternates by strip: with an odd size the rightmost strip runs
                    // upward, the next downward, and so on.
                    boolean up = ((right + 1) & 2) == 0;
                    int y = up ? (sz - 1 - vert) : vert;
                    // Function modules are skipped without using up a bit position.
                    if (isF[y][x]) continue;
                    boolean val = m[y][x];
                    if (mask(useMask, x, y)) val = !val;
                    // Only totalCw·8 bits are kept; any modules left after the last codeword are
                    // dropped.
                    if (bp < bits.length) bits[bp++] = val ? 1 : 0;
                }
            }
        }

        // ---- раскладка кодовых слов по блокам (чередование) ----
        int[] seq = new int[totalCw];
        for (int i = 0; i < totalCw; i++) {
            int v = 0;
            // Codewords are built most significant bit first.
            for (int b = 0; b < 8; b++) v = (v << 1) | bits[i*8+b];
            seq[i] = v;
        }
        int maxD = 0, maxE = 0;
        for (int b = 0; b < nb; b++) {
            if (bd[b] > maxD) maxD = bd[b];
            if (be[b] > maxE) maxE = be[b];
        }
        int[][] dataBlocks = new int[nb][], ecBlocks = new int[nb][];
        for (int b = 0; b < nb; b++) { dataBlocks[b] = new int[bd[b]]; ecBlocks[b] = new int[be[b]]; }
        int[] fill = new int[nb];
        int k = 0;
        // Data codewords are interleaved round-robin: the i-th codeword of each block in turn,
        // skipping blocks that are already full. For version 8, positions 0..3 are byte 0 of
        // blocks 0..3, and after 38 rounds only blocks 2 and 3 take a 39th byte.
        for (int i = 0; i < maxD; i++)
            for (int b = 0; b < nb; b++) if (i < bd[b]) dataBlocks[b][fill[b]++] = seq[k++];
        int[] fillE = new int[nb];
        // Check bytes follow all data bytes and are dealt out the same way; k keeps counting from
        // where the data ended.
        for (int i = 0; i < maxE; i++)
            for (int b = 0; b < nb; b++) if (i < be[b]) ecBlocks[b][fillE[b]++] = seq[k++];

        // ---- RS sanity для каждого блока ----
        int good = 0;
        for (int b = 0; b < nb; b++) {
            // Recomputes each block's check bytes from its data and compares them with those read.
            // Nothing is corrected, so any mismatch in any block fails the matrix.
            int[] exp = rsRemainder(dataBlocks[b], rsDivisor(be[b]));
            boolean same = true;
            for (int i = 0; i < exp.length; i++) {
                if (exp[i] != ecBlocks[b][i]) { same = false; break; }
            }
            if (same) good++;
        }
        if (good != nb) {
            return new Result(null, "коды коррекции не сошлись (" + good + " из " + nb + " блоков)",
                version, tries);
        }

        // ---- парсим байтовый сегмент ----
        int dn = 0;
        for (int b = 0; b < nb; b++) dn += dataBlocks[b].length;
        int[] msg = new int[dn];
        int p = 0;
        // Data blocks are joined in block order, which restores the message byte order.
        for (int b = 0; b < nb; b++) {
            System.arraycopy(dataBlocks[b], 0, msg, p, dataBlocks[b].length);
            p += dataBlocks[b].length;
        }
        int nbits = dn * 8;
        int[] msgBits = new int[nbits];
        for (int i = 0; i < dn; i++)
            for (int j = 7; j >= 0; j--) msgBits[i*8 + (7-j)] = (msg[i] >> j) & 1;

        // ---- заголовок ECI (0111 + 8 бит) пропускаем ----
        int bpos = 0;
        // An ECI header, mode 0111 followed by one 8-bit designator, is skipped by starting 12
        // bits in.
        if (msgBits[0]==0 && msgBits[1]==1 && msgBits[2]==1 && msgBits[3]==1) bpos = 12;
        if (bpos + 4 > nbits) return new Result(null, "нет режима", version, tries);
        int mode = (msgBits[bpos]<<3) | (msgBits[bpos+1]<<2) | (msgBits[bpos+2]<<1) | msgBits[bpos+3];
        bpos += 4;
        // Only byte mode (0100) is accepted; any other mode ends decoding with the mode value in
        // the message.
        if (mode != 0b0100) return new Result(null, "режим " + mode + ", ждали 4 (байтовый)", version, tries);
        // The character-count field is 8 bits for versions 1..9 and 16 bits from version 10 on.
        int lb = version < 10 ? 8 : 16;
        if (bpos + lb > nbits) return new Result(null, "нет длины", version, tries);
        int len = 0;
        for (int i = 0; i < lb; i++) len = (len<<1) | msgBits[bpos+i];
        bpos += lb;
        // The declared length must fit in the remaining bits. Version 1 has 16 data bytes (128
        // bits); after 4 mode bits and 8 length bits, at most 14 bytes fit.
        if (len*8 + bpos > nbits) return new Result(null, "заявлено "+len+" байт, есть "+((nbits-bpos)/8), version, tries);

        byte[] res = new byte[len];
        for (int i = 0; i < len; i++) {
            int v = 0;
            // Payload bytes are read MSB first; anything after them is not read.
            for (int j = 0; j < 8; j++) v = (v << 1) | msgBits[bpos + i*8 + j];
            res[i] = (byte) v;
        }
        return new Result(res, null, version, tries);
    }

    /**
     * Полный decode(): сначала исходное изображение, затем инвертированное.
     * @param y grayscale буфер [w*h]
     * @param w ширина
     * @param h высота
     * @param directMask true = всегда маска 1, format-info не используется
     */
    public static Result decode(byte[] y, int w, int h, boolean directMask) {
        // The first pass treats pixels below the mean brightness as dark modules.
        Result r = decodeOnce(y, w, h, directMask);
        if (r.ok()) return r;
        // Fallback: инвертированная яркость (светлый код на тёмном фоне).
        byte[] yi = new byte[y.length];
        // Inverts each unsigned brightness so a light-on-dark code becomes dark-on-light.
        for (int i = 0; i < y.length; i++) yi[i] = (byte)(255 - (y[i] & 0xFF));
        Result r2 = decodeOnce(yi, w, h, directMask);
        // When both passes fail, the error from the first pass is reported.
        return r2.ok() ? r2 : r;
    }

    /** Внутренний single-shot: assume black-on-white. */
    static Result decodeOnce(byte[] y, int w, int h, boolean directMask) {
        ArrayList<Triple> triples = findTriples(y, w, h);
        // Without a finder triple there is no grid to sample, so version and tried are 0.
        if (triples.isEmpty()) return new Result(null, "не нашёл поисковых узоров", 0, 0);
        String last = "не снялась сетка"; int tried = 0;
        ArrayList<Integer> versions = new ArrayList<Integer>();
        // Triples are tried in score order, and within each the versions in timing-score order;
        // the first combination that passes every check wins.
        for (Triple t : triples) {
            ArrayList<boolean[][]> mats = extractMatrices(y, w, h, t, versions);
            for (int i = 0; i < mats.size(); i++) {
                int v = versions.get(i);
                // 4 поворота по часовой (CW)
                boolean[][] m = mats.get(i);
                // Four rotations cover a code seen at any quarter turn. tried counts attempts
                // across the whole call and is stored in each result.
                for (int r = 0; r < 4; r++) {
                    tried++;
                    Result res = decodeMatrix(m, directMask, v, tried);
                    if (res.ok()) return res;
                    last = res.error;
                    // m is replaced, so each attempt works on the grid rotated once more than the
                    // last.
                    m = rotMatrixCw(m);
                }
            }
        }
        // On failure the last attempt's error is returned with the total attempt count.
        return new Result(null, last, 0, tried);
    }

    /** Поворот матрицы на 90° по часовой. */
    private static boolean[][] rotMatrixCw(boolean[][] m) {
        int n = m.length;
        boolean[][] out = new boolean[n][n];
        for (int y = 0; y < n; y++)
            for (int x = 0; x < n; x++)
                out[x][n - 1 - y] = m[y][x];
        return out;
    }

    // ---------------- NV21 luma loader --------------------------

    /**
     * Берём первый Y-plane (w*h байт) из NV21 кадра.
     */
    public static Result decodeNv21(byte[] nv21, int w, int h, boolean directMask) {
        // In NV21 the luma plane comes first, so its w·h bytes form the grayscale image and the
        // chroma after it is not read.
        byte[] y = new byte[w*h];
        System.arraycopy(nv21, 0, y, 0, w*h);
        return decode(y, w, h, directMask);
    }

    /** То же, что decodeNv21, но сначала поворачивает Y-plane на rotateCw° по часовой. */
    public static Result decodeNv21(byte[] nv21, int w, int h, int rotateCw, boolean directMask) {
        byte[] y = new byte[w*h];
        System.arraycopy(nv21, 0, y, 0, w*h);
        // Brings any integer angle into 0..359; for example, −90 becomes 270.
        int r = ((rotateCw % 360) + 360) % 360;
        if (r == 0) return decode(y, w, h, directMask);
        // Quarter turns swap width and height; a half turn keeps them.
        int nw = (r % 180 == 0) ? w : h;
        int nh = (r % 180 == 0) ? h : w;
        byte[] out = new byte[nw*nh];
        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                byte b = y[yy*w+xx];
                int nx, ny;
                // At 90° the pixel (0, 0) lands at (h − 1, 0), the top-right of the turned image.
                // At 270° it lands at (0, w − 1).
                if (r == 90)       { nx = h - 1 - yy; ny = xx; }   // 90 CW
                else if (r == 180) { nx = w - 1 - xx; ny = h - 1 - yy; }
                else               { nx = yy; ny = w - 1 - xx; }   // 270
                // Output rows are nw wide, so the index uses the new width.
                out[ny*nw + nx] = b;
            }
        }
        return decode(out, nw, nh, directMask);
    }

    /** Загрузить grayscale из PNG без внешних библиотек (только 8-бит без фильтров строк). */
    public static Object[] loadPng(byte[] png) throws Exception {
        ByteArrayOutputStream idat = new ByteArrayOutputStream();
        // Parsing starts after the 8-byte signature. Width and height stay 0 if no IHDR chunk
        // appears.
        int w = 0, h = 0, o = 8;
        while (o + 8 <= png.length) {
            // The chunk length is a big-endian 32-bit value; negative lengths, or lengths running
            // past the array, are rejected before the chunk body is read.
            int ln = ((png[o]&0xFF)<<24)|((png[o+1]&0xFF)<<16)|((png[o+2]&0xFF)<<8)|(png[o+3]&0xFF);
            if (ln < 0 || ln > png.length - o - 8) throw new IllegalStateException(
                "повреждённый блок PNG по смещению " + o);
            String tag = new String(png, o+4, 4, "US-ASCII");
            if (tag.equals("IHDR")) {
                if (ln < 8) throw new IllegalStateException("короткий блок IHDR");
                // IHDR begins with width and then height, each big-endian; its other header fields
                // are not examined.
                w = ((png[o+8]&0xFF)<<24)|((png[o+9]&0xFF)<<16)|((png[o+10]&0xFF)<<8)|(png[o+11]&0xFF);
                h = ((png[o+12]&0xFF)<<24)|((png[o+13]&0xFF)<<16)|((png[o+14]&0xFF)<<8)|(png[o+15]&0xFF);
            } else if (tag.equals("IDAT")) idat.write(png, o+8, ln);
            else if (tag.equals("IEND")) break;
            // Skips the length, type, data and 4-byte CRC, which is not checked. IDAT bodies are
            // appended in file order.
            o += 12 + ln;
        }
        // (w + 1)·h is computed in long so that sizes whose byte count would overflow int are
        // rejected.
        if (w < 0 || h < 0 || ((long) w + 1) * h > Integer.MAX_VALUE) throw new IllegalStateException(
            "недопустимый размер изображения " + w + "x" + h);
        // Each scanline is one filter byte followed by w bytes, one byte per pixel, so need is the
        // exact raw size expected.
        int need = (w + 1) * h;
        Inflater inf = new Inflater();
        inf.setInput(idat.toByteArray());
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        // The try/finally releases the Inflater's native resources even if inflate throws.
        try {
            // Stops once need bytes exist or the stream ends; capping each call keeps the output
            // from exceeding need.
            while (!inf.finished() && raw.size() < need) {
                int nn = inf.inflate(tmp, 0, Math.min(tmp.length, need - raw.size()));
                // Zero output while more input or a dictionary is needed means no progress is
                // possible, so the loop ends.
                if (nn == 0 && (inf.needsInput() || inf.needsDictionary())) break;
                raw.write(tmp, 0, nn);
            }
        } finally { inf.end(); }
        byte[] r = raw.toByteArray();
        if (r.length < need) throw new IllegalStateException(
            "недостаточно данных изображения: " + r.length + " из " + need);
        byte[] y = new byte[w*h];
        for (int yy = 0; yy < h; yy++) {
            // Only filter type 0 is accepted, so each row's pixels are copied as stored after its
            // filter byte.
            if (r[(w+1)*yy] != 0) throw new IllegalStateException(
                "фильтр строки " + yy + " не поддерживается");
            System.arraycopy(r, (w+1)*yy + 1, y, yy*w, w);
        }
        // Returns the pixel buffer, then the width and height boxed as Integer objects.
        return new Object[]{ y, w, h };
    }
}
