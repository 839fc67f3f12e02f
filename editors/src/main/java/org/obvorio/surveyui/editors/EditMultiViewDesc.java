/*
 * Describes the data-editing tab of a multi-view window. Once setNode has given it a node, it
 * supplies the tab's name, the node's 16x16 color icon, an ID built from the node name and an
 * EditorElement for that node. It never persists, sorts with order 0 and accepts only the exact
 * classes LoopNode and LineNode.
 */
package org.obvorio.surveyui.editors;

import java.awt.Image;
import java.beans.BeanInfo;
import java.io.Serializable;

import org.obvorio.surveyui.nodes.LineNode;
import org.obvorio.surveyui.nodes.LoopNode;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

/**
 *
 * ViewDesc for the TopComponent used to edit node data.
 *
 */
public class EditMultiViewDesc implements ViewDesc, Serializable
{
    private Node node;

    public void setNode(Node node)
    {
        this.node = node;
    }

    public int getPersistenceType()
    {
        return TopComponent.PERSISTENCE_NEVER;
    }

    public String getDisplayName()
    {
        return "Edit data";
    }

    public Image getIcon()
    {
        return node.getIcon(BeanInfo.ICON_COLOR_16x16);
    }

    public HelpCtx getHelpCtx()
    {
        return null;
    }

    /**
     * For a node named Loop1 the ID is EditDataLoop1; before setNode has been called it is just
     * EditData.
     */
    public String preferredID()
    {
        if (node != null)
        {
            return "EditData" + node.getName();
        }
        else
        {
            return "EditData";
        }
    }

    public MultiViewElement createElement()
    {
        return new EditorElement(node);
    }

    public boolean acceptsType(Class type)
    {
        if (type.equals(LoopNode.class))
        {
            return true;
        }
        if (type.equals(LineNode.class))
        {
            return true;
        }
        return false;
    }

    public int getOrder()
    {
        return 0;
    }
}
