/*
 * Holds one statement row decoded from a child record: a text code and name plus amount, minimum
 * and maximum integers; read replaces all five fields, so ReplyWriter can reuse the same instance.
 */
package app.betting2;

import codec.TaggedRecord;

public class StatementRow
{
    public char[] name;
    public char[] code;
    public int amount;
    public int minimum;
    public int maximum;

    public final void read(TaggedRecord buffer)
    {
        code = (char[]) buffer.getValue((byte) 1, (short) 27, null);
        name = (char[]) buffer.getValue((byte) 1, (short) 28, null);
        amount = buffer.getIntByKey((short) 29);
        minimum = buffer.getIntByKey((short) 6);
        maximum = buffer.getIntByKey((short) 7);
    }
}
