package com.torrotix.vfs.common;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * An object that is exchanged with clients in its JSON form.
 */
public interface ClientObject {

    /**
     * @return the JSON representation of this object
     * @throws JSONException if the object can't be represented
     */
    JSONObject toJSON() throws JSONException;
}
