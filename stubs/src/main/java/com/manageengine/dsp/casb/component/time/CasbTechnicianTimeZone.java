// Stand-in for the host's technician time zone: the zone of this JVM.
package com.manageengine.dsp.casb.component.time;

import java.util.TimeZone;

public class CasbTechnicianTimeZone {
    public static TimeZone get() {
        return TimeZone.getDefault();
    }
}
