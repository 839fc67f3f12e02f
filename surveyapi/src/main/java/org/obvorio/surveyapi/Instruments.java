package org.obvorio.surveyapi;

import java.beans.PropertyChangeEvent;

/**
 * The instruments of a project, keyed by serial number.
 */
public class Instruments extends Bean {

    private FSPMap<String, Instrument> instruments;

    public Instruments() {
        setInstruments(new FSPMap<String, Instrument>());
    }

    public FSPMap<String, Instrument> getInstruments() {
        return instruments;
    }

    public void setInstruments(FSPMap<String, Instrument> instruments) {
        this.instruments = own(this.instruments, instruments);
    }

    /** An instrument put into or removed from the map is announced as "instruments" too. */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        super.propertyChange(evt);
        if (evt.getSource() == instruments) {
            changeSupport.firePropertyChange("instruments", null, instruments);
        }
    }
}
