/*
 * Finds a TopComponent for an object through one static provider, and returns null until
 * setProvider has been called.
 */
package org.obvorio.surveyui.nodes;

import org.openide.windows.TopComponent;

public class TopComponentFinder {
    
    private static TopComponentFinderProvider provider;
    
    public static TopComponent create(Object object) {
        if(provider == null) return null;
        return provider.find(object);
    }
    
    public static synchronized void setProvider(TopComponentFinderProvider p) {
        provider = p;
    }
    
}
