package org.obvorio.surveyapi;

/**
 * The properties of a line in the order the windows show them.
 */
public class LineBeanInfo extends ModelBeanInfo {

    public LineBeanInfo() {
        super(Line.class, "name", "-stations");
    }
}
