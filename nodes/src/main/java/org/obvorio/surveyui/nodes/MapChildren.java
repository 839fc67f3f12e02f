/*
 * Builds the child nodes of a map: one node per layer name in ascending order. In palette mode an
 * extra "Map" entry comes first and holds the map-wide palette items. Any change event from the
 * layer collection recomputes all keys, and setKeys keeps the nodes of names still present.
 */
package org.obvorio.surveyui.nodes;

import java.beans.IntrospectionException;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.obvorio.surveyapi.Mapdef;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.WeakListeners;

public class MapChildren extends Children.Keys<String> implements PropertyChangeListener {

    /**
     * Taken from the map node's lookup once, at construction; later changes to the lookup are not
     * followed.
     */
    private Mapdef map;
    private MapNode mapNode;
    private boolean isPalette = false;

    public MapChildren(MapNode mn, boolean isPalette) {
        mapNode = mn;
        map = mapNode.getLookup().lookup(Mapdef.class);
        this.isPalette = isPalette;
        map.getLayers().getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, map.getLayers()));
    }

    @Override
    protected void addNotify() {

        ArrayList<String> layers = new ArrayList<String>();
        // "Map" is added before the layers so it is always the first child in palette mode.
        if (isPalette) {
            layers.add("Map");
        }
        if (map.getLayers().size() > 0) {
            String s = map.getLayers().firstKey();
            while (s != null) {
                layers.add(s);
                s = map.getLayers().higherKey(s);
            }
        }
        setKeys(layers);
    }

    @Override
    protected Node[] createNodes(String layer) {
        // The "Map" entry is a plain node whose MapLayerChildren receive the map node itself,
        // which selects the map-level items there.
        if (layer.equals("Map")) {
            AbstractNode node = new AbstractNode(new MapLayerChildren(mapNode, isPalette));
            node.setName("Map");
            // Asks the explorer to show this node expanded.
            node.setValue("isExpanded", true);
            return new Node[]{node};
        } else {
            try {
                MapLayerNode layerNode = new MapLayerNode(mapNode, map.getLayers().get(layer), isPalette);
                return new Node[]{layerNode};
            } catch (IntrospectionException ex) {
                Exceptions.printStackTrace(ex);
                return null;
            }
        }
    }

    /**
     * Every event, whatever its name, rebuilds the key list.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        addNotify();
    }
}
