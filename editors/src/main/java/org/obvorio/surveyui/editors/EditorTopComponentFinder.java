package org.obvorio.surveyui.editors;

import org.obvorio.surveyui.nodes.InstrumentsNode;
import org.obvorio.surveyui.nodes.MapNode;
import org.obvorio.surveyui.nodes.TopComponentFinderProvider;
import org.openide.nodes.Node;
import org.openide.windows.TopComponent;

/**
 *
 * Implementation of a service used by the node classes to support editing
 * of data contained in the Node.
 *
 */
public class EditorTopComponentFinder implements TopComponentFinderProvider
{
    /**
     * object must be a Node. InstrumentsNode reuses one shared component. MapNode gets a plain
     * TopComponent, which is null if no TcDesc accepts it. All other nodes get a new multiview.
     */
    public TopComponent find(Object object)
    {
        if (object.getClass().equals(InstrumentsNode.class))
        {
            return InstrumentsTopComponent.getDefault();
        }
        EditOpenSupport support = new EditOpenSupport((Node)object);
        if (object.getClass().equals(MapNode.class))
        {
             return support.createTopComponent();
        }
        else
        {
            return support.createCloneableTopComponent();
        }
    }
}
