/*
 * Opens a dialog for shifting reading times on either one loop or a whole project from the current
 * selection, after checking the license. Without a valid level 1 license the viewer-mode notice is
 * shown and nothing else happens. performAction stores the target and project in fields and queues
 * run through invokeWhenUIReady; run then builds the dialog from those fields. The fields are
 * therefore shared state between the two calls, and they hold whatever the latest invocation
 * stored.
 */
package org.obvorio.surveyui.actions;

import javax.swing.JMenuItem;

import org.obvorio.license.Licenses;
import org.obvorio.surveyapi.Loop;
import org.obvorio.surveyapi.Project;
import org.obvorio.surveyui.editors.ShiftReadingsTimeDialog;
import org.obvorio.surveyui.nodes.LoopNode;
import org.obvorio.surveyui.nodes.ProjectNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.windows.WindowManager;

/**
 * Shift readings time
 *
 */
public final class ShiftReadingsTimeAction extends CookieAction implements Runnable {

    private Project project;
    /**
     * Holds either a Loop or a Project and is passed untyped to the dialog; it is null until
     * performAction has run.
     */
    private Object target;

    public ShiftReadingsTimeAction() {
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{ProjectNode.class, LoopNode.class};
    }

    @Override
    protected void performAction(final Node[] activatedNodes) {
        Licenses.check();
        if (!Licenses.isValid(1)) {
            ViewerModeNotifier.viewerModeNotify();
            return;
        }
        // Clearing the field first keeps a target from an earlier call from being reused. A Loop
        // in the first node's lookup takes priority, and that node's Project is used only when
        // there is no Loop.
        target = null;
        for (int i = 0; i < activatedNodes.length && target == null; i++) {
            target = activatedNodes[0].getLookup().lookup(Loop.class);
            if (target == null) {
                target = activatedNodes[0].getLookup().lookup(Project.class);
            }
        }
        // The project is looked up on its own, so it is null when the selected node's lookup holds
        // no Project.
        project = activatedNodes[0].getLookup().lookup(Project.class);
        WindowManager.getDefault().invokeWhenUIReady(this);
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ShiftReadingsTimeAction.class, "CTL_ShiftReadingsTimeAction");
    }

    @Override
    protected String iconResource() {
        return "org/obvorio/theme/icons/Time.png";
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("shiftReadingsTime");
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        // The popup uses the same presenter as the menu, so both entries look alike.
        return getMenuPresenter();
    }

    @Override
    public void run() {
        ShiftReadingsTimeDialog dialog = new ShiftReadingsTimeDialog(
                WindowManager.getDefault().getMainWindow(), true, target, project);
        dialog.setLocation(200, 200);
        dialog.setVisible(true);
        dialog.dispose();
    }
}
