package org.obvorio.surveyapi;

import java.util.ArrayList;

/**
 * A list of model values.
 */
public class FSPList<E> extends ArrayList<E> {

    private static final long serialVersionUID = 1L;

    public FSPList() {
    }
}
