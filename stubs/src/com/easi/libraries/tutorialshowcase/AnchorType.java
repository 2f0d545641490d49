// Stand-in for the tutorial showcase library, which no registry serves: where a tip sits against
// the view it explains.
package com.easi.libraries.tutorialshowcase;

public enum AnchorType {
    TOP, BOTTOM, TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
}
