/*
 * Stand-in for the ad network's SDK: the places on a page where an ad may show.
 */
package com.mivorio.dev794332.app945861;

public final class AdPlacement {

    public enum Slot { CONTENT }
}
