/**
 * Holds one global boolean switch, enabled, starting false, and builds a local table of nine
 * number pairs on class load.
 */
public final class Flags {
    public static boolean enabled;
    static {
        int[][] equipSets = new int[][]{
                {1, 1},
                {2, 2},
                {4, 1},
                {0, 0},
                {2, 1},
                {1, 1},
                {0, 0},
                {4, 4},
                {0, 8},
        };
    }
}
