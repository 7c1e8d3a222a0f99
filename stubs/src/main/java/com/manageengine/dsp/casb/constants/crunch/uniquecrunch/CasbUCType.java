// Stand-in for the host's unique crunch period types: global, weekly and daily crunch tables.
package com.manageengine.dsp.casb.constants.crunch.uniquecrunch;

public enum CasbUCType {
    GLOBAL(1L), WEEK(2L), DAY(3L);

    private final Long fixedID;

    CasbUCType(Long fixedID) {
        this.fixedID = fixedID;
    }

    public Long fixedID() {
        return fixedID;
    }
}
