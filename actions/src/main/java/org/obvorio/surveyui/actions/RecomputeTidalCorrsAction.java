/*
 * For the selected loop, after a valid-license check and the user's confirmation, each reading's
 * tidal correction is replaced with the value it computes from the project. The whole project is
 * then marked dirty. Nothing happens when the project's getTidalCorrs returns zero. An invalid
 * license shows the viewer-mode notice instead.
 */
package org.obvorio.surveyui.actions;

import java.util.Date;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.FSPMap;
import org.obvorio.surveyapi.GravityReading;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;

/**
 * The action is fired by a node of a Loop.
 * Recomputes tidal corrections of all readings of the loop
 * and replaces the existing tidal corrections with the new values
 *
 */
public final class RecomputeTidalCorrsAction extends CookieAction {

    @Override
    protected void performAction(Node[] activatedNodes) {
        Licenses.check();
        if (!Licenses.isValid(1)){
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        // Both objects come from the same node's lookup; cookieClasses requires only the Loop to
        // be present.
        Project project = activatedNodes[0].getLookup()
                .lookup(Project.class);
        Loop loop = activatedNodes[0].getLookup().lookup(Loop.class);

        // Returns before the confirmation dialog when getTidalCorrs is zero.
        if (project.getTidalCorrs()==0) return;
        NotifyDescriptor descriptor = new NotifyDescriptor.Confirmation(
                "Replace all tidal corrections of the loop "
                    +loop.getName()+" with computed values?",
                    "Recompute tidal corrections",NotifyDescriptor.YES_NO_OPTION);
        if (!DialogDisplayer.getDefault().notify(descriptor)
                .equals(NotifyDescriptor.YES_OPTION))
            return;

        // Readings are keyed by date, so the walk runs in time order.
        FSPMap<Date,GravityReading> readings = loop.getReadings().getReadings();
        Date d = readings.firstKey();
        while (d!=null){
            GravityReading reading = readings.get(d);
            // The next key is fetched before the reading is updated; higherKey returns null after
            // the last reading, which ends the loop.
            d = readings.higherKey(d);
            reading.setTidalCorr(reading.computeTidalCorr(project));
        }
        // Marks the project dirty so that values depending on the new tidal corrections get
        // recalculated.
        project.dirtyAll();
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    public String getName() {
        return NbBundle.getMessage(RecomputeTidalCorrsAction.class, "CTL_RecomputeTidalCorrsAction");
    }

    @Override
    protected Class[] cookieClasses() {
        return new Class[] {
            Loop.class
        };
    }

    private static final String RECOMPUTE_ICON_PATH =
            "org/obvorio/theme/icons/Web.png";

    @Override
    protected String iconResource() {
        return RECOMPUTE_ICON_PATH;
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
