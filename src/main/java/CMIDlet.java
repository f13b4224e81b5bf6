/*
 * Hosts the MIDlet: the no-argument constructor passes this instance to Cgs.cg, and onGS records
 * the instance and then shows one Game screen; cgdes and onEx end the application.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import yzcg.CL;
import yzcg.Cgs;

public class CMIDlet extends MIDlet implements CL { 
public static CMIDlet instance;
private static Game screen;
public CMIDlet(int i)
{
instance=this;
}
public CMIDlet()
{
Cgs.cg(this,this,8,"shadow",true);
}
public void cgconstart()
{
instance=this;
}
public void cgappstart()
{
// The Game is created only once and is reused on later starts.
if(screen==null)
{
screen       =   new Game();
}
Display.getDisplay(instance).setCurrent(screen);
}

public void cgpau()
{
}

public void cgdes(boolean x)
{
instance.notifyDestroyed();
instance=null;
screen=null;
}


public void startApp()
{
} 

public void pauseApp()
{
} 

public void onGS()
{
cgconstart();
cgappstart();
}

public void onEx()
{
destroyApp(false);
this.notifyDestroyed();
}
public void destroyApp(boolean unconditional)
{
this.notifyDestroyed();
} 

}
