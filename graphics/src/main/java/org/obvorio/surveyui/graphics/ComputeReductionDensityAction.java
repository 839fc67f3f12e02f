/*
 * Each invocation flips the component's plotComputedDensity flag and then calls its propertyChange
 * with a null event so it can react to the new state.
 */
package org.obvorio.surveyui.graphics;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ComputeReductionDensityAction extends AbstractAction {

    private LineGraphTopComponent component;

    ComputeReductionDensityAction(LineGraphTopComponent component) {
        this.component = component;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        component.plotComputedDensity = !component.plotComputedDensity;
        component.propertyChange(null);
    }
}
