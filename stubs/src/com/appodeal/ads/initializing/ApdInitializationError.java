/* Stand-in for the Appodeal SDK: one problem found while initializing. */
package com.appodeal.ads.initializing;

public class ApdInitializationError {
    private final String description;

    public ApdInitializationError(String description) {
        this.description = description;
    }

    @Override
    public String toString() {
        return "ApdInitializationError: " + description;
    }
}
