/*
 * Lists the numeric error codes the code can report, each paired with the Android string resource
 * that holds its message. Several codes within a range share one message resource, so only the
 * numeric value tells those codes apart. NO_ERROR uses -1, which lies outside every listed range.
 */
package com.melrivio.carshare.ble.model;

import com.melrivio.carshare.ble.R;

public enum VlgErrorsEnum {

    CODE_2001(2001, R.string.ERROR_CODE_2001),
    CODE_2002(2002, R.string.ERROR_CODE_2002),
    CODE_2003(2003, R.string.ERROR_CODE_2003),
    CODE_2004(2004, R.string.ERROR_CODE_2004),
    CODE_2005(2005, R.string.ERROR_CODE_2005),
    CODE_2006(2006, R.string.ERROR_CODE_2006),
    CODE_2007(2007, R.string.ERROR_CODE_2007),
    CODE_2008(2008, R.string.ERROR_CODE_2008),

    CODE_2230(2230, R.string.ERROR_CODE_2230),

    /**
     * Codes 2240 to 2249 and also 2280 to 2282 all point to the 2240 message. The 2280 group is
     * listed here rather than in numeric order.
     */
    CODE_2240(2240, R.string.ERROR_CODE_2240),
    CODE_2241(2241, R.string.ERROR_CODE_2240),
    CODE_2242(2242, R.string.ERROR_CODE_2240),
    CODE_2243(2243, R.string.ERROR_CODE_2240),
    CODE_2244(2244, R.string.ERROR_CODE_2240),
    CODE_2245(2245, R.string.ERROR_CODE_2240),
    CODE_2246(2246, R.string.ERROR_CODE_2240),
    CODE_2247(2247, R.string.ERROR_CODE_2240),
    CODE_2248(2248, R.string.ERROR_CODE_2240),
    CODE_2249(2249, R.string.ERROR_CODE_2240),
    CODE_2280(2280, R.string.ERROR_CODE_2240),
    CODE_2281(2281, R.string.ERROR_CODE_2240),
    CODE_2282(2282, R.string.ERROR_CODE_2240),

    /**
     * 2250 to 2256 share one message. So do 2260 to 2261, 2270 to 2272 and 2300 to 2307 in the
     * groups below.
     */
    CODE_2250(2250, R.string.ERROR_CODE_2250),
    CODE_2251(2251, R.string.ERROR_CODE_2250),
    CODE_2252(2252, R.string.ERROR_CODE_2250),
    CODE_2253(2253, R.string.ERROR_CODE_2250),
    CODE_2254(2254, R.string.ERROR_CODE_2250),
    CODE_2255(2255, R.string.ERROR_CODE_2250),
    CODE_2256(2256, R.string.ERROR_CODE_2250),

    CODE_2260(2260, R.string.ERROR_CODE_2260),
    CODE_2261(2261, R.string.ERROR_CODE_2260),

    CODE_2270(2270, R.string.ERROR_CODE_2270),
    CODE_2271(2271, R.string.ERROR_CODE_2270),
    CODE_2272(2272, R.string.ERROR_CODE_2270),

    CODE_2300(2300, R.string.ERROR_CODE_2300),
    CODE_2301(2301, R.string.ERROR_CODE_2300),
    CODE_2302(2302, R.string.ERROR_CODE_2300),
    CODE_2303(2303, R.string.ERROR_CODE_2300),
    CODE_2304(2304, R.string.ERROR_CODE_2300),
    CODE_2305(2305, R.string.ERROR_CODE_2300),
    CODE_2306(2306, R.string.ERROR_CODE_2300),
    CODE_2307(2307, R.string.ERROR_CODE_2300),

    CODE_9999(9999, R.string.ERROR_CODE_9999),

    // No errors
    NO_ERROR(-1, R.string.NO_ERROR);

    /**
     * The numeric code returned by getValue; each constant has its own.
     */
    private int value;
    /**
     * An R.string id, used with Android resource lookup to get the text. It is not unique across
     * constants, so it cannot identify a code.
     */
    private int stringResource;

    VlgErrorsEnum(int value, int stringResource) {
        this.value = value;
        this.stringResource = stringResource;
    }

    public int getValue() {
        return value;
    }

    public int getMessageResource() {
        return stringResource;
    }
}
