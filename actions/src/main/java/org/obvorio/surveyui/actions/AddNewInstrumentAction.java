/*
 * Adds a placeholder instrument to the project that owns the selected instruments folder node; the
 * instrument is keyed and serial-numbered "NewInstrument" with type 3. performAction checks the
 * license and finds the InstrumentsNode among the activated nodes. It takes the Project from that
 * node's parent, inserts the instrument into the project's instruments map and fires an
 * "instruments" change on the project.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyapi.Instruments;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.nodes.InstrumentsNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * This action allows to add a new instrument
 */
public final class AddNewInstrumentAction extends CookieAction {
    private static final long serialVersionUID = 1L;

    @Override
    protected void performAction(Node[] activatedNodes) {
        Licenses.check();
        // Unlicensed use shows the viewer-mode notice and leaves the project untouched.
        if (!Licenses.isValid(1) ){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        InstrumentsNode instrumentsNode = null;
        // The loop keeps the last node whose class is InstrumentsNode or a superclass of it; with
        // MODE_EXACTLY_ONE there is a single node to test.
        for (int i = 0; i < activatedNodes.length; i++) {
            if (activatedNodes[i].getClass().isAssignableFrom(InstrumentsNode.class)) {
                instrumentsNode = (InstrumentsNode)activatedNodes[i];
            }
        }
        if (instrumentsNode == null) return;
        // The Project comes from the parent node's lookup, so the instruments node must sit
        // directly under a node that carries the project.
        Project project = instrumentsNode.getParentNode().getLookup().lookup(Project.class);
        if (project ==null) return;
        Instrument newInstrument = new Instrument();
        newInstrument.setSn("NewInstrument");
        newInstrument.setType(3);
        Instruments instruments = project.getInstruments();
        // The entry always uses the fixed key "NewInstrument"; while that entry exists, repeating
        // the action adds nothing, so the instrument there keeps its settings.
        if (instruments.getInstruments().get("NewInstrument") != null) return;
        instruments.getInstruments().put("NewInstrument", newInstrument);
        // The old value is null, so listeners receive the event even though the map object passed
        // as the new value is the same one.
        project.getChangeSupport().firePropertyChange("instruments",null,instruments);
        
    }

    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(AddNewInstrumentAction.class, "CTL_AddNewInstrumentAction");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[]{Project.class};
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Keeps the icon out of menus; iconResource still supplies it for other presenters such as
        // toolbars.
        putValue("noIconInMenu", Boolean.TRUE);
    }

    private static final String INSTRUMENT_ADD_ICON_PATH="org/obvorio/theme/icons/Disk-download.png";

    @Override
    protected String iconResource() {
        return INSTRUMENT_ADD_ICON_PATH;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }

}
