/*
 * Stand-in for the outside SDK's entry point (yzcg.Cgs), which no package registry serves. It does
 * none of the SDK's own work: cg(...) only starts the game by calling the listener's onGS().
 */
package yzcg;

import javax.microedition.midlet.MIDlet;

public final class Cgs {
    public static void cg(MIDlet midlet, CL listener, int id, String name, boolean flag) {
        listener.onGS();
    }
}
