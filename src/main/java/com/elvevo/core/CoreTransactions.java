package com.elvevo.core;

import java.util.HashMap;

/**
 * A list of transactions as a reporting answer gives it.
 */
public class CoreTransactions {
    private HashMap<String, Object> data;

    public CoreTransactions(HashMap<String, Object> data) {
        this.data = data;
    }
}
