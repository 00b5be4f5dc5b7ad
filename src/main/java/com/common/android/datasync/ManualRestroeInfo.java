/*
 * Keeps two fields with plain accessors, plus three clock-reading methods that decide and record
 * restores against a weekly window.
 */
package com.common.android.datasync;

/**
 * A user's manual restore record: when the current one-week window began and how many restores
 * it has seen. A window allows MAX_RESTORE_COUNT restores; once a week has passed since its first
 * restore, the next restore opens a new window.
 */
public class ManualRestroeInfo {
    public static final int MAX_RESTORE_COUNT = 3;
    /**
     * 604,800,000 ms. The comparison is strict, so exactly one week after the first restore does
     * not yet count as over.
     */
    private static final long ONE_WEEK = 7L * 24 * 60 * 60 * 1000;

    private long firstrstoretime;
    private int restorecount;

    public long getFirstrstoretime() {
        return firstrstoretime;
    }

    public void setFirstrstoretime(long firstrstoretime) {
        this.firstrstoretime = firstrstoretime;
    }

    public int getRestorecount() {
        return restorecount;
    }

    public void setRestorecount(int restorecount) {
        this.restorecount = restorecount;
    }

    // Not named get*/is*, so neither is stored with the record.
    public boolean overOneWeek() {
        return System.currentTimeMillis() - firstrstoretime > ONE_WEEK;
    }

    public boolean canRestore() {
        // For example, a count of 3 two days in gives false, and a count of 3 eight days in gives
        // true. A never-set time of 0 counts as over a week, so a fresh record allows a restore.
        return overOneWeek() || restorecount < MAX_RESTORE_COUNT;
    }

    // Counts one completed restore; the first restore after the window's week opens a new one.
    public void countRestore() {
        if (overOneWeek()) {
            firstrstoretime = System.currentTimeMillis();
            restorecount = 1;
        } else {
            restorecount++;
        }
    }
}
