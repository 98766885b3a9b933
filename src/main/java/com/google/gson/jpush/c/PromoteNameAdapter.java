/*
 * Switches a reader's pending token state from 12, 13 or 14 to 8, 9 or 10, so the next read treats
 * that token as a value. An h reader is passed to its own o() instead, and any other state throws
 * an exception whose text joins message fragments decoded once at class load with details from the
 * reader.
 */
package com.google.gson.jpush.c;

import com.google.gson.jpush.a.a.h;
import com.google.gson.jpush.a.u;

final class PromoteNameAdapter
        extends u
{
    private static final String[] messages;

    static
    {
        // Encoded message fragments, decoded once when the class is loaded
        String[] encoded = { "", "", "", "" };
        messages = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            messages[n] = decode(encoded[n]);
        }
    }

    /**
     * XORs each character with a key that cycles every five positions, then interns the result so
     * equal strings share one instance.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 97;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[i] = (char)(key ^ chars[i]);
        }
        return new String(chars).intern();
    }

    @Override
    public final void a(a reader)
    {
        if ((reader instanceof h)) {
            ((h)reader).o();
            return;
        }
        int i = reader.i;
        // A stored state of 0 is replaced by the value access$3500 returns before the mapping
        // below is applied.
        if (i == 0) {
            i = a.access$3500(reader);
        }
        // Example: stored state 13 becomes 9, while any state outside 12 to 14 reaches the
        // exception.
        if (i == 13) {
            reader.i = 9;
        } else if (i == 12) {
            reader.i = 8;
        } else if (i == 14) {
            reader.i = 10;
        } else {
            throw new IllegalStateException(messages[3] + reader.f() + messages[0] + a.access$3600(reader) + messages[2] + reader.u() + messages[1] + reader.q());
        }
    }
}
