package io.dcloud.common.DHInterface;

/**
 * 标记接口：实现它的类可被运行时反射调用
 */
public interface IReflectAble {
}
