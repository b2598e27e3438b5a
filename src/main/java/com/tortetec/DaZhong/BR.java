package com.tortetec.DaZhong;

/**
 * A generated class to help with the binding library.
 */
public class BR {
    /**
     * Id 0 stands for every bindable property of a binding at once.
     */
    public static final int _all = 0;
}
