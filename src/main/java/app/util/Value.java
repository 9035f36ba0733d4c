package app.util;

/**
 * 值基类：抽象 String、Byte、Long 等值的类型、赋值和整型转换能力。
 */
public abstract class Value {
    /** 返回值类型标识。 */
    public abstract int getType();

    /** 使用 int 参数设置值。 */
    public abstract void setValue(int newValue);

    /** 返回值的 int 表示。 */
    public abstract int intValue();
}
