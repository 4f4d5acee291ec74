/**
 * Name prefixes of equipment tiers 1, 2 and 3.
 */
public interface NameTable {

    /**
     * Each tier holds exactly three prefixes, so any index into these arrays must lie in 0 to 2.
     */
    public static final String firstNames[] = {
            "精良的", "坚固的", "锋利的"
    };
    public static final String secondNames[] = {
            "稀有的", "神秘的", "闪耀的"
    };
    public static final String thirdNames[] = {
            "传说的", "史诗的", "远古的"
    };
}
