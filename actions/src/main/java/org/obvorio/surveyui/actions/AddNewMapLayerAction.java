/*
 * Adds a layer to the selected map definition through a popup submenu that lists the fixed layer
 * kinds. getPopupPresenter builds the submenu and disables kinds the map cannot take. Picking an
 * enabled item stores it in selectedItem and calls performAction, which turns the item's text into
 * a MapLayerDef and clears the selection. The selectedItem field is the only link between the menu
 * click and performAction.
 */
package org.obvorio.surveyui.actions;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.MapLayerDef;
import org.obvorio.surveyapi.Mapdef;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public final class AddNewMapLayerAction extends CookieAction {
    /**
     * Index 0 is the station layer; every later entry counts as a grid layer, and through this
     * menu a map gets at most one grid layer.
     */
    private static final String[] LAYERS = {"Stations","Elevation","Free air anomaly","Bouguer anomaly",
        "Terrain corrections","SRTM differences","Complete Bouguer anomaly"};
    private JMenuItem selectedItem = null;
    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
         return new Class<?>[] {Mapdef.class};
    }

    @Override
    protected void performAction(Node[] nodes) {
        Mapdef mapdef = nodes[nodes.length - 1].getLookup().lookup(Mapdef.class);
        Project project = nodes[nodes.length - 1].getLookup().lookup(Project.class);
        // A call that does not come from a submenu item has no selection and changes nothing.
        if (mapdef == null || selectedItem == null) return;
        if (!Licenses.isValid(1) || project.isLock()) return;
        String layerName = selectedItem.getText();
        MapLayerDef layerDef = new MapLayerDef();
        layerDef.setName(layerName);
        layerDef.getParameters().put("data", layerName);
        // Layers are keyed by the display text, and the same text is stored as the "data"
        // parameter that the submenu later checks.
        mapdef.getLayers().put(layerName, layerDef);
        selectedItem = null;
    }

    @Override
    public String getName() {
        return "Add new map layer";
    }

     private static final String ADD_MAP_LAYER_ICON_PATH = "org/obvorio/theme/icons/Image-Add.png";
    @Override
    protected String iconResource() {
        return ADD_MAP_LAYER_ICON_PATH;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        Mapdef mapdef = getActivatedNodes()[getActivatedNodes().length-1].getLookup().lookup(Mapdef.class);
        if (mapdef == null){
            JMenuItem item = getMenuPresenter();
            item.setEnabled(false);
            return item;
        }else{
            JMenu menu = new JMenu();
            menu.setText(getName());
            boolean gridPresent = false;
            for (int i = 0; i < LAYERS.length ; i++){
                JMenuItem item = new JMenuItem();
                item.setText(LAYERS[i]);
                // Walks the layers in key order with firstKey and higherKey, and stops as soon as
                // the item is disabled.
                if (!mapdef.getLayers().isEmpty()){
                    String layerName = mapdef.getLayers().firstKey();
                    while(layerName != null && item.isEnabled()){
                        String layerData = mapdef.getLayers().get(layerName).getParameters().get("data");
                        if (LAYERS[i].equals(layerData)) item.setEnabled(false);
                        for (int j = 1 ; j < LAYERS.length; j++){
                            if (LAYERS[j].equals(layerData)) gridPresent = true;
                        }
                        // gridPresent is never reset, so once any existing layer holds a grid kind
                        // every grid item is disabled; for example, a map with one "Bouguer
                        // anomaly" layer leaves only "Stations" enabled.
                        if (gridPresent && i > 0) item.setEnabled (false);
                        layerName = mapdef.getLayers().higherKey(layerName);
                    }
                }
                if (item.isEnabled()){
                    item.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            itemSelected(evt);
                        }
                    });
                }
                menu.add(item);
            }
            return menu;
        }
    }

    private void itemSelected(ActionEvent evt) {
        selectedItem = (JMenuItem) evt.getSource();
        performAction(getActivatedNodes());
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps-create");
    }
}
