/*
 * Supplies the TopComponent that belongs to a given object.
 */
package org.obvorio.surveyui.nodes;

import org.openide.windows.TopComponent;

public interface TopComponentFinderProvider {
    public TopComponent find(Object object);
}
