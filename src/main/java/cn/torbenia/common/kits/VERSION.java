package cn.torbenia.common.kits;

/**
 * The version of SJJ1507 of module
 * 
 *
 */
public class VERSION {

    private static final String NAME = "TassHsmLib-SJJ1507";

    private static final String VERSION = "1.1.0.M";

    /**
     * VALUE joins NAME and VERSION with a hyphen, giving "TassHsmLib-SJJ1507-1.1.0.M".
     */
    public static final String VALUE = NAME + "-" + VERSION;

}
