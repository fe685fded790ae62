/*
 * Encodes a string as a QR module matrix. codewords turns the UTF-8 bytes into an ECI plus
 * byte-mode bit stream and picks the smallest version whose RS_M capacity fits. It then pads the
 * stream, splits it into blocks, appends Reed–Solomon check bytes and interleaves them.
 * encodeMatrix draws the function patterns into m while marking them in the parallel grid r, then
 * writes version and format information. It lays the codeword bits into every unmarked module and
 * masks only those modules. The GF(256) tables are filled once in the static initializer and
 * shared by mul, rsDivisor and rsRemainder.
 */
package ru.ixdalor.kommunizm;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * Чистый Java-энкодер QR-кода (модель 2, ECI UTF-8 + байтовый режим, уровень M, версии 1..16).
 *
 * Результат — матрица модулей, true = тёмный модуль.
 */

public final class QrMake {

    /**
     * No instances; every entry point is static.
     */
    private QrMake() {}

    /** Таблица Reed–Solomon для уровня коррекции M, версии 1..16: (блоки, кодслов/блок, байт данных/блок). */
    private static final int[][][] RS_M = {
            {},
            {{1, 26, 16}},
            {{1, 44, 28}},
            {{1, 70, 44}},
            {{2, 50, 32}},
            {{2, 67, 43}},
            {{4, 43, 27}},
            {{4, 49, 31}},
            {{2, 60, 38}, {2, 61, 39}},
            {{3, 58, 36}, {2, 59, 37}},
            {{4, 69, 43}, {1, 70, 44}},
            {{1, 80, 50}, {4, 81, 51}},
            {{6, 58, 36}, {2, 59, 37}},
            {{8, 59, 37}, {1, 60, 38}},
            {{4, 64, 40}, {5, 65, 41}},
            {{5, 65, 41}, {5, 66, 42}},
            {{7, 73, 45}, {3, 74, 46}},
    };

    /** Координаты центров модулей позиционных узоров-выравнивания по версиям (версия 1 не имеет). */
    private static final int[][] ALIGN = {
            {},
            {},
            {6, 18},
            {6, 22},
            {6, 26},
            {6, 30},
            {6, 34},
            {6, 22, 38},
            {6, 24, 42},
            {6, 26, 46},
            {6, 28, 50},
            {6, 30, 54},
            {6, 32, 58},
            {6, 34, 62},
            {6, 26, 46, 66},
            {6, 26, 48, 70},
            {6, 26, 50, 74},
    };

    // --- GF(256), примитивный многочлен QR-кода 0x11D ---
    private static final int[] EXP = new int[512];
    /**
     * EXP is twice the field size so that mul can index LOG[a] + LOG[b], at most 254 + 254 = 508,
     * without reducing modulo 255.
     */
    private static final int[] LOG = new int[256];

    static {
        // x runs through the powers of 2: 1, 2, 4, ..., 128, then 256 overflows and is reduced by
        // 0x11D to 29, so EXP[8] = 29.
        int x = 1;
        for (int i = 0; i < 255; i++) {
            EXP[i] = x;
            LOG[x] = i;
            x <<= 1;
            if ((x & 0x100) != 0) x ^= 0x11D;
        }
        for (int i = 255; i < 512; i++) EXP[i] = EXP[i - 255];
    }

    /**
     * Zero has no logarithm, so it is handled before the table lookup.
     */
    private static int mul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[LOG[a] + LOG[b]];
    }

    /** Остаток от деления кодслов на порождающий многочлен RS (коэффициенты по убыванию степени). */
    private static int[] rsRemainder(int[] data, int[] divisor) {
        // divisor пришёл коэффициентами по возрастанию, как у классического генератора;
        // приводим к убыванию и вычисляем остаток полиномиальным делением.
        int[] gen = new int[divisor.length];
        // gen[0] becomes the highest coefficient, which rsDivisor keeps at 1, so each step below
        // can use rem[i] itself as the quotient factor without dividing.
        for (int i = 0; i < divisor.length; i++) gen[i] = divisor[divisor.length - 1 - i];
        // rem holds the data followed by room for the degree-many remainder bytes; after the loop
        // those trailing positions are the check bytes.
        int[] rem = new int[data.length + gen.length - 1];
        System.arraycopy(data, 0, rem, 0, data.length);
        for (int i = 0; i < data.length; i++) {
            int factor = rem[i];
            if (factor == 0) continue;
            for (int j = 1; j < gen.length; j++) rem[i + j] ^= mul(gen[j], factor);
        }
        int[] out = new int[gen.length - 1];
        System.arraycopy(rem, data.length, out, 0, out.length);
        return out;
    }

    /**
     * Builds (x + a^i) for i = 0..degree-1, since minus equals plus in GF(2^8). Example: degree 2
     * gives {1} → {1,1} → {2,3,1}, that is x^2 + 3x + 2.
     */
    private static int[] rsDivisor(int degree) {
        // произведение (x - a^i), i=0..degree-1, коэффициенты по возрастанию.
        int[] poly = {1};
        int root = 1;
        for (int i = 0; i < degree; i++) {
            int[] next = new int[poly.length + 1];
            for (int j = 0; j < poly.length; j++) {
                next[j] ^= mul(poly[j], root);
                next[j + 1] ^= poly[j];
            }
            poly = next;
            root = mul(root, 2);
        }
        return poly;
    }

    /**
     * Sums blocks × data bytes per block over the RS_M groups. Version 8 gives 2·38 + 2·39 = 154
     * bytes.
     */
    private static int dataCapacity(int version) {
        int words = 0;
        for (int[] g : RS_M[version]) words += g[0] * g[2];
        return words;
    }

    /** Выбирает минимальную версию под длину (байты). */
    private static int pickVersion(int nbytes) {
        for (int v = 1; v <= 16; v++) {
            // The byte count field grows from 8 to 16 bits from version 10 on.
            int countBits = v < 10 ? 8 : 16;
            // 16 бит заголовка: ECI 0111 + назначение 26 + режим 0100
            int totalBits = 16 + countBits + (nbytes * 8);
            // Example: 8 bytes need 16 + 8 + 64 = 88 bits, which fits version 1's 16 × 8 = 128.
            if (totalBits <= dataCapacity(v) * 8) return v;
        }
        throw new IllegalArgumentException("QR: строка длиннее 458 байт");
    }

    private static int[][] codewords(String content) {
        byte[] data;
        try {
            data = content.getBytes("UTF-8");
        } catch (Exception e) {
            // Fallback to the platform default charset if the UTF-8 lookup throws.
            data = content.getBytes();
        }
        int version = pickVersion(data.length);
        int countBits = version < 10 ? 8 : 16;

        // битовый поток сегмента
        java.util.ArrayList<Integer> bits = new java.util.ArrayList<>();
        for (int b : new int[]{0, 1, 1, 1}) bits.add(b);       // режим ECI 0111
        for (int i = 7; i >= 0; i--) bits.add((26 >> i) & 1);  // назначение ECI 26 = UTF-8
        for (int b : new int[]{0, 1, 0, 0}) bits.add(b);       // байтовый режим 0100
        for (int i = countBits - 1; i >= 0; i--) bits.add((data.length >> i) & 1);
        for (byte by : data) for (int i = 7; i >= 0; i--) bits.add(((by & 0xFF) >> i) & 1);

        int capBits = dataCapacity(version) * 8;
        // Appends at most four zero terminator bits and never goes past capacity.
        for (int i = 0; i < Math.min(4, capBits - bits.size()); i++) bits.add(0);
        while (bits.size() % 8 != 0) bits.add(0);
        // Whole pad bytes alternate 0xEC, 0x11 through p ^= 1 until the stream fills the version
        // exactly.
        int[] pads = {0xEC, 0x11};
        int p = 0;
        while (bits.size() < capBits) {
            for (int i = 7; i >= 0; i--) bits.add((pads[p] >> i) & 1);
            p ^= 1;
        }

        int[] seq = new int[bits.size() / 8];
        for (int i = 0; i < seq.length; i++) {
            int by = 0;
            // Packs bits most significant first, so seq.length always equals
            // dataCapacity(version).
            for (int j = 0; j < 8; j++) by = (by << 1) | bits.get(i * 8 + j);
            seq[i] = by;
        }

        // разбиение на блоки и RS-коды коррекции
        int totalBlocks = 0;
        for (int[] g : RS_M[version]) totalBlocks += g[0];
        int[][] dataBlocks = new int[totalBlocks][];
        int[][] ecBlocks = new int[totalBlocks][];
        int bi = 0, off = 0;
        for (int[] g : RS_M[version]) {
            for (int i = 0; i < g[0]; i++) {
                int dcnt = g[2];
                int[] block = new int[dcnt];
                System.arraycopy(seq, off, block, 0, dcnt);
                off += dcnt;
                dataBlocks[bi] = block;
                // The EC count per block is codewords minus data bytes; version 1 gets 26 − 16 =
                // 10.
                int[] divisor = rsDivisor(g[1] - g[2]);
                ecBlocks[bi] = rsRemainder(block, divisor);
                bi++;
            }
        }

        // чередование кодслов
        int maxd = 0, maxe = 0;
        for (int[] b : dataBlocks) maxd = Math.max(maxd, b.length);
        for (int[] e : ecBlocks) maxe = Math.max(maxe, e.length);
        java.util.ArrayList<Integer> out = new java.util.ArrayList<>();
        // Interleaving takes byte i from each block in turn and skips shorter blocks at their last
        // index. Check bytes follow the same way, so version 8 yields 154 + 4·22 = 242 codewords.
        for (int i = 0; i < maxd; i++)
            for (int[] b : dataBlocks) if (i < b.length) out.add(b[i]);
        for (int i = 0; i < maxe; i++)
            for (int[] e : ecBlocks) if (i < e.length) out.add(e[i]);
        int[] cw = new int[out.size()];
        for (int i = 0; i < cw.length; i++) cw[i] = out.get(i);
        // The version travels as a one-element first row beside the codewords; encodeMatrix and
        // main both read it from vc[0][0].
        return new int[][]{{version}, cw};
    }

    /**
     * Генерирует матрицу модулей QR. true = тёмный модуль.
     */
    public static boolean[][] encodeMatrix(String content) {
        int[][] vc = codewords(content);
        int version = vc[0][0];
        int[] cw = vc[1];
        // Version 1 gives 21 × 21 modules.
        int size = 17 + 4 * version;
        boolean[][] m = new boolean[size][size];
        boolean[][] r = new boolean[size][size]; // занятые функциональные модули

        // --- функциональные модули ---
        int[][] centers = {{3, 3}, {3, size - 4}, {size - 4, 3}};
        // Each finder is drawn as a 9×9 square clipped at the border. By Chebyshev distance d, the
        // core d ≤ 1 and the ring d = 3 are dark, while d = 2 and the separator d = 4 are light.
        for (int[] c : centers) {
            int cy = c[0], cx = c[1];
            for (int dy = -4; dy <= 4; dy++) for (int dx = -4; dx <= 4; dx++) {
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                int xx = cx + dx, yy = cy + dy;
                if (xx < 0 || yy < 0 || xx >= size || yy >= size) continue;
                m[yy][xx] = d != 2 && d != 4;
                r[yy][xx] = true;
            }
        }
        int[] al = ALIGN[version];
        // The three corner combinations are skipped because they would overlap the finders.
        // Version 2 ({6,18}) draws only the pattern at (18,18).
        for (int i = 0; i < al.length; i++) for (int j = 0; j < al.length; j++) {
            if (i == 0 && j == 0) continue;
            if (i == 0 && j == al.length - 1) continue;
            if (i == al.length - 1 && j == 0) continue;
            for (int dy = -2; dy <= 2; dy++) for (int dx = -2; dx <= 2; dx++) {
                int d = Math.max(Math.abs(dx), Math.abs(dy));
                int xx = al[j] + dx, yy = al[i] + dy;
                if (xx < 0 || yy < 0 || xx >= size || yy >= size) continue;
                m[yy][xx] = d != 1;
                r[yy][xx] = true;
            }
        }
        // Timing modules are dark on even indices and run only between the finder areas.
        for (int i = 8; i < size - 8; i++) {
            m[6][i] = i % 2 == 0; r[6][i] = true;
            m[i][6] = i % 2 == 0; r[i][6] = true;
        }
        // The format areas are reserved now so data placement skips them; the real bits are
        // written below. Index 6 is the timing module, which stays as drawn.
        for (int i = 0; i < 9; i++) if (i != 6) { r[8][i] = true; m[8][i] = false; r[i][8] = true; m[i][8] = false; }
        // This clears (size-8, 8) as part of the reserved strip, so the next line must come after
        // it to set that module dark.
        for (int i = 0; i < 8; i++) { r[8][size - 1 - i] = true; m[8][size - 1 - i] = false; r[size - 1 - i][8] = true; m[size - 1 - i][8] = false; }
        m[size - 8][8] = true; r[size - 8][8] = true;

        // код версии (для версий >= 7)
        if (version >= 7) {
            int rem = version;
            // Computes the 12-bit BCH remainder of the version number. The 18 bits are written
            // into a 6×3 block near the top-right and its transpose near the bottom-left.
            for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >> 11) * 0x1F25);
            int bits = (version << 12) | (rem & 0xFFF);
            for (int i = 0; i < 18; i++) {
                boolean bit = ((bits >> i) & 1) == 1;
                int xx = size - 11 + (i % 3), yy = i / 3;
                if (xx < 0 || xx >= size || yy < 0 || yy >= size) continue;
                m[yy][xx] = bit; r[yy][xx] = true;
                m[xx][yy] = bit; r[xx][yy] = true;
            }
        }

        // --- формат (уровень M, маска 0) ---
        int formatBits = 0; // уровень M = 0, маска 0
        // With formatBits = 0 no reduction step fires and rem stays 0, so fmt is simply 0x5412.
        int rem = formatBits << 10;
        for (int i = 4; i >= 0; i--) if ((rem & (1 << (i + 10))) != 0) rem ^= 0x537 << i;
        int fmt = ((formatBits << 10) | (rem & 0x3FF)) ^ 0x5412;
        // First copy: bits 0–5 go down column 8, bits 6–8 step around the timing module, and bits
        // 9–14 run leftward along row 8.
        for (int i = 0; i < 6; i++) { m[i][8] = ((fmt >> i) & 1) == 1; r[i][8] = true; }
        m[7][8] = ((fmt >> 6) & 1) == 1; r[7][8] = true;
        m[8][8] = ((fmt >> 7) & 1) == 1; r[8][8] = true;
        m[8][7] = ((fmt >> 8) & 1) == 1; r[8][7] = true;
        for (int i = 9; i < 15; i++) { m[8][14 - i] = ((fmt >> i) & 1) == 1; r[8][14 - i] = true; }
        // Second copy: bits 0–7 run leftward from the right edge of row 8, and bits 8–14 go down
        // column 8 to the bottom. This leaves the dark module at size-8 untouched.
        for (int i = 0; i < 8; i++) { m[8][size - 1 - i] = ((fmt >> i) & 1) == 1; r[8][size - 1 - i] = true; }
        for (int i = 8; i < 15; i++) { m[size - 15 + i][8] = ((fmt >> i) & 1) == 1; r[size - 15 + i][8] = true; }

        // --- данные зигзагом снизу вверх ---
        int bitPos = 0;
        int totalBits = cw.length * 8;
        java.util.ArrayList<Integer> rights = new java.util.ArrayList<>();
        // Column pairs are taken right to left, and column 6, the vertical timing line, is
        // skipped.
        for (int right = size - 1; right > 6; right -= 2) rights.add(right);
        for (int right = 5; right >= 0; right -= 2) rights.add(right);
        for (int right : rights) {
            for (int i = 0; i < size; i++) {
                for (int j = 0; j < 2; j++) {
                    int cx = right - j;
                    if (cx < 0) continue;
                    // Direction alternates per pair: right = 20 gives 21 & 2 = 0, so upward; 18
                    // gives downward. It stays alternating across the jump from 8 to 5.
                    boolean upward = ((right + 1) & 2) == 0;
                    int cy = upward ? size - 1 - i : i;
                    if (r[cy][cx]) continue;
                    // Modules left after all codeword bits are used stay light before masking.
                    if (bitPos < totalBits) {
                        m[cy][cx] = ((cw[bitPos >> 3] >> (7 - (bitPos & 7))) & 1) == 1;
                        bitPos++;
                    }
                }
            }
        }

        // --- маска 0: (x + y) mod 2 == 0 инвертирует ---
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            // Only data modules are masked. The mask must match the mask index written into the
            // format bits above.
            if (r[y][x]) continue;
            if ((x + y) % 2 == 0) m[y][x] = !m[y][x];
        }
        return m;
    }

    // --- самопроверка: вывести матрицу, кодслова или SHA-256 тестовых матриц ---
    public static void main(String[] args) throws Exception {
        // --dump prints the matrix as rows of 0/1, and --cw prints the chosen version and the
        // codeword list.
        if (args.length >= 2 && args[0].equals("--dump")) {
            boolean[][] m = encodeMatrix(args[1]);
            for (boolean[] row : m) {
                StringBuilder sb = new StringBuilder();
                for (boolean b : row) sb.append(b ? '1' : '0');
                System.out.println(sb);
            }
            return;
        }
        if (args.length >= 2 && args[0].equals("--cw")) {
            int[][] vc = codewords(args[1]);
            StringBuilder sb = new StringBuilder("v=" + vc[0][0] + " cw=");
            for (int c : vc[1]) sb.append(c).append(',');
            System.out.println(sb);
            return;
        }
        String[] tests = args.length > 0 ? args : new String[]{
                "kom0001|Павел",
                "Привет, товарищ!",
                "01234567",
                "ЁёЁё",
                "kom0003|Саша Усть-Кокса",
        };
        for (String t : tests) {
            boolean[][] m = encodeMatrix(t);
            StringBuilder sb = new StringBuilder();
            sb.append("TEXT=").append(t).append(" SIZE=").append(m.length).append('\n');
            for (boolean[] row : m) {
                for (boolean b : row) sb.append(b ? "██" : "··");
                sb.append('\n');
            }
            // The digest covers the whole block-character rendering, including the TEXT/SIZE
            // header line, so any change to the text, size or modules changes the printed hash.
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] dig = md.digest(sb.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : dig) hex.append(String.format("%02x", b));
            System.out.println(t + " | size=" + m.length + " | " + hex);
        }
    }
}
