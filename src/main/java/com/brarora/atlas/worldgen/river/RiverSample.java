/*
 * Mutable holder for one river sample, with channel tests treating width as the full channel
 * width.
 */
package com.brarora.atlas.worldgen.river;

public final class RiverSample {

    public float distance;

    public float width;

    public float waterLevel;

    public float discharge;

    public double channelX;

    public double channelZ;

    public float flowX;
    public float flowZ;

    /**
     * Negative inside the channel, e.g. distance 2 and width 6 give -1.
     */
    public float bankDistance() {
        return distance - width * 0.5F;
    }

    public boolean inChannel() {
        return distance <= width * 0.5F;
    }
}
