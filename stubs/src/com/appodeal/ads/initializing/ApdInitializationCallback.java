/* Stand-in for the Appodeal SDK: called when Appodeal.initialize has finished. */
package com.appodeal.ads.initializing;

import java.util.List;

public interface ApdInitializationCallback {
    void onInitializationFinished(List<ApdInitializationError> errors);
}
