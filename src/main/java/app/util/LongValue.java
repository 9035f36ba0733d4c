package app.util;

/**
 * 长整型值：以 long 保存数值，赋值与字符串输出按 long 处理。
 */
public final class LongValue extends Value {
    /** 长整型数值内容。 */
    public long value = 0L;

    /** 使用初始 long 值创建长整型值。 */
    public LongValue(long value) {
        this.value = value;
    }

    /** 返回值类型标识 4。 */
    @Override
    public final int getType() {
        return 4;
    }

    /** 使用 int 参数简单赋值为长整型的值。 */
    @Override
    public final void setValue(int newValue) {
        this.value = newValue;
    }

    /** 返回长整型值按 int 转换后的结果。 */
    @Override
    public final int intValue() {
        // The narrowing cast keeps only the low 32 bits, e.g. 4294967297L gives 1 and 2147483648L
        // gives -2147483648.
        return (int) this.value;
    }

    /** 返回长整型值字符串。 */
    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
