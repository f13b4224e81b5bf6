/*
 * Projectile actor that moves by speed along a 0..255 angle each tick, hits actors it overlaps,
 * and removes itself from Game.actors through the slot kept in attrs[1]. spawn takes a free slot,
 * fills the fields and registers the shot. update replaces Actor's animation-driven update.
 */
import javax.microedition.lcdui.Graphics;

//飞行道具: 按角度飞行, 碰到目标或墙或寿命到了就消失
public final class Attack extends Actor
{
    private Actor owner;
    /**
     * Skipped when testing targets, so a piercing shot does not hit the actor it hit last again.
     */
    private Actor lastHit;
    private int angle;
    private int speed;
    private int life;
    private boolean pierce;

    //target不为空时瞄准它; stats[8]为威力
    public static Attack spawn(Actor target, int type, int sprite, int anim, int life, int x, int y, int dx, int dy, int angle, int speed, int power, Actor owner, boolean pierce)
    {
        int slot = Game.freeSlot();
        if(slot < 0)
        {
            return null;
        }
        Attack a = new Attack();
        a.attrs = new short[16];
        a.attrs[0] = 2;
        a.attrs[1] = (short)slot;
        // attrs[0] is 2 here, which keeps projectiles out of each other's target test.
        a.attrs[2] = 8;
        a.attrs[4] = (short)type;
        a.attrs[6] = (short)sprite;
        a.attrs[7] = (short)anim;
        a.attrs[8] = (short)(x + dx);
        a.attrs[9] = (short)(y + dy);
        if(target != null)
        {
            // Aims at a point 18 pixels above the target's feet.
            angle = Rand.angleOf(target.attrs[8] - a.attrs[8], target.attrs[9] - 18 - a.attrs[9]);
        }
        // Faces left (0) for angles strictly between 64 and 192; otherwise faces right.
        a.attrs[15] = (short)(angle > 64 && angle < 192 ? 0 : 1);
        a.angle = angle;
        a.speed = speed;
        a.life = life;
        a.owner = owner;
        a.pierce = pierce;
        // setup creates stats, so it must run before the power is stored.
        a.setup();
        a.stats[8] = power;
        Game.actors[slot] = a;
        return a;
    }

    public final void setup()
    {
        stats = new int[10];
    }

    public final void applyFrame()
    {
    }

    public final boolean update()
    {
        attrs[8] += Rand.offsetX(speed, angle);
        attrs[9] += Rand.offsetY(speed, angle);
        // The shot moves before this check. With life 30 it survives 30 updates and is removed on
        // the 31st, or as soon as its centre is on a wall.
        if(--life < 0 || Map.collisionAt(attrs[8], attrs[9]) != 0)
        {
            Game.actors[attrs[1]] = null;
            return true;
        }
        //主角射出的打敌人, 敌人射出的打Game.targets
        Actor[] list = owner.attrs[0] == 0 ? Game.actors : Game.targets;
        short[] box = bodyBox();
        for(int i = 0; i < list.length; i++)
        {
            Actor t = list[i];
            // A target must be the hero or an enemy (attrs[0] at most 1) carrying flag 8, and its
            // receiveShot must accept the hit. Creature declines when flag 16 is missing.
            if(t != null && t != owner && t != lastHit && t.attrs[0] <= 1 && t.hasFlag(8)
                    && Rand.overlaps(box, t.bodyBox()) && t.receiveShot(this))
            {
                lastHit = t;
                if(!pierce)
                {
                    Game.actors[attrs[1]] = null;
                    return true;
                }
            }
        }
        return true;
    }

    public final short[] bodyBox()
    {
        return new short[]{(short)(attrs[8] - 4), (short)(attrs[9] - 4), (short)(attrs[8] + 4), (short)(attrs[9] + 4)};
    }

    public final void draw(Graphics g, int offsetX, int offsetY)
    {
        int x = attrs[8] - offsetX;
        int y = attrs[9] - offsetY;
        g.setColor(Game.sprites[attrs[6]].color);
        g.fillArc(x - 5, y - 5, 10, 10, 0, 360);
        g.setColor(0xFFFFFF);
        g.drawArc(x - 5, y - 5, 9, 9, 0, 360);
    }
}
