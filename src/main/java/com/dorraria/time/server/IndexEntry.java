package com.dorraria.time.server;

import java.io.Serializable;

/**
 * Data structure for indexing calendar files.
 */
class IndexEntry implements Serializable {

    // Entry's globalId
    protected int entryId;
    // Owner's account number
    protected long ownerId;
    // Offset in the data file
    protected long offset;
    // Size in the data file
    protected int size;
    // Modification date in ms from 1.1.1970
    protected long modified;
    // Start date in ms from 1.1.1970
    protected long created;
    // End date in ms from 1.1.1970
    protected long checked;
    // access flags
    protected int flags;


    /**
     * writeEntry sets modified from the entry id, created from the entry's start and checked from
     * its end. The Integer and Long arguments are unboxed, so null arguments throw.
     */
    protected IndexEntry(Integer entryId, Long ownerId, long offset, int size,
                         long modified, long created, long checked, int flags) {
        this.entryId = entryId.intValue();
        this.ownerId = ownerId.longValue();
        this.offset = offset;
        this.size = size;
        this.modified = modified;
        this.created = created;
        this.checked = checked;
        this.flags = flags;
    }
}
