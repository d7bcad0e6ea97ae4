/*
 * Times three ways of turning a byte array into lowercase hex text. Each is called ten million
 * times on testBytes, and the elapsed milliseconds are printed. All three give two characters per
 * byte and differ only in how each pair is built.
 */
package com.lanmeren.dm.tester;

public class PerformanceTest
{

    public static byte[] testBytes = new byte[]
                                              {
                0x00, 0x7f, 0x62, 0x33, 0x04, 0x05, 0x06, 0x07,
                0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0d, 0x0e, (byte)0xff,
                                              };
    public static final char[] hexChar =
        {
                '0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
        };

    private String getHexString1(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            byte b = bytes[i];

            // Masking with 0xff turns negative bytes into 0 to 255, so (byte)0xa5 becomes 165 and
            // prints "a5". Values 0 to 15 print a single digit, hence the leading "0".
            sb.append((b >= 0 && b < 0x10 ? "0" : "") + Integer.toHexString(0xff & b));
        }

        return sb.toString();

    }

    private String getHexString2(byte[] bytes)
    {
        StringBuffer sb = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++)
        {
            // The byte is sign-extended to int, but masking with 0xf0 keeps only the high nibble.
            // For (byte)0xa5 this gives index 10 ('a'), and the next line gives index 5 ('5').
            sb.append(hexChar[(0xf0 & bytes[i]) >> 4]);
            sb.append(hexChar[0xf & bytes[i]]);
        }

        return sb.toString();
    }

    private String getHexString3(byte[] bytes)
    {
        // Uses the same per-byte logic as getHexString1 but reads bytes[i] directly instead of
        // through a local copy.
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < bytes.length; i++)
        {
            sb.append((bytes[i] >= 0 && bytes[i] < 0x10 ? "0" : "") + Integer.toHexString(0xff & bytes[i]));
        }

        return sb.toString();
    }

    public void testGetHexString()
    {
        long t1, t2;
        final int testCount = 10000000;
        long et;

        System.out.println("Start to test getHexString1()");
        // Each timing is a wall-clock difference in milliseconds. The results are discarded, so
        // only the loop's cost is measured.
        t1 = System.currentTimeMillis();
        for (int i=0; i<testCount; i++)
        {
            getHexString1(testBytes);
        }
        
        t2 = System.currentTimeMillis();

        et = t2 - t1;

        System.out.println("Time=" + et);

        System.out.println("Start to test getHexString2()");
        t1 = System.currentTimeMillis();
        for (int i=0; i<testCount; i++)
        {
            getHexString2(testBytes);
        }
        
        t2 = System.currentTimeMillis();

        et = t2 - t1;

        System.out.println("Time=" + et);

        System.out.println("Start to test getHexString3()");
        t1 = System.currentTimeMillis();
        for (int i=0; i<testCount; i++)
        {
            getHexString3(testBytes);
        }
        
        t2 = System.currentTimeMillis();

        et = t2 - t1;

        System.out.println("Time=" + et);

    }

    public static void main(String[] args)
    {
        PerformanceTest pt = new PerformanceTest();
        
        pt.testGetHexString();

    }
}
