/*
 * Adds a default calibration set to the calibration table of the one selected instrument.
 * performAction runs only when the license check passes. It finds the Instrument in the
 * InstrumentNode's lookup, appends the set, and then calls the node's propertyChange directly so
 * the node learns of the edit.
 */
package org.obvorio.surveyui.actions;

import java.beans.PropertyChangeEvent;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.InstrCalibrationTable;
import org.obvorio.surveyapi.Instrument;
import org.obvorio.surveyui.nodes.InstrumentNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

public final class AddNewInstrCalSet extends CookieAction {
    private static final long serialVersionUID = 1L;

    @Override
    protected void performAction(Node[] activatedNodes) {
       Licenses.check();
       // Without a valid license the user gets the viewer-mode notice and nothing is changed.
       if (!Licenses.isValid(1) ){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        // The cast assumes the one activated node is an InstrumentNode; mode and cookieClasses
        // only guarantee a node whose lookup holds an Instrument.
        InstrumentNode instrumentNode = (InstrumentNode)activatedNodes[0];
        Instrument instrument = instrumentNode.getLookup().lookup(Instrument.class);
        if (instrument == null) return;
        InstrCalibrationTable ic = instrument.getCalibrationTable();
        // The new set starts from the values 0, 0 and 1, passed to addCalibrationSet as given.
        ic.addCalibrationSet(0D, 0D, 1D);
        instrumentNode.propertyChange(new PropertyChangeEvent(this,"InstrCalibrationTable",null,null));

    }

    public String getName() {
        return NbBundle.getMessage(AddNewInstrCalSet.class, "CTL_AddNewInstrCalSet");
    }

    @Override
    protected void initialize() {
        super.initialize();
        putValue("noIconInMenu", Boolean.TRUE);
    }
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }
    private static final String CALSET_ADD_ICON_PATH="org/obvorio/theme/icons/Compile-Add.png";

    protected String iconResource() {
        return CALSET_ADD_ICON_PATH;
    }

    protected boolean asynchronous() {
        return false;
    }

    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{Instrument.class};
    }

    @Override
    public JMenuItem getPopupPresenter() {
        return getMenuPresenter();
    }
}
