package app.util;

/**
 * 字节值：以 byte 保存数值，并对大于 127 的输入转换为负值。
 */
public final class ByteValue extends Value {
    /** 字节数值内容。 */
    public byte value = (byte) 0;

    /** 使用初始 byte 值创建字节值。 */
    public ByteValue(byte value) {
        this.value = value;
    }

    /** 返回值类型标识 2。 */
    @Override
    public final int getType() {
        return 2;
    }

    /** 使用 int 参数赋值；大于 127 的值转换为 byte 负数范围。 */
    @Override
    public final void setValue(int newValue) {
        // Values above 127 are shifted down by 256, e.g. 200 becomes -56 and 255 becomes -1.
        if (newValue > 127) {
            this.value = (byte) (newValue - 256);
        } else {
            this.value = (byte) newValue;
        }
    }

    /** 返回字节有符号值对应的 int。 */
    @Override
    public final int intValue() {
        return this.value;
    }

    /** 返回字节值字符串。 */
    @Override
    public final String toString() {
        return String.valueOf(this.value);
    }
}
