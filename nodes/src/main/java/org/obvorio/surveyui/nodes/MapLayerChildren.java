/*
 * Supplies the fixed palette entries shown under a map or a map layer node, as text keys turned
 * into MapPaletteNode items with matching icons. Outside palette mode the key list is empty, so
 * the node has no children. A node whose class is exactly MapNode gets the map entries. A grid
 * layer gets grid, colour scale and contour entries, and any other layer gets a single entry named
 * after its display name. Changes to the layer definition rebuild the entries.
 */
package org.obvorio.surveyui.nodes;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.obvorio.surveyapi.MapLayerDef;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;

public class MapLayerChildren extends Children.Keys<String> implements PropertyChangeListener {

    private MapLayerDef mapLayer;
    private Node node;
    private boolean isPalette = false;

    public MapLayerChildren(Node mn, boolean isPalette) {
        node = mn;
        this.isPalette = isPalette;
        // Null when the node's lookup holds no MapLayerDef, as for a map node; the listener is
        // then not registered.
        mapLayer = node.getLookup().lookup(MapLayerDef.class);
        if (mapLayer != null) {
            mapLayer.getChangeSupport().addPropertyChangeListener(WeakListeners.propertyChange(this, mapLayer));
        }
    }

    @Override
    protected void addNotify() {
        ArrayList<String> items = new ArrayList<String>();
        if (isPalette) {
            // The check is on the exact class, so a subclass of MapNode falls through to the layer
            // branch, which reads mapLayer.
            if (node.getClass().equals(MapNode.class)) {
                items.add("Map parameters");
                items.add("Save map...");
            } else {
                if (mapLayer.isGridLayer()) {
                    items.add("Grid parameters");
                    items.add("Color scale");
                    items.add("Contours");
                } else {
                    // For example, a layer shown as "Roads" yields the single entry "Roads
                    // parameters", which gets the default image icon below.
                    items.add(node.getDisplayName() + " parameters");
                }
            }
        }
        setKeys(items);
    }

    @Override
    protected Node[] createNodes(String item) {
        // Each entry shares the owner node's lookup, so it sees the same map or layer definition.
        MapPaletteNode n = new MapPaletteNode(item, node.getLookup());
        if (item.equals("Map parameters")) {
            n.setIconBaseWithExtension("org/obvorio/theme/icons/Web.png");
        } else if (item.equals("Save map...")) {
            n.setIconBaseWithExtension("org/obvorio/theme/icons/Save.png");
        } else if (item.equals("Color scale")) {
            n.setIconBaseWithExtension("org/obvorio/theme/icons/ColorScale.png");
        } else if (item.equals("Contours")) {
            n.setIconBaseWithExtension("org/obvorio/theme/icons/ContourLines.png");
        } else if (item.equals("Grid parameters")) {
            n.setIconBaseWithExtension("org/obvorio/theme/icons/Image.png");
        } else {
            n.setIconBaseWithExtension("org/obvorio/theme/icons/Image.png");
        }
        return new Node[]{n};
    }

    /**
     * Any change to the layer definition rebuilds the entries, for example when it switches
     * between grid and other layer types.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        addNotify();
    }
}
