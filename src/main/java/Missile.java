import javax.microedition.lcdui.Graphics;

//ドロップアイテムクラス
public final class Missile extends Actor
{

    private Icon secondaryIcon;//拾ったときに得るスキル
    private Icon primaryIcon;//拾ったときに得るアイテム
    private int kind;//0:item  1:skill  2:money
    private int phase;//0:飛散中  1:落下後
    private int angle;
    private int stepX;
    private int stepY;
    
    private int stepIndex;//stepLengthsの添字
    private int lifetime = 180;
    private static int goldReward = 10;//拾ったときの金額
    
    private boolean active;
    /**
     * Filled in the static block but not read by spawn, which builds its own attrs array.
     */
    private static final short[] defaults = new short[16];
    /**
     * Per-frame scatter distances, used from last to first, so a drop flies 16, 8, 4, 3, 2, 1
     * pixels and then lands.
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
        int counter = 0;
        counter = Game.freeSlot();
        // No free actor slot: nothing is created and the hero receives nothing.
        if (counter == -1)
        {
            return null;
        }
        Missile missile_1 = new Missile();
        Game.actors[counter] = missile_1;
        missile_1.attrs = new short[16];
        missile_1.attrs[0] = 3;
        missile_1.attrs[1] = (short)counter;
        missile_1.attrs[4] = 50;
        missile_1.attrs[5] = -1;
        missile_1.attrs[6] = Game.spriteIndex[missile_1.attrs[0]];
        missile_1.attrs[7] = 0;
        missile_1.attrs[8] = 0;
        missile_1.attrs[9] = 0;
        missile_1.setFlag(8);
        missile_1.setFlag(16);
        missile_1.active = true;
        missile_1.phase = 0;
        missile_1.angle = Rand.nextInt(256);
        // Starts at the largest step; update counts stepIndex down until it goes below zero.
        missile_1.stepIndex = stepLengths.length - 1;
        missile_1.stepX = Rand.offsetX(stepLengths[missile_1.stepIndex], missile_1.angle);
        missile_1.stepY = Rand.offsetY(stepLengths[missile_1.stepIndex], missile_1.angle);
        //種類分け
        switch (type)
        {
            case 0:
                missile_1.attrs[7] = 13;

                missile_1.primaryIcon = Icon.create((short)0, (short)id);
                missile_1.kind = 0;
                break;
            case 1:
                missile_1.attrs[7] = 7;

                // Skill ids 24 and 25 replace the default skill frame 7 with frames of their own.
                if (id == 24)
                {
                    missile_1.attrs[7] = 17;
                }
                if (id == 25)
                {
                    missile_1.attrs[7] = 19;
                }
                missile_1.secondaryIcon = Icon.create((short)1, (short)id);
                missile_1.kind = 1;
                break;
            case 2:
                missile_1.attrs[7] = 11;
                missile_1.kind = 2;
                break;
        }
        //取得して説明文を表示
        switch (type)
        {
            case 0:
                Game.hero.addToBag(missile_1.primaryIcon);
                Game.hero.showText(0, missile_1.primaryIcon.getName());
                break;
            case 1:
                Game.hero.addToStore(missile_1.secondaryIcon);
                Game.hero.showText(0, missile_1.secondaryIcon.getName());
                break;
            case 2:
                // For gold, id is the amount itself, not an icon id.
                Game.hero.addGold(id);
                Game.hero.showText(0, new StringBuffer().append("金").append(id).toString());
                break;
        }
        // The slot is freed here, so update never runs for a drop made by spawn.
        Game.actors[counter] = null;
        return null;
    }

    public final boolean update()
    {
        int recover = 0;
        if(phase == 0)
        {
            int stepAX = this.attrs[8];
            int stepAY = this.attrs[9];
            stepAX += stepX;
            stepAY += stepY;
            // A step into a blocked tile is dropped, but the step still counts, so scattering
            // always ends after six frames.
            recover = Map.collisionAt(stepAX, stepAY);
            if(recover == 0)
            {
                this.attrs[8] = (short)stepAX;
                this.attrs[9] = (short)stepAY; 
            }
            stepIndex--;
            if(stepIndex < 0)
            {
                phase = 1;
                // Moves to the next sprite frame, the resting look after landing.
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
        // Pickup happens when the hero is less than one tile away on both axes.
        if(Math.abs(Game.hero.attrs[8] - this.attrs[8]) < Map.tileWidth() && Math.abs(Game.hero.attrs[9] - this.attrs[9]) < Map.tileHeight())
        {
            //取得時の説明文
            switch (kind)
            {
                case 0:
                    Game.hero.addToBag(primaryIcon);
                    Game.hero.showText(0, primaryIcon.getName());
                    break;
                case 1:
                    Game.hero.addToStore(secondaryIcon);
                    // A type 2 skill is equipped and put into a slot straight away; other skills
                    // only show their name.
                    if(secondaryIcon.getType() == 2)
                    {
                        Game.hero.equipSkill(secondaryIcon);
                        short exchangeData[] = secondaryIcon.getData();
                        Game.hero.setSkillSlot((byte)exchangeData[0], Table.data[exchangeData[0]][3], Table.data[exchangeData[0]][1]);
                    }
                    else
                    {
                        Game.hero.showText(0, secondaryIcon.getName());
                    }
                    break;
                case 2:
                    // Uses the shared goldReward of 10, not the amount passed to spawn.
                    Game.hero.addGold(goldReward);
                    Game.hero.showText(0, new StringBuffer().append("金").append(goldReward).toString());
                    break;
            }
            recover = 1;
        }
        // Post-decrement: the drop lasts until lifetime goes below zero, about 181 frames after
        // landing, then it is removed.
        if((lifetime--) < 0)
        {
            recover = 1;
        }
        if(recover != 0)
        {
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
