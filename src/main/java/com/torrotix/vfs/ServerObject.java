package com.torrotix.vfs;

import com.torrotix.vfs.common.ClientObject;

/**
 * An object of the server side model that has a client side representation.
 */
public interface ServerObject {

    /**
     * @return the representation of this object that is sent to clients
     */
    ClientObject toClientObject();
}
