package cn.telrenix.im.crystalgift.entity;

/** The {"data": …} wrapper of the brick endpoints. */
public class BrickApiResponse<T> {
    public T data;
}
