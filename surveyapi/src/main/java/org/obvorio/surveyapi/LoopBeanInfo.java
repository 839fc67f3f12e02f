package org.obvorio.surveyapi;

/**
 * The properties of a loop in the order the windows show them.
 */
public class LoopBeanInfo extends ModelBeanInfo {

    public LoopBeanInfo() {
        super(Loop.class, "name", "instrument", "sd", "status", "-readings", "*dirty");
    }
}
