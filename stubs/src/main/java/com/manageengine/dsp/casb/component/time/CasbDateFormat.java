// Stand-in for the host's date formats: the pattern that crunch dates are shown in.
package com.manageengine.dsp.casb.component.time;

public class CasbDateFormat {
    public static String crunch() {
        return "MMM dd, yyyy";
    }
}
