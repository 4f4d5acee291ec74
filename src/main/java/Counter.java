/**
 *
 * 小工具
 */
public final class Counter {

    /**
     * Static, so one counter is shared by every caller.
     */
    private static int depth;

    /**
     * Lowers depth by one with no lower bound; after reset it goes negative.
     */
    public static void decrement() {
        --depth;
    }

    public static void reset() {
        depth = 0;
    }
}
