import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Build-time generator for /blowfish.dat: the standard Blowfish P-array (18 words) followed by the
 * four 256-word S-boxes, written as 1042 big-endian ints. Blowfish takes these words from the
 * hexadecimal digits of the fractional part of pi (P[0] = 0x243F6A88, ...), so they are computed
 * here rather than stored: pi = 16*atan(1/5) - 4*atan(1/239) (Machin) in binary fixed point.
 *
 * Usage (Java 11+ single-file launcher): java src/build/BlowfishTables.java OUTPUT_FILE
 */
public class BlowfishTables {

    static final int WORDS = 18 + 4 * 256;          // 1042
    static final int HEX_DIGITS = WORDS * 8;        // 8336
    static final int GUARD_BITS = 64;               // absorbs the truncation error of the series

    /** atan(1/x) scaled by 2^bits, by the alternating Taylor series, each term truncated. */
    static BigInteger arctanInv(int x, int bits) {
        BigInteger one = BigInteger.ONE.shiftLeft(bits);
        BigInteger xSquared = BigInteger.valueOf((long) x * x);
        // Each pass divides power by x squared, so term k is 2^bits / ((2k+1) * x^(2k+1)),
        // truncated.
        BigInteger power = one.divide(BigInteger.valueOf(x));   // 2^bits / x^(2k+1)
        BigInteger sum = power;
        // The loop ends once power truncates to zero; every truncation loses under one unit, which
        // GUARD_BITS covers.
        for (int k = 1; power.signum() != 0; k++) {
            power = power.divide(xSquared);
            BigInteger term = power.divide(BigInteger.valueOf(2L * k + 1));
            // Odd k subtracts and even k adds, following the alternating signs of the atan series.
            sum = (k & 1) == 1 ? sum.subtract(term) : sum.add(term);
        }
        return sum;
    }

    /** The first 'words' 32-bit words of pi's fractional part in hexadecimal. */
    static int[] piWords(int words) {
        int fracBits = words * 32;
        int bits = fracBits + GUARD_BITS;
        // Shifting left by 4 and by 2 multiplies by 16 and 4, giving Machin's formula in the same
        // fixed point.
        BigInteger pi = arctanInv(5, bits).shiftLeft(4).subtract(arctanInv(239, bits).shiftLeft(2));
        // Drop the guard bits and the integer part 3, leaving floor(frac(pi) * 2^fracBits).
        BigInteger frac = pi.shiftRight(GUARD_BITS).subtract(BigInteger.valueOf(3).shiftLeft(fracBits));
        int[] out = new int[words];
        // Filled from the last word back, since intValue yields the low 32 bits; word 0 ends up
        // the most significant.
        for (int i = words - 1; i >= 0; i--) {
            out[i] = frac.intValue();                 // low 32 bits
            frac = frac.shiftRight(32);
        }
        // Anything left after all words are shifted out means the value was not 3 plus a fraction.
        if (frac.signum() != 0) {
            throw new IllegalStateException("integer part of pi was not 3");
        }
        return out;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java BlowfishTables.java OUTPUT_FILE");
            System.exit(2);
        }
        int[] w = piWords(WORDS);
        // Known words of the published tables: P[0..3] and the last word of S-box 4.
        check(w[0], 0x243F6A88);
        check(w[1], 0x85A308D3);
        check(w[2], 0x13198A2E);
        check(w[3], 0x03707344);
        // The last word checks that the guard bits kept the far end of the expansion exact.
        check(w[WORDS - 1], 0x3AC372E6);
        Path out = Paths.get(args[0]);
        if (out.getParent() != null) {
            Files.createDirectories(out.getParent());
        }
        // DataOutputStream writes each int big-endian, so the file is 1042 * 4 = 4168 bytes.
        try (OutputStream os = Files.newOutputStream(out);
             DataOutputStream data = new DataOutputStream(os)) {
            for (int v : w) {
                data.writeInt(v);
            }
        }
        System.out.println("BlowfishTables: wrote " + WORDS + " words (" + (WORDS * 4) + " bytes) to " + out);
    }

    static void check(int got, int want) {
        if (got != want) {
            throw new IllegalStateException(String.format("pi word mismatch: got %08X, want %08X", got, want));
        }
    }
}
