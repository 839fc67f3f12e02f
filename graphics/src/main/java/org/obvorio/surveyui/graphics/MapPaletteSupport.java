/*
 * Builds NetBeans palette controllers whose node tree comes from a map node, and reacts to item
 * selection by opening a matching properties window or by saving the map as a PNG image. The
 * static propsComponent holds the single properties window opened from any palette; each selection
 * closes it before another window may take its place. saveMap paints the map window's scene into
 * an image and writes it through JAI, adding a physical resolution only when the map is not
 * auto-fitted.
 */
package org.obvorio.surveyui.graphics;

import com.sun.media.jai.codec.PNGEncodeParam;

import java.io.File;

import javax.media.jai.JAI;
import javax.swing.Action;

import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyui.nodes.MapChildren;
import org.obvorio.surveyui.nodes.MapLayerNode;
import org.obvorio.surveyui.nodes.MapNode;
import org.obvorio.surveyui.nodes.MapPaletteNode;
import org.netbeans.api.visual.widget.Scene;
import org.netbeans.spi.palette.PaletteActions;
import org.netbeans.spi.palette.PaletteController;
import org.netbeans.spi.palette.PaletteFactory;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.util.Lookup;
import org.openide.windows.TopComponent;

/**
 * Support for Map palettes
 */
public class MapPaletteSupport {

    /**
     * Shared by every palette created here: it holds the window opened last, stays null until the
     * first one opens, and is replaced on each dispatch below.
     */
    public static TopComponent propsComponent;

    /**
     * Create a palette controller for the map node.
     *
     * @return palette controller
     */
    public static PaletteController createPalette(final MapNode node) {
        AbstractNode root;
        // Without a map node the root is a leaf, so the palette shows no categories or items.
        if (node == null) {
            root = new AbstractNode(Children.LEAF);
        } else {
            root = new AbstractNode(new MapChildren(node, true));
        }
        root.setName("Palette root");
        // Each palette's listener reads the selection of its own controller.
        final PaletteController controller = PaletteFactory.createPalette(root, new MapPaletteActions());
        controller.addPropertyChangeListener(new java.beans.PropertyChangeListener() {

            public void propertyChange(java.beans.PropertyChangeEvent evt) {
                if (PaletteController.PROP_SELECTED_ITEM.equals(evt.getPropertyName())) {
                    Lookup selItem = controller.getSelectedItem();
                    // A cleared selection, such as the one made by clearSelection below, fires
                    // this event with no item, and it is ignored here.
                    if (null == selItem) {
                        return;
                    }
                    MapLayerNode layerNode = selItem.lookup(MapLayerNode.class);
                    MapNode mapNode = selItem.lookup(MapNode.class);
                    // Layer items are checked before map items, so a lookup that offers both takes
                    // the layer branch.
                    if (layerNode != null) {
                        if (propsComponent != null) {
                            propsComponent.close();
                        }
                        String data = layerNode.getLookup().lookup(MapLayerDef.class).getParameters().get("data");
                        String name = selItem.lookup(MapPaletteNode.class).getName();
                        // Stations layers are recognised by their "data" parameter and all others
                        // by the palette node's name; a name matching no branch closes the old
                        // window and opens none.
                        if (data.equals("Stations")) {
                            StationsLayerPropertiesComponent slc = StationsLayerPropertiesComponent.getDefault();
                            slc.setNode(layerNode);
                            propsComponent = slc;
                            propsComponent.open();
                            propsComponent.requestActive();
                        } else if (name.equals("Grid parameters")) {
                            GridLayerPropertiesComponent glc = GridLayerPropertiesComponent.getDefault();
                            glc.setNode(layerNode);
                            propsComponent = glc;
                            propsComponent.open();
                            propsComponent.requestActive();
                            // After opening, the grid window's parent is resized to the window's
                            // preferred size.
                            propsComponent.getParent().setSize((int) propsComponent.getPreferredSize().getWidth(), (int) propsComponent.getPreferredSize().getHeight());
                        } else if (name.equals("Color scale")) {
                            ColorScaleComponent csc = ColorScaleComponent.getDefault();
                            // The color scale window is bound to the map node, not to the layer
                            // node, although it is reached from a layer item.
                            csc.setNode(mapNode);
                            propsComponent = csc;
                            propsComponent.open();
                            propsComponent.requestActive();
                        } else if (name.equals("Contours")) {
                            ContourComponent cc = ContourComponent.getDefault();
                            cc.setNode(layerNode);
                            propsComponent = cc;
                            propsComponent.open();
                            propsComponent.requestActive();
                        }
                    } else if (null != mapNode) {
                        if (propsComponent != null) {
                            propsComponent.close();
                        }
                        String name = selItem.lookup(MapPaletteNode.class).getName();
                        if (name.equals("Save map...")) {
                            // Clearing first means that picking "Save map..." again is a new
                            // selection change and so fires this listener again.
                            controller.clearSelection();
                            javax.swing.JFrame frame = Lookup.getDefault().lookup(javax.swing.JFrame.class);
                            java.awt.FileDialog dial = new java.awt.FileDialog(frame, "Saving map "
                                    + mapNode.getName(), java.awt.FileDialog.SAVE);
                            dial.setLocation(150, 150);
                            dial.setFile(mapNode.getName() + ".png");
                            dial.setVisible(true);
                            // A cancelled dialog returns a null file name, and nothing is saved.
                            if (dial.getFile() == null) {
                                return;
                            }
                            saveMap(mapNode, new File(dial.getDirectory() + dial.getFile()));
                        } else {
                            MapPropertiesComponent mpc = MapPropertiesComponent.getDefault();
                            mpc.setNode(mapNode);
                            propsComponent = mpc;
                            propsComponent.open();
                            propsComponent.requestActive();
                        }
                    }
                }
            }
        });
        return controller;
    }

    /**
     * Writes the map window's scene to the chosen file as PNG, with its resolution when the map
     * has a fixed scale.
     *
     * @param mapNode the map whose window is saved
     * @param file the file chosen in the dialog
     */
    static void saveMap(MapNode mapNode, File file) {
        // When the map window has no scene, no file is written.
        Scene scene = mapNode.getLookup().lookup(ProjectMapComponentImpl.class).getScene();
        if (scene == null) {
            return;
        }
        // The image matches the scene's bounds, and its ABGR type keeps an alpha channel for areas
        // the scene leaves unpainted.
        java.awt.image.BufferedImage bi = new java.awt.image.BufferedImage(
                scene.getBounds().width,
                scene.getBounds().height,
                java.awt.image.BufferedImage.TYPE_4BYTE_ABGR);
        java.awt.Graphics2D graphics = bi.createGraphics();
        scene.paint(graphics);
        graphics.dispose();
        PNGEncodeParam png = PNGEncodeParam.getDefaultEncodeParam(bi);
        org.obvorio.surveyapi.Mapdef map = mapNode.getLookup().lookup(org.obvorio.surveyapi.Mapdef.class);
        // Resolution is written only when "autofit" is present and not "true"; a map without that
        // key gets no physical size in the PNG.
        if (map.getParameters().containsKey("autofit") && (!map.getParameters().get("autofit").equalsIgnoreCase("true"))) {
            if (map.getParameters().containsKey("dpi")) {
                // pixels per metre, unit specifier 1 = metre
                int dim = (int) (Double.parseDouble(map.getParameters().get("dpi")) / 300 * 11811.0);
                png.setPhysicalDimension(dim, dim, 1);
            }
        }
        // JAI's "filestore" operation encodes the image as PNG with these parameters and writes it
        // to the absolute path.
        JAI.create("filestore", bi, file.getAbsolutePath(), "PNG", png);
    }

    /**
     * Palette actions that add no import, custom palette, category or item actions and no
     * preferred action; every method returns null.
     */
    private static class MapPaletteActions extends PaletteActions {

        @Override
        public Action[] getImportActions() {
            return null;
        }

        @Override
        public Action[] getCustomPaletteActions() {
            return null;
        }

        @Override
        public Action[] getCustomCategoryActions(Lookup lkp) {
            return null;
        }

        @Override
        public Action[] getCustomItemActions(Lookup lkp) {
            return null;
        }

        @Override
        public Action getPreferredAction(Lookup lkp) {
            return null;
        }
    }
}
