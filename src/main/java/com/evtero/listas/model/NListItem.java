/*
 * Plain holder for one list item row, filled and read through its setters and getters with no
 * checks on any value.
 */
package com.evtero.listas.model;

/**
 * One item of a list, as read from the "articulo" table. Prices are whole cents.
 */
public class NListItem {

    private int id;
    private int listId;
    private String name;
    /**
     * An int of cents tops out at 2,147,483,647, which is about 21.4 million currency units; 2.50
     * is held as 250.
     */
    private int price;
    private int ammount;
    private int crossedOut;
    private int order;
    private int priority;

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getListId() { return listId; }
    public void setListId(int listId) { this.listId = listId; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public int getPrice() { return price; }
    public void setPrice(int price) { this.price = price; }

    public int getAmmount() { return ammount; }
    public void setAmmount(int ammount) { this.ammount = ammount; }

    public int getCrossedOut() { return crossedOut; }
    public void setCrossedOut(int crossedOut) { this.crossedOut = crossedOut; }

    public int getOrder() { return order; }
    public void setOrder(int order) { this.order = order; }

    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
}
