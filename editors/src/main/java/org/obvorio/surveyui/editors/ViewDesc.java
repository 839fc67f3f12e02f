package org.obvorio.surveyui.editors;

import java.io.Serializable;

import org.netbeans.core.spi.multiview.MultiViewDescription;
import org.openide.nodes.Node;

/**
 * Serializable multi-view description that is given a Node, reports the classes it accepts, and
 * has a sort order.
 */
public interface ViewDesc extends MultiViewDescription, Serializable {

    public void setNode(Node node);

    public boolean acceptsType(Class clazz);
    
    /**
     * Get the order of the item.
     * @return order value
     */
    public int getOrder();
}
