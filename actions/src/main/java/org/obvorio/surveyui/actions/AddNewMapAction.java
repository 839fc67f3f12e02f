/*
 * Adds an empty map definition to the selected project's maps, using the first free name of the
 * form "Map N". Without a valid license, or on a locked project, performAction returns without
 * telling the user.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Mapdef;
import org.obvorio.surveyapi.Project;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public final class AddNewMapAction extends CookieAction {

    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[] {Project.class};
    }

    @Override
    protected void performAction(Node[] nodes) {
        // The Project is read from the last activated node; with MODE_EXACTLY_ONE that is the only
        // one.
        Project project = nodes[nodes.length - 1].getLookup().lookup(Project.class);
        if (project == null) return;
        if (!Licenses.isValid(1) || project.isLock()) return;
        int i = 1;
        String mapName = "Map " + i;
        // Counts up from 1 to the lowest unused number: with "Map 1" and "Map 3" present the name
        // is "Map 2".
        while(project.getMaps().containsKey(mapName)){
            i++;
            mapName = "Map " + i;
        }
        Mapdef map = new Mapdef();
        map.setName(mapName);
        project.getMaps().put(mapName, map);
    }

    @Override
    public String getName() {
        return "Add new map";
    }

    private static final String ADD_MAP_ICON_PATH = "org/obvorio/theme/icons/Web-add.png";
    @Override
    protected String iconResource() {
        return ADD_MAP_ICON_PATH;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("maps-create");
    }

}
