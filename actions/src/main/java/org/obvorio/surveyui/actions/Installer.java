/*
 * When the module is restored, registers a BuildNodeActions instance as the provider that builds
 * node action lists.
 */
package org.obvorio.surveyui.actions;

import org.obvorio.surveyui.nodes.ActionsListBuilderProvider;
import org.openide.modules.ModuleInstall;

public class Installer extends ModuleInstall {

    @Override
    public void restored(){
        ActionsListBuilderProvider.setProvider( new BuildNodeActions());
    }

}
