/*
 * Holds mutable SM4 settings: a mode defaulting to 1, padding on, and a 32-slot long key array.
 */
package cn.dornetec.framework.core.util.algorithm.sm.sm4;

/**
 * SM4 运算参数
 */
public class SM4Context {
    public int mode;

    public long[] sk;

    public boolean isPadding;

    public SM4Context() {
        this.mode = 1;
        this.isPadding = true;
        this.sk = new long[32];
    }
}
