package com.lanmeren.dm.core;

/**
 * One column of a parameter row: its numeric id, its name and its value.
 */
public class DMParameterTableColumn
{
    private int id;
    private String name;
    private String value;

    public DMParameterTableColumn (int id, String name, String value)
    {
        this.id = id;
        this.name = name;
        this.value = value;
    }

    /**
     * The id as written in the job XML; a column without one gets 0.
     */
    public DMParameterTableColumn (String id, String name, String value)
    {
        this (id == null ? 0 : Integer.parseInt (id.trim ()), name, value);
    }

    public int getId ()
    {
        return id;
    }

    public String getName ()
    {
        return name;
    }

    public String getValue ()
    {
        return value;
    }
}
