package app.util;

/**
 * 字符串值：保存文本缓冲，支持整型赋值、读取和输出。
 */
public final class StringValue extends Value {
    /** 字符串内容缓冲。 */
    private StringBuffer buffer;

    /** 使用初始文本创建字符串值。 */
    public StringValue(String text) {
        this.buffer = new StringBuffer(text);
    }

    /** 返回值类型标识 6。 */
    @Override
    public final int getType() {
        return 6;
    }

    /** 以 int 参数为容量重建空的字符串缓冲。 */
    @Override
    public final void setValue(int capacity) {
        // The old text is dropped. The number is a capacity, not content, and a negative one makes
        // StringBuffer throw.
        this.buffer = new StringBuffer(capacity);
    }

    /** 清空并替换当前字符串内容。 */
    public final void setText(String text) {
        // Does nothing when the buffer is null; otherwise the same buffer object is reused.
        if (this.buffer != null) {
            this.buffer.delete(0, this.buffer.length());
            this.buffer.append(text);
        }
    }

    /** 字符串值不转换为 int，固定返回 0。 */
    @Override
    public final int intValue() {
        return 0;
    }

    /** 获取当前字符串内容。 */
    public final String getText() {
        return this.buffer != null ? this.buffer.toString() : null;
    }

    /** 返回字符串内容。 */
    @Override
    public final String toString() {
        return this.buffer.toString();
    }
}
