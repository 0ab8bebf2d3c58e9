/*
 * A plain holder for the settings of one sequence, filled through setters and read through
 * getters, with no checks between fields. Minimum, maximum and start are stored as given, so a
 * descending sequence keeps a negative increment, e.g. start 100, increment -5, min -1000.
 */
package com.hh.frame.dbobj.bean;

/**
 * Properties of a sequence as its DDL needs them.
 */
public class SeqBean {

    private String name;
    private long min;
    private long max;
    private long start;
    /** 现值 */
    private long presentValue;
    /**
     * An int, while the bounds and values are long, so an increment or cache beyond the int range
     * does not fit here.
     */
    private int increment;
    private int cache;
    /**
     * True when the sequence wraps from one bound to the other instead of stopping.
     */
    private boolean cycle;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getMin() {
        return min;
    }

    public void setMin(long min) {
        this.min = min;
    }

    public long getMax() {
        return max;
    }

    public void setMax(long max) {
        this.max = max;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getPresentValue() {
        return presentValue;
    }

    public void setPresentValue(long presentValue) {
        this.presentValue = presentValue;
    }

    public int getIncrement() {
        return increment;
    }

    public void setIncrement(int increment) {
        this.increment = increment;
    }

    public int getCache() {
        return cache;
    }

    public void setCache(int cache) {
        this.cache = cache;
    }

    public boolean isCycle() {
        return cycle;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }
}
