package kd.bos.host;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Test helper: plays a run file through FormRunner and reads what it printed. */
public final class Runs {
    private Runs() {
    }

    public static String run(String runFile) {
        return FormRunner.run(runFile);
    }

    /** The last printed line that starts with the prefix ("data", "materialentry[0]", "row", ...). */
    public static String last(String out, String prefix) {
        int at = out.lastIndexOf("\n" + prefix);
        return at < 0 ? "" : out.substring(at + 1, out.indexOf('\n', at + 1));
    }

    /** Asserts that the last line with the prefix shows each field=value. */
    public static void assertHas(String out, String prefix, String... fields) {
        String line = last(out, prefix);
        for (String f : fields) {
            assertTrue((" " + line.substring(line.indexOf(':') + 1) + ",").contains(" " + f + ","), () -> f + " not in [" + line + "]\n" + out);
        }
    }

    /** Asserts that the output holds each text. */
    public static void assertShows(String out, String... texts) {
        for (String t : texts) {
            assertTrue(out.contains(t), () -> "missing [" + t + "]\n" + out);
        }
    }
}
