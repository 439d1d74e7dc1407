/*
 * Result codes with integer values: CODE_NORMAL is 0 and CODE_001 is 1.
 */
package app.exception;

/**
 * 返回码
 */
public enum ResultCode
{
    CODE_001(1), CODE_NORMAL(0);

    int value = 0;

    ResultCode(int value)
    {
        this.value = value;
    }
}
