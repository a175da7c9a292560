/*
 * Maps named constants to raw HTML element id strings, which are read through getRawValue.
 */
package de.welsatra.leitstellenspiel.v2;

public enum HTMLElementId {
    //Header
    NavBarBurgerButton("main-navbar-toggle");

    private String rawValue;

    HTMLElementId(String rawValue) {
        this.rawValue = rawValue;
    }

    String getRawValue(){
        return rawValue;
    }
}
