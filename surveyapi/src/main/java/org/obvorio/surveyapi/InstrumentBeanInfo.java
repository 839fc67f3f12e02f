package org.obvorio.surveyapi;

import java.beans.PropertyDescriptor;

/**
 * The properties of an instrument in the order the instruments table shows them; the type is
 * chosen by its name.
 */
public class InstrumentBeanInfo extends ModelBeanInfo {

    public InstrumentBeanInfo() {
        super(Instrument.class, "sn", "type", "-calibrationTable");
    }

    @Override
    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] descriptors = super.getPropertyDescriptors();
        descriptors[1].setValue("intValues", new int[]{0, 1, 2, 3});
        descriptors[1].setValue("stringKeys", Instrument.TYPE_NAMES);
        return descriptors;
    }
}
