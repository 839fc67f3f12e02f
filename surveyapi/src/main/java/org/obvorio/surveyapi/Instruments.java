package org.obvorio.surveyapi;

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
}
