/*
 * Plain holder for a place's name, address, description and a count, with no checks. The strings
 * stay null and the count stays zero until their setters run.
 */
package com.aldevex.commute.models;

public class PlaceInfo
{
    private String name;
    private String address;
    private String description;
    private int count;

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public String getAddress()
    {
        return address;
    }

    public String getDescription()
    {
        return description;
    }

    public int getCount()
    {
        return count;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
