package com.dorraria.time.server;

import java.io.Serializable;

/**
 * Data structure for indexing calendar files.
 */
class IndexEntry implements Serializable {

    // Owner's account number
    protected int ownerId;
    // Entry's globalId
    protected long entryId;
    // Offset in the data file
    protected long offset;
    // Size in the data file
    protected int size;
    // Modification date in ms from 1.1.1970
    protected long modified;
    // Start date in ms from 1.1.1970
    protected long start;
    // End date in ms from 1.1.1970
    protected long end;
    // access flags
    protected int flags;


    /**
     * writeEntry sets modified from the timestamp, start from the entry's start and end from
     * its end. The Integer and Long arguments are unboxed, so null arguments throw.
     */
    protected IndexEntry(Integer ownerId, Long entryId, long offset, int size,
                         long modified, long start, long end, int flags) {
        this.ownerId = ownerId.intValue();
        this.entryId = entryId.longValue();
        this.offset = offset;
        this.size = size;
        this.modified = modified;
        this.start = start;
        this.end = end;
        this.flags = flags;
    }
}
