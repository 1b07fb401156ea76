package com.torrotix.codestation2.common.aggregate;

import java.io.Serializable;

/**
 * Item table header.
 * Written ahead of the items in a table file.
 */
public class ItemTableHeader implements Serializable {
    /** Serialization marker. */
    private static final long serialVersionUID = 1L;


    //*************************************************************************
    // Fields
    //*************************************************************************

    /** Metadata only status. */
    private boolean metaOnly;
    /** Number of items that follow the header. */
    private int recordCount;


    //*************************************************************************
    // Accessors
    //*************************************************************************

    /**
     * Gets metadata only status.
     * @return True if the table's aggregate holds metadata only.
     */
    public boolean isMetaOnly() {
        return metaOnly;
    }

    /**
     * Sets metadata only status.
     * @param metaOnly Status.
     */
    public void setMetaOnly(boolean metaOnly) {
        // False until set.
        this.metaOnly = metaOnly;
    }

    /**
     * Gets the number of items.
     * @return Record count.
     */
    public int getRecordCount() {
        // Zero until set. The value is stored as given, with no range check.
        return recordCount;
    }

    /**
     * Sets the number of items.
     * @param recordCount Record count.
     */
    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }
}
