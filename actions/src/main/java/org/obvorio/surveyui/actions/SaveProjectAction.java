/*
 * Saves the single selected node through the SaveCookie in its lookup. The platform enables the
 * action only when exactly one activated node supplies a SaveCookie. It then calls performAction
 * on the calling thread, because asynchronous returns false. Both presenters copy the action icon
 * onto their menu items.
 */
package org.obvorio.surveyui.actions;

import java.io.IOException;

import javax.swing.JMenuItem;

import org.openide.actions.SaveAction;
import org.openide.cookies.SaveCookie;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

public final class SaveProjectAction extends CookieAction {

    private SaveAction saveAction;
    
    public SaveProjectAction() {
        saveAction = new SaveAction();
    }

    @Override
    public String getName() {
        return "Save project";
    }

    @Override
    protected String iconResource() {
        return "org/obvorio/theme/icons/Save.png";
    }

    @Override
    public JMenuItem getMenuPresenter() {
        // The item returned by the inherited presenter is given the icon loaded from iconResource.
        JMenuItem item = super.getMenuPresenter();
        item.setIcon(getIcon());
        return item;
    }

    @Override
    public JMenuItem getPopupPresenter() {
        JMenuItem item = super.getPopupPresenter();
        item.setIcon(getIcon());
        return item;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class[]{SaveCookie.class};
    }

    @Override
    protected void performAction(final Node[] nodes) {
        // Because mode allows exactly one node, the last element is that node; the null check
        // covers a lookup that offers no SaveCookie by the time the action runs.
        SaveCookie cookie = nodes[nodes.length - 1].getLookup().lookup(SaveCookie.class);
        if (cookie != null) {
            try {
                cookie.save();
            } catch (IOException ex) {
                // A failed save is only logged, so the caller never sees the IOException.
                Exceptions.printStackTrace(ex);
            }
        }
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
