/*
 * Stand-in for the outside SDK's callback interface (yzcg.CL), which no package registry serves.
 * Only the members CMIDlet implements.
 */
package yzcg;

public interface CL {
    void onGS();

    void onEx();

    void cgconstart();

    void cgappstart();

    void cgpau();

    void cgdes(boolean x);
}
