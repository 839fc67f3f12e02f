/*
 * Describes the "View report" tab of a multiview window: its name, order, icon, ID and the
 * ReportElement it creates for the node given through setNode. acceptsType limits it to LoopNode,
 * and the tab is never persisted.
 */
package org.obvorio.surveyui.reports;

import java.awt.Image;
import java.beans.BeanInfo;
import java.io.Serializable;

import org.obvorio.surveyui.editors.ViewDesc;
import org.obvorio.surveyui.nodes.LoopNode;
import org.netbeans.core.spi.multiview.MultiViewElement;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

public class ReportDescription implements ViewDesc, Serializable {

    public static final int ORDER = 10;
    private Node node;

    public void setNode(Node node) {
        this.node = node;
    }

    @Override
    public int getPersistenceType() {
        return TopComponent.PERSISTENCE_NEVER;
    }

    @Override
    public String getDisplayName() {
        return "View report";
    }

    @Override
    public int getOrder() {
        return ORDER;
    }

    @Override
    public Image getIcon() {
        // The icon is taken from the node, so setNode has to be called before the icon is
        // requested.
        return node.getIcon(BeanInfo.ICON_COLOR_16x16);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return null;
    }

    @Override
    public String preferredID() {
        if (node != null) {
            // The ID is built from the node's name, and "EditData" alone is used when no node is
            // set.
            return "EditData" + node.getName();
        }
        return "EditData";
    }

    @Override
    public MultiViewElement createElement() {
        return new ReportElement(node);
    }

    @Override
    public boolean acceptsType(Class type) {
        if (type.equals(LoopNode.class)) {
            return true;
        }
        return false;
    }
}
