package cn.torbenia.hsm;

/**
 * The version of GHSMAPI of module
 * 
 *
 */
public class VERSION {

    private static final String NAME = "GHSMAPI";

    private static final String VERSION = "2.3.0.M";

    /**
     * VALUE joins NAME and VERSION with a hyphen, giving "GHSMAPI-2.3.0.M".
     */
    public static final String VALUE = NAME + "-" + VERSION;

}
