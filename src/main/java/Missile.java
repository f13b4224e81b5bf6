/*
 * Represents a dropped reward that scatters, lands and is picked up by the hero. update moves it
 * outward in six shrinking steps along a random angle, then checks on each call whether the hero
 * is within one tile and hands over an item, a skill or gold; it removes itself from Game.actors
 * on pickup or when lifetime runs out. spawn builds such an actor but gives the reward to the hero
 * at once and frees its slot again.
 */
import javax.microedition.lcdui.Graphics;

//ドロップアイテムクラス
public final class Missile extends Actor
{

    private Icon skillIcon;//拾ったときに得るスキル
    private Icon itemIcon;//拾ったときに得るアイテム
    private int kind;//0:item  1:skill  2:money
    private int phase;//0:飛散中  1:落下後
    private int angle;
    /**
     * Offset of the next scatter step, recomputed from stepLengths[stepIndex] and angle.
     */
    private int stepX;
    private int stepY;
    
    private int stepIndex;//stepLengthsの添字
    /**
     * Counts calls after landing; the drop is removed once this value drops below zero.
     */
    private int lifetime = 180;
    /**
     * update uses this amount for gold, while spawn pays its id argument instead.
     */
    private static int goldReward = 10;//拾ったときの金額
    
    private boolean active;
    private static final short[] defaults = new short[16];
    /**
     * Steps are taken from the end backward, 16, 8, 4, 3, 2, 1, so the drop slows as it lands.
     */
    private static int[] stepLengths = new int[]{1, 2, 3, 4, 8, 16};

    static
    {
        defaults[4] = 0;
        defaults[5] = -1;
        defaults[6] = Game.spriteIndex[1];
        defaults[7] = 0;
        defaults[8] = 0;
        defaults[9] = 0;
    }
    //アイテムを生成し、その場で主人公に渡す
    public final static Missile spawn(byte type, int id)
    {
        int slot = Game.freeSlot();
        if (slot == -1)
        {
            return null;
        }
        Missile drop = new Missile();
        Game.actors[slot] = drop;
        drop.attrs = new short[16];
        // attrs[0] = 3 selects the sprite through Game.spriteIndex, and attrs[1] keeps the slot so
        // the drop can clear it later.
        drop.attrs[0] = 3;
        drop.attrs[1] = (short)slot;
        drop.attrs[4] = 50;
        drop.attrs[5] = -1;
        drop.attrs[6] = Game.spriteIndex[drop.attrs[0]];
        drop.attrs[7] = 0;
        drop.attrs[8] = 0;
        drop.attrs[9] = 0;
        drop.setFlag(8);
        drop.setFlag(16);
        drop.active = true;
        drop.phase = 0;
        drop.angle = Rand.nextInt(256);
        // The first step is the longest, stepLengths[5] = 16, along the random angle.
        drop.stepIndex = stepLengths.length - 1;
        drop.stepX = Rand.offsetX(stepLengths[drop.stepIndex], drop.angle);
        drop.stepY = Rand.offsetY(stepLengths[drop.stepIndex], drop.angle);
        //種類分け
        switch (type)
        {
            case 0:
                drop.attrs[7] = 13;

                drop.itemIcon = Icon.create((short)0, (short)id);
                drop.kind = 0;
                break;
            case 1:
                drop.attrs[7] = 7;

                // Skill ids 24 and 25 override the usual skill frame.
                if (id == 24)
                {
                    drop.attrs[7] = 17;
                }
                if (id == 25)
                {
                    drop.attrs[7] = 19;
                }
                drop.skillIcon = Icon.create((short)1, (short)id);
                drop.kind = 1;
                break;
            case 2:
                drop.attrs[7] = 11;
                drop.kind = 2;
                break;
        }
        //取得して説明文を表示
        switch (type)
        {
            case 0:
                Game.hero.addToBag(drop.itemIcon);
                Game.hero.showText(0, drop.itemIcon.getName());
                break;
            case 1:
                Game.hero.addToStore(drop.skillIcon);
                Game.hero.showText(0, drop.skillIcon.getName());
                break;
            case 2:
                Game.hero.addGold(id);
                Game.hero.showText(0, "金" + id);
                break;
        }
        Game.actors[slot] = null;
        // Every path returns null; after the reward is given the slot is cleared, so the built
        // actor never stays in Game.actors.
        return null;
    }

    public final boolean update()
    {
        int recover = 0;
        if(phase == 0)
        {
            int x = this.attrs[8];
            int y = this.attrs[9];
            x += stepX;
            y += stepY;
            // A scatter step is applied only if Map.collisionAt reports 0 at the target; a blocked
            // step is skipped but still counts toward the six.
            recover = Map.collisionAt(x, y);
            if(recover == 0)
            {
                this.attrs[8] = (short)x;
                this.attrs[9] = (short)y; 
            }
            // After the sixth step stepIndex becomes -1; the drop lands and attrs[7] moves on by
            // one frame.
            stepIndex--;
            if(stepIndex < 0)
            {
                phase = 1;
                this.attrs[7]++;
            }
            else
            {
                stepX = Rand.offsetX(stepLengths[stepIndex], angle);
                stepY = Rand.offsetY(stepLengths[stepIndex], angle);
            }
            return true;
        }
        recover = 0;
        // Pickup needs the hero less than one tile away on both axes. Example: with 16-wide tiles,
        // 15 apart counts and 16 does not.
        if(Math.abs(Game.hero.attrs[8] - this.attrs[8]) < Map.tileWidth() && Math.abs(Game.hero.attrs[9] - this.attrs[9]) < Map.tileHeight())
        {
            //取得時の説明文
            switch (kind)
            {
                case 0:
                    Game.hero.addToBag(itemIcon);
                    Game.hero.showText(0, itemIcon.getName());
                    break;
                case 1:
                    Game.hero.addToStore(skillIcon);
                    // A skill of type 2 is also equipped and its slot is set from Table.data for
                    // data[0]; any other skill only shows its name.
                    if(skillIcon.getType() == 2)
                    {
                        Game.hero.equipSkill(skillIcon);
                        short data[] = skillIcon.getData();
                        Game.hero.setSkillSlot((byte)data[0], Table.data[data[0]][3], Table.data[data[0]][1]);
                    }
                    else
                    {
                        Game.hero.showText(0, skillIcon.getName());
                    }
                    break;
                case 2:
                    Game.hero.addGold(goldReward);
                    Game.hero.showText(0, "金" + goldReward);
                    break;
            }
            recover = 1;
        }
        // Post-decrement lets the values 180 down to 0 pass, so removal comes on the 182nd call
        // after landing unless the drop is picked up first.
        if((lifetime--) < 0)
        {
            recover = 1;
        }
        if(recover != 0)
        {
            // Removal clears the slot stored in attrs[1]; update still returns true.
            Game.actors[this.attrs[1]] = null;
        }
        return true;
    }

    public final void setup(){}


    public final void applyFrame(){}


    public final void draw(Graphics g2,int offsetX,int offsetY)
    {
        super.draw(g2,offsetX,offsetY);
    }

}
