/*
 * Ticket and pass lists, returned together with a timestamp.
 */
package com.selvoza.androidapp.models;

import com.selvoza.androidapp.shared.Model;

import java.util.List;

public class Tickets extends Model {

    public List<Ticket> tickets;
    public List<Ticket> passes;
    public long timestamp;
}
