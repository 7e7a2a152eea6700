/*
 * Lists known device kinds with fixed numeric codes; codes don't follow declaration order.
 */
package com.talralin.remote.discovery;

public enum DeviceType
{
    GoogleTV(0),
    Dish(1),
    TiVo(2),
    Samsung(3),
    DirecTV(4),
    Uverse(6),
    Unknown(5);

    private int type;

    private DeviceType(int t){ type = t; }

    public int getValue(){ return type; }
}
