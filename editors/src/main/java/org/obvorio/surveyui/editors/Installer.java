package org.obvorio.surveyui.editors;

import org.obvorio.surveyui.nodes.TopComponentFinder;
import org.openide.modules.ModuleInstall;

/**
 * Module life cycle of the editors: gives the nodes their windows, and keeps the application
 * open while projects have unsaved changes that the user wants to keep.
 */
public class Installer extends ModuleInstall {

    private static final long serialVersionUID = 1L;
    /**
     * The answer given when the main window was closed: false after Cancel, true once closing is
     * allowed; null when there is none since the last closing().
     */
    private static volatile Boolean canClose;

    /** Records whether the user allowed the application to close. */
    static void setCanClose(boolean allowed) {
        canClose = allowed;
    }

    /** Lets the line, loop, map and instruments nodes open their windows from this module. */
    @Override
    public void restored() {
        TopComponentFinder.setProvider(new EditorTopComponentFinder());
    }

    /**
     * Exit is refused at once after a Cancel given while the main window closed. Otherwise the
     * projects window asks about the projects still unsaved (File > Exit never passes through its
     * window listener), and exit goes on only if all of them are saved or the user discarded them.
     */
    @Override
    public boolean closing() {
        Boolean answer = canClose;
        canClose = null;
        if (Boolean.FALSE.equals(answer)) {
            return false;
        }
        boolean allowed = ProjectsTopComponent.getDefault().canClose();
        canClose = null;
        return allowed;
    }
}
