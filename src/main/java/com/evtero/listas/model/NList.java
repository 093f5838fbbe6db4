package com.evtero.listas.model;

/**
 * One list of the main screen, as read from the "mislistas" table.
 */
public class NList {

    private int id;
    private String name;
    private int order;
    private String date;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    public void setDate(String date) { this.date = date; }
}
