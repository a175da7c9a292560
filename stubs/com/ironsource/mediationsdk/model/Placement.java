// Stand-in for the IronSource ads SDK's Placement (vendor SDK, needs its ad servers): a placement name.
package com.ironsource.mediationsdk.model;

public class Placement {
    private final String placementName;

    public Placement(String placementName) {
        this.placementName = placementName;
    }
}
