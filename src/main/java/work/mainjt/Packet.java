/*
 * Decodes tagged values from a byte stream into an ordered list and builds outgoing packets from
 * values. readFrom reads a type byte, then that type's payload, and appends the decoded value to
 * the shared values vector in arrival order; the typed getters then read entries back by position.
 * The static send methods start a ValueWriter with an opcode, write their values in argument
 * order, and pass the bytes to Protocol.instance.sendPacket. getInstance creates one shared Packet
 * on first use.
 */
package work.mainjt;

import app.util.ByteValue;
import app.util.GameUtil;
import app.util.IntValue;
import app.util.ShortValue;
import app.util.HttpTransport;
import app.util.StringValue;
import app.util.Value;
import app.util.ValueWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Packet
{
    /**
     * The vector starts empty, so getters return 0 or null until readFrom has added entries.
     */
    public Packet()
    {
        values = new Vector();
    }

    // Reads tagged values until the end of the stream or the first read error.
    public final void readFrom(DataInputStream dis)
    {
        // Any IOException, including an early end inside a payload, ends reading silently: entries
        // already added stay, and a partly read value is dropped.
        try
        {
            // Entries are appended without clearing the vector, so a second readFrom adds after
            // the first one's values. Example: bytes 02 05 01 00 0A give ByteValue 5 at index 0
            // and ShortValue 10 at index 1.
            do
            {
                // DataInputStream.read returns -1 at end of stream, and the byte cast keeps it as
                // -1.
                byte type = (byte)dis.read();
                if(type == -1)
                    return;
                short shortValue;
                switch(type)
                {
                // An unknown tag adds nothing and reads no payload, so the next byte is taken as
                // the next type byte.
                default:
                    break;

                case 2: // '\002'
                    byte byteValue = dis.readByte();
                    values.addElement(new ByteValue(byteValue));
                    break;

                // Tags 1 and 3 both decode a big-endian two-byte short into a ShortValue.
                case 1: // '\001'
                    shortValue = dis.readShort();
                    values.addElement(new ShortValue(shortValue));
                    break;

                case 3: // '\003'
                    shortValue = dis.readShort();
                    values.addElement(new ShortValue(shortValue));
                    break;

                // Tags 4 and 5 share one path and read a four-byte int.
                case 4: // '\004'
                case 5: // '\005'
                    int intValue = dis.readInt();
                    values.addElement(new IntValue(intValue));
                    break;

                case 6: // '\006'
                    // How many bytes the string uses is decided by HttpTransport.read.
                    StringValue value = new StringValue(HttpTransport.read(dis));
                    values.addElement(value);
                    break;

                case 7: // '\007'
                    // The two-byte length prefix goes through GameUtil.toUnsignedShort before the
                    // array is sized, and readFully reads exactly that many bytes.
                    byte data[] = new byte[GameUtil.toUnsignedShort(dis.readShort())];
                    dis.readFully(data);
                    // The raw array is stored without a wrapper, which is why getBytes casts
                    // straight to byte[].
                    values.addElement(data);
                    break;
                }
            } while(true);
        }
        catch(IOException e)
        {
        }
    }

    public final byte getByte(int i)
    {
        // Past the end of the list, or with a null vector, this returns 0. A negative index makes
        // elementAt throw, and an entry of another type fails the cast.
        if(values != null && i < values.size())
            return ((ByteValue)values.elementAt(i)).value;
        else
            return 0;
    }

    public final short getShort(int i)
    {
        // Tags 1 and 3 both produce entries this accepts. Out-of-range indexes give 0.
        if(values != null && i < values.size())
            return ((ShortValue)values.elementAt(i)).value;
        else
            return 0;
    }

    public final int getInt(int i)
    {
        // Accepts entries from tags 4 and 5; out-of-range indexes give 0.
        if(values != null && i < values.size())
            return ((IntValue)values.elementAt(i)).value;
        else
            return 0;
    }

    public final String getString(int i)
    {
        // Returns null past the end, so callers must tell that apart from a decoded string.
        if(values != null && i < values.size())
            return ((StringValue)values.elementAt(i)).getText();
        else
            return null;
    }

    public final byte[] getBytes(int i)
    {
        // Returns the stored array itself, not a copy.
        if(values != null && i < values.size())
            return (byte[])values.elementAt(i);
        else
            return null;
    }

    public static void send(int opcode, Value value1)
    {
        // A fresh writer per call keeps packets from mixing. beginPacket must come before any
        // writeValue.
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        // The packet is only sent after every value has been written.
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2, Value value3)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        vsender.writeValue(value3);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2, Value value3, Value value4)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        vsender.writeValue(value3);
        vsender.writeValue(value4);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2, Value value3, Value value4, Value value5)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        vsender.writeValue(value3);
        vsender.writeValue(value4);
        vsender.writeValue(value5);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2, Value value3, Value value4, Value value5, Value value6)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        vsender.writeValue(value3);
        vsender.writeValue(value4);
        vsender.writeValue(value5);
        vsender.writeValue(value6);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2, Value value3, Value value4, Value value5, Value value6, Value value7)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        vsender.writeValue(value3);
        vsender.writeValue(value4);
        vsender.writeValue(value5);
        vsender.writeValue(value6);
        vsender.writeValue(value7);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void send(int opcode, Value value1, Value value2, Value value3, Value value4, Value value5, Value value6, Value value7, Value value8, Value value9)
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        vsender.writeValue(value3);
        vsender.writeValue(value4);
        vsender.writeValue(value5);
        vsender.writeValue(value6);
        vsender.writeValue(value7);
        vsender.writeValue(value8);
        vsender.writeValue(value9);
        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void sendWithArray(int opcode, Value value1, Value value2, Value values[])
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        vsender.writeValue(value2);
        // This parameter hides the values field, so the loop writes the caller's array. A null
        // array throws.
        for(int i = 0; i < values.length; i++)
            vsender.writeValue(values[i]);

        Protocol.instance.sendPacket(vsender.getData());
    }

    public static void sendWithArray(int opcode, Value value1, Value extraValues[])
    {
        ValueWriter vsender = new ValueWriter();
        vsender.beginPacket(opcode);
        vsender.writeValue(value1);
        for(int i = 0; i < extraValues.length; i++)
            vsender.writeValue(extraValues[i]);

        Protocol.instance.sendPacket(vsender.getData());
    }

    // The value at start supplies the opcode; the values after it are the payload.
    public static void sendFrom(Value packetValues[], int start)
    {
        ValueWriter vsender = new ValueWriter();
        // Example: with start 0 and [op, a, b], op's intValue becomes the opcode and a and b are
        // written. start must be a valid index.
        vsender.beginPacket(packetValues[start].intValue());
        for(int i = start + 1; i < packetValues.length; i++)
            vsender.writeValue(packetValues[i]);

        Protocol.instance.sendPacket(vsender.getData());
    }

    public static Packet getInstance()
    {
        // Created on first call; later calls return the same object, whose values keep growing
        // with each readFrom.
        if(instance == null)
            instance = new Packet();
        return instance;
    }

    /**
     * Public and reassignable, which is why every getter checks it for null.
     */
    public Vector values;
    public static Packet instance;
}
