// Key state by bit: presses are latched by the key events and published once per frame by frame().
public final class Keys
{
    private static int latched;
    private static int pressed;
    private static int held;
    private static int frameNo;
    // per bit: frame of the last press and of the press before it (for doubleTapped)
    private static int[] lastPress = new int[20];
    private static int[] prevPress = new int[20];

    static
    {
        for(int i = 0; i < 20; i++)
        {
            // -100 keeps the first press of a key from counting as a double tap, since frameNo
            // minus -100 is always over 8.
            lastPress[i] = prevPress[i] = -100;
        }
    }

    // MicroEmulator key codes: '0'..'9' 48..57, '*' 42, '#' 35, arrows -1..-4, select -5, soft -6/-7, clear -8
    public static int bitOf(int keyCode)
    {
        switch(keyCode)
        {
        case 48: return 16;
        case 49: return 32;
        case 50: return 1;
        case 51: return 64;
        case 52: return 4;
        case 53: return 128;
        case 54: return 8;
        case 55: return 256;
        case 56: return 2;
        case 57: return 512;
        case 42: return 1024;
        case 35: return 2048;
        case -1: return 65536;
        case -2: return 524288;
        case -3: return 131072;
        case -4: return 262144;
        case -5: return 16384;
        case -6: return 4096;
        case -7: return 8192;
        case -8: return 32768;
        // Every code maps to one of bits 0..19, which the 20-slot arrays rely on. Unknown codes
        // give 0, so press and release do nothing for them.
        default: return 0;
        }
    }

    public static synchronized void press(int keyCode)
    {
        int bit = bitOf(keyCode);
        // Latching keeps a tap that is released before the next frame(), so it is still seen as
        // pressed.
        latched |= bit;
        held |= bit;
    }

    public static synchronized void release(int keyCode)
    {
        held &= ~bitOf(keyCode);
    }

    // Makes the presses latched since the last call this frame's pressed bits.
    public static synchronized void frame()
    {
        frameNo++;
        // Done under the lock, so a press arriving during this swap lands in the next frame.
        pressed = latched;
        latched = 0;
        for(int i = 0; i < 20; i++)
        {
            if((pressed & (1 << i)) != 0)
            {
                prevPress[i] = lastPress[i];
                lastPress[i] = frameNo;
            }
        }
    }

    public static boolean isPressed(int mask)
    {
        return (pressed & mask) != 0;
    }

    public static boolean isHeld(int mask)
    {
        return (held & mask) != 0;
    }

    // Pressed this frame, and the same key was pressed before within 8 frames.
    public static boolean doubleTapped(int mask)
    {
        for(int i = 0; i < 20; i++)
        {
            // lastPress is this frame, so prevPress holds the earlier press. Presses at frames 10
            // and 17 give 7, which counts as a double tap.
            if((pressed & mask & (1 << i)) != 0 && frameNo - prevPress[i] <= 8)
            {
                return true;
            }
        }
        return false;
    }

    public static synchronized void clear()
    {
        // Latched presses are kept and are still published by the next frame().
        pressed = 0;
        held = 0;
    }
}
