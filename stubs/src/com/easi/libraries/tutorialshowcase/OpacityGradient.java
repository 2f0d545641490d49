// Stand-in for the tutorial showcase library, which no registry serves: the side from which a
// marked rectangle fades.
package com.easi.libraries.tutorialshowcase;

public enum OpacityGradient {
    NONE, LEFT, RIGHT
}
