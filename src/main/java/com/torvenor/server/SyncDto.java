/*
 * Holds a sync header, sync id and unit id, set once by the constructor and read back through
 * getters or a formatted string.
 */
package com.torvenor.server;

import java.text.MessageFormat;

public class SyncDto {

    private short syncHeader = 0;

    private short syncId = 0;

    private long syncUnitId = 0;

    /**
     * Contrutor
     * 
     * @param syncHeader
     * @param syncId
     * @param syncUnitId
     */
    public SyncDto(short syncHeader, short syncId, long syncUnitId) {
        super();
        this.syncHeader = syncHeader;
        this.syncId = syncId;
        this.syncUnitId = syncUnitId;
    }

    /**
     * Getter
     * 
     * @return
     */
    public short getSyncHeader() {
        return syncHeader;
    }

    /**
     * Getter
     * 
     * @return
     */
    public short getSyncId() {
        return syncId;
    }

    /**
     * Getter
     * 
     * @return
     */
    public long getSyncUnitId() {
        return syncUnitId;
    }

    /**
     * Metodo de to String
     */
    @Override
    public String toString() {
        // The {2,number,0} pattern prints the unit id with no grouping separators, so 1234567
        // shows as SyncUnitId=[1234567]. Header and id use the locale's default number format.
        return MessageFormat.format("SyncHeader=[{0,number}], SyncID=[{1,number}], SyncUnitId=[{2,number,0}]", syncHeader, syncId, syncUnitId);
    }

}
