/*
 * Pairs an int value with an int position. The constructor sets both, and the setters can change
 * them later.
 */
package com.gardazo.xpos;

/**
 * Describe: 带位置的基本数据类型
 */
public class ValuePosition
{
    private int value;
    private int position;

    public ValuePosition(int value, int position)
    {
        this.value = value;
        this.position = position;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }
}
