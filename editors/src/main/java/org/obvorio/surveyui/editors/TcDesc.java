/*
 * Serializable descriptor that is given a Node and reports which classes it accepts.
 */
package org.obvorio.surveyui.editors;

import java.io.Serializable;

import org.openide.nodes.Node;

public interface TcDesc extends Serializable {

    public void setNode(Node node);

    public boolean acceptsType(Class clazz);

}
