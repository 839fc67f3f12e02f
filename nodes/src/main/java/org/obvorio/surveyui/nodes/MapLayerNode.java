/*
 * Shows one map layer definition as a tree node whose children come from MapLayerChildren, which
 * receive the palette flag. The node's lookup puts its own content, the node and the layer as
 * property listeners, ahead of the parent node's lookup. destroy uses that parent part to find the
 * owning Mapdef and drop the layer by name. A "destroy" property event closes every TopComponent
 * reachable through the lookup.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.Action;

import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyapi.Mapdef;
import org.openide.nodes.BeanNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

public class MapLayerNode extends BeanNode<MapLayerDef> implements PropertyChangeListener {

    private final InstanceContent content;
    private MapLayerDef layer;
    private boolean isPalette = false;

    public MapLayerNode(Node mn, MapLayerDef layer, boolean isPalette) throws IntrospectionException {
        this(mn, layer, new InstanceContent());
        this.isPalette = isPalette;
        setChildren(new MapLayerChildren(this,isPalette));
        if (isPalette) {
            // Only palette nodes carry an "isExpanded" value of TRUE; other nodes never set it.
            this.setValue("isExpanded", Boolean.TRUE);
        }
    }

    private MapLayerNode(Node mn, MapLayerDef layer, InstanceContent theContent) throws IntrospectionException {
        super(layer, Children.LEAF, new ProxyLookup(new Lookup[]{new AbstractLookup(theContent),
                    mn.getLookup()}));
        content = theContent;
        // Own content comes before the parent's lookup, so a lookup for PropertyChangeListener
        // yields this node and the layer before anything from the parent.
        content.set(Arrays.asList(new PropertyChangeListener[]{this,layer}), null);

        this.layer = layer;
        setIconBaseWithExtension("org/obvorio/theme/icons/Image.png");
    }

    public void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if (property.equals("destroy")) {
            for (TopComponent myTc : getLookup().lookupAll(TopComponent.class)) {
                myTc.close();
            }
        }
    }

    @Override
    public void destroy() throws IOException {
        // Mapdef is not in this node's own content, so it comes from the parent node's lookup;
        // without one nothing is removed.
        Mapdef mapdef = getLookup().lookup(Mapdef.class);
        if (mapdef==null)
            return;
        if (!mapdef.getLayers().containsKey(layer.getName()))
            return;
        mapdef.getLayers().remove(layer.getName());
    }

    @Override
    public void setDisplayName(String name) {
        // The argument is ignored, so the label is always the layer's current name.
        super.setDisplayName(layer.getName());
    }

    public Action[] getActions(boolean popup) {
        return ActionsListBuilderProvider.build(this);
    }

    public Action getPreferredAction() {
        return ActionsListBuilderProvider.defaultAction(this);
    }

    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps");
    }



}
