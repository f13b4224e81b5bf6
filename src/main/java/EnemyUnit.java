/*
 * Drives one enemy through a state machine keyed by attrs[3]. update first forces the death state
 * once health is gone and lets Creature run its shared handling, then covers chasing (11),
 * recovery (13, 14) and charging (15); updateStand, updateWalk, updateReaction, updateDeath,
 * updateAttack and defend carry the remaining per-state work. setup copies spawn data from attrs
 * into stats, which the rest of the class reads for speeds, ranges and percentages. Hits pass
 * through receiveHit or receiveShot, which may turn them into a guard (state 7), and applyFrame
 * maps state, facing and phase or reaction to a sprite frame.
 */
import javax.microedition.lcdui.Graphics;

//敵共通
public final class EnemyUnit extends Creature
{
    /**
     * Rows are indexed by state (attrs[3]). Each block of four entries is one facing, and states 5
     * and 6 have one block per phase or reaction.
     */
    private static short[][] frameTable;    //ステートと向きごとのフレーム
    /**
     * Normal movement speed, saved from stats[2] when a charge starts and written back after every
     * charge step, because state 15 overwrites stats[2] with per-frame sprite speeds.
     */
    private int walkSpeed = 4;
    /**
     * Cleared as soon as updateStand consumes it, so one successful lockon roll yields at most one
     * charge.
     */
    private boolean pendingAttack = false;

    static
    {
        frameTable = (new short[][]
        {
            {                0, 0, 1, 2},
            {                3, 3, 4, 5},
            {                0, 0, 1, 2},
            {                0, 0, 1, 2},
            {                3, 3, 4, 5},
            {                6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14},
            {                18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 48, 48, 48, 48, 47, 47, 47, 47, 49, 49, 49, 49},
            {                15, 15, 16, 17},
            {                30, 30, 31, 32},
            {                3, 3, 4, 5},
            {                0, 0, 1, 2},
            {                3, 3, 4, 5},
            {                3, 3, 4, 5},
            {                27, 27, 28, 29},
            {                33, 33, 34, 35},
            {                40, 40, 42, 41}
        });
    }

    //インスタンス作成時の処理
    public final void setup()
    {
        // A fresh 47-entry array is allocated on each call, so stats holds only values copied here
        // from attrs; super.setup() runs last and sees the filled array.
        stats = new int[47];
        stats[8] = attrs[33];
        stats[9]=attrs[34];
        
        stats[35]=attrs[28];
        stats[36]=attrs[27];
        stats[33]=attrs[26];
        stats[34]=attrs[25];
        stats[2]=attrs[22];
        stats[3]=attrs[23];
        stats[21]=attrs[24];
        stats[38]=attrs[35];
        stats[41]=attrs[36];
        stats[37]=attrs[37];
        
        stats[40] = attrs[39];
        stats[39] = attrs[40];
        stats[12] = attrs[45];
        stats[18] = attrs[46];
        stats[13] = attrs[47];
        stats[19] = attrs[48];
        
        stats[14] = attrs[49];
        stats[20] = attrs[50];
        // stats[4] and stats[5] start equal, from attrs[57]; update treats stats[4] <= 0 as death.
        stats[4] = stats[5] = attrs[57];
        
        stats[10]=attrs[58];
        
        
        stats[24]=attrs[56];
        stats[23]=attrs[51];
        stats[25]=attrs[52];

        //lockon用
        stats[44]=attrs[31];
        stats[42]=attrs[30];
        stats[43]=attrs[32];

        stats[45] = attrs[29];
        stats[46] = attrs[59];
        super.setup();
    }
    //アニメ変更
    public final void applyFrame()
    {
        // Only states 5 and 6 use more than one block; every other state uses block 0, so its row
        // needs just four entries.
        int block = 0;
        switch (attrs[3])
        {
            case 5:
                block = phase;
                break;

            case 6:
                block = reaction;
                break;

        }
        // Index is block * 4 + facing. Example: state 6 with reaction 5 and facing 2 reads index
        // 22, which is frame 49; state 1 with facing 3 reads index 3, which is frame 5.
        super.setFrame(frameTable[attrs[3]][block * 4 + attrs[15]]);
    }

    //trueを返したらそれ以上処理しない
    public final boolean update()
    {
        //体力がなくなったら死亡ステートへ
        if(stats[4] <= 0 && attrs[3] != 8)
        {
            changeState((short)8);
        }
        // When the base update returns true, the state switch below is skipped and true is passed
        // on.
        if(super.update())
        {
            return true;
        }
        switch (attrs[3])
        {
            case 11://主人公を追う
                {
                    // stateTime counts frames in the chase. The first frame, or any finished
                    // animation, re-aims at the hero, but only while turnDelay is zero, and
                    // turnDelay is then reloaded from stats[41].
                    stateTime++;
                    if((stateTime == 1 || animDone()) && turnDelay == 0)
                    {
                        turn(directionTo(Game.hero));
                        turnDelay = (byte)stats[41];
                    }
                    boolean moved = moveDir(attrs[15]);
                    // The hero is out of attack range or the step was blocked, so the enemy waits
                    // 15 updateStand calls in state 0; the checks that follow in this same frame
                    // can still switch it to state 5.
                    if(!canAttack() || !moved)
                    {
                        waitTime = 15;
                        changeState((short)0);
                    }
                    // canSpecial tests the stats[35]/stats[36] area (from attrs[28]/attrs[27]); an
                    // attack starts only while attackCooldown is zero.
                    if(canSpecial() && attackCooldown == 0)
                    {
                        // Enemies with stats[46] set choose only phase 0 or 1 here; type 2
                        // comes from the branch below.
                        if(stats[46] > 0)
                        {
                            if(Rand.chance(50))
                            {
                                phase = 1;
                            }
                            else
                            {
                                phase = 0;
                            }
                        }
                        else if(Rand.chance(stats[37]))
                        {
                            // If the animation is not done, phase keeps its old value and
                            // state 5 is still set after the chain.
                            if(animDone())
                            {
                                phase = 2;
                                changeState((short)5);
                            }
                        }
                        else if(Rand.chance(50))
                        {
                            phase = 1;
                        }
                        else
                        {
                            phase = 0;
                        }
                        // Every branch above reaches this line, so with the hero in the special
                        // area and no cooldown, state 5 is always entered, and phase 0, 1 or 2
                        // picks its frame block.
                        changeState((short)5);
                    }
                    else
                    {
                        // Hero inside the lockon area: the charge in state 15 starts on the next
                        // updateStand.
                        if(Rand.inRange(Actor.facingToDir(attrs[15]), attrs[8], attrs[9], stats[44], stats[42], Game.hero.attrs[8], Game.hero.attrs[9])
                                && Rand.chance(stats[43]))
                        {
                            // Facing toward the hero is recomputed when the charge starts, not at
                            // this point.
                            pendingAttack = true;
                            changeState((short)0);
                        }
                        else if(canAttack() && attackCooldown == 0 && stats[46] > 0 && Rand.chance(stats[37]) && animDone())
                        {
                            phase = 2;
                            changeState((short)5);
                        }
                    }
                    // Chasing always reports the frame as handled.
                    return true;
                }
            case 12:
                {
                    // State 12 does nothing and still reports the frame as handled.
                    return true;
                }
            case 13:
                {
                    // States 13 and 14 play in turn, 13 then 14, and then return to state 0.
                    if(animDone())
                    {
                        changeState((short)14);
                    }
                    return true;
                }
            case 14:
                {
                    if(animDone())
                    {
                        changeState((short)0);
                    }
                    return true;
                }
            case 15:
                {
                    SkillIcon sprite = Game.sprites[attrs[6]];
                    // Row 15 is read at block 0, so the charge frame depends only on facing;
                    // moveAt's result for animation frame animState[0] becomes the step speed.
                    short frame = frameTable[attrs[3]][attrs[15]];
                    // While charging, movement speed comes from the sprite for each frame. The
                    // normal speed saved in walkSpeed is put back after each step.
                    stats[2] = sprite.moveAt(frame, animState[0]);
                    moveDir(attrs[15]);
                    stats[2] = walkSpeed;
                    // Until the charge animation ends, break leads to return false.
                    if(!animDone())
                    {
                        break;
                    }
                    // Facing is set directly to reverseDir() before standing, without calling
                    // turn.
                    attrs[15] = (short)reverseDir();
                    changeState((short)0);
                    break;
                }
        }
        return false;
    }

    /**
     * A pending charge is checked before the wait counter, so a lockon charge starts even while
     * waitTime is still running from the chase.
     */
    public final void updateStand()
    {
        if(pendingAttack)
        {
            pendingAttack = false;
            // stats[2] holds the normal speed here, since state 15 restores it after each step.
            walkSpeed = stats[2];
            attrs[15] = (short)Actor.dirToFacing(directionTo(Game.hero));
            changeState((short)15);
            return;
        }
        else
        {
            // waitTime counts down one call at a time; a value of 10 keeps the enemy standing for
            // 10 calls.
            if(waitTime > 0)
            {
                waitTime--;
                return;
            }
            // With the hero in attack range the chase (11) starts; otherwise the enemy walks
            // (state 1).
            if(canAttack())
            {
                changeState((short)11);
                return;
            }
            else
            {
                {
                    changeState((short)1);
                }
            }
        }
    }

    //移動中の処理
    public final void updateWalk()
    {
        // A blocked step turns the enemy around and rests it for 10 calls, but the range check
        // below still runs in the same call and can override that state.
        boolean moved = moveDir(attrs[15]);
        if(!moved)
        {
            turn((short)reverseDir());
            waitTime = 10;
            changeState((short)0);
        }
        if(canAttack())
        {
            changeState((short)11);
            return;
        }
        if(animDone())
        {
            // After each walk animation, one of four directions is drawn. Example: with stats[34]
            // = 100 and the hero 60 away, 70 > 60, so there is a 50 percent chance the enemy turns
            // toward the hero instead.
            int dir = Rand.nextInt(4);
            int distance = Rand.distance(Game.hero.attrs[8] - attrs[8], Game.hero.attrs[9] - attrs[9]);
            if(stats[34] - 30 > distance && Rand.chance(50))
            {
                dir = directionTo(Game.hero);
            }
            turn((short)dir);
            waitTime = 10;
            changeState((short)0);
        }
    }

    //移動量を一時的に20にして、指定方向へ動けるか試す
    private boolean canReach(int dir)
    {

        short speed = (short)stats[2];
        stats[2] = 20;
        // moveDir runs at speed 20, and reaction 3 flees through this call only; stats[2] is
        // restored whether or not the move succeeded.
        boolean moved = moveDir(dir);
        stats[2] = speed;
        return moved;
    }

    //被弾後のリアクション中の処理
    public final void updateReaction()
    {
        // endEarly and fleeEnded are reset on every call. The checks below need stateTime > 1, so
        // a reaction never ends on a call where stateTime is still 1 or less.
        int endEarly = 0;
        int fleeEnded = 0;
        stateTime++;
        switch (reaction)
        {
            case 0:
                {
                    pushBack();
                    break;
                }
            case 1:
                {
                    stagger();
                    break;
                }
            case 2:
                {
                    stagger();
                    // Reaction 2 may end early, with a 1 in 100 chance per call, once the sprite
                    // is on its last frame and animState[1] exceeds 20.
                    if(animState[0] + 1 >= Game.sprites[attrs[6]].frameCounts[attrs[7]] && animState[1] > 20 && Rand.chanceOf(1, 100))
                    {
                        endEarly = 1;
                    }
                    break;
                }
            case 3:
                {
                    //画面端までの距離を見て逃げる
                    switch (fleeDir)
                    {
                        case 0:
                            {
                                // The enemy flees left only while more than 90 remains to the left
                                // edge. Example: with the camera at 100 and the enemy at 200 the
                                // gap is 100 and the flee continues; at 190 the gap is 90 and the
                                // flee ends.
                                if(attrs[8] - Camera.getX() > 90)
                                {
                                    // A blocked flee step sets endEarly as well, which sends the
                                    // enemy straight to state 13 below and resets reaction.
                                    if(!canReach(0))
                                    {
                                        fleeEnded = 1;
                                        endEarly = 1;
                                    }
                                    break;
                                }
                                // Near the edge the flee ends normally; once stateTime exceeds 1
                                // this switches to reaction 5 in state 6 below.
                                fleeEnded = 1;
                                break;
                            }
                        case 1:
                            {
                                // Fleeing right uses a 240-wide view. Example: with the camera at
                                // 100 and the enemy at 240, 240 + 100 - 240 = 100 remains, so the
                                // flee continues.
                                if(240 + Camera.getX() - attrs[8] > 90)
                                {
                                    if(!canReach(1))
                                    {
                                        fleeEnded = 1;
                                        endEarly = 1;
                                    }
                                    break;
                                }
                                fleeEnded = 1;
                                break;
                            }
                    }
                    break;
                }
            case 5:
                {
                    if(stateTime > 1 && animDone())
                    {
                        changeState((short)13);
                    }
                    break;
                }
        }
        // endEarly short-circuits all three checks, so an early end always takes this first
        // branch, into state 13.
        if(endEarly != 0 || reaction == 4 && stateTime > 1 && animDone())
        {
            changeState((short)13);
            reaction = 0;
            return;
        }
        if(endEarly != 0 || reaction == 5 && stateTime > 1)
        {
            if(fleeEnded != 0)
            {
                changeState((short)13);
                reaction = 0;
            }
            return;
        }
        if(endEarly != 0 || reaction == 3 && stateTime > 1)
        {
            if(fleeEnded != 0)
            {
                reaction = 5;
                changeState((short)6);
                return;
            }
            return;
        }
        // Reactions 0, 1 and 2 wait here until stateTime exceeds 1 and the animation has finished.
        if(endEarly == 0 && (stateTime <= 1 || !animDone()))
        {
            return;
        }
        // Reaction 2 recovers through state 13; reactions 0 and 1 return to standing.
        if(reaction == 2)
        {
            changeState((short)13);
        }
        else
        {
            changeState((short)0);
        }
        reaction = 0;
    }

    //死亡時の処理
    public final void updateDeath()
    {
        // The first counted call only advances stateTime. Each later call clears the map mark and
        // runs the base death handling, and drops are rolled on calls where the animation has
        // finished.
        stateTime++;
        if(stateTime <= 1)
        {
            return;
        }
        if(animDone())
        {
            if(!noDrop)
            {
                // Each drop rolls its own attrs[41] percent chance. Item (type 0) and skill (type
                // 1) ids allow 0, while gold (type 2) needs attrs[44] above zero because it is the
                // amount paid.
                if(Rand.chance(attrs[41]) && attrs[43] >= 0)
                {
                    Missile.spawn((byte)0, attrs[43]);
                }
                if(Rand.chance(attrs[41]) && attrs[42] >= 0)
                {
                    Missile.spawn((byte)1, attrs[42]);
                }
                if(Rand.chance(attrs[41]) && attrs[44] > 0)
                {
                    Missile.spawn((byte)2, attrs[44]);
                }
            }
        }
        Map.markTile((byte)1, attrs[8], attrs[9], (byte)(-1));
        super.updateDeath();
    }

    //主人公が攻撃範囲にいるか
    public final boolean canAttack()
    {
        // Both range tests pass the facing as a direction, the enemy position, two values from
        // stats and the hero position to Rand.inRange; canAttack uses stats[33] and stats[34]
        // (from attrs[26] and attrs[25]).
        return Rand.inRange(Actor.facingToDir(attrs[15]), attrs[8], attrs[9], stats[33], stats[34], Game.hero.attrs[8], Game.hero.attrs[9]);
    }

    public final boolean canSpecial()
    {
        return Rand.inRange(Actor.facingToDir(attrs[15]), attrs[8], attrs[9], stats[35], stats[36], Game.hero.attrs[8], Game.hero.attrs[9]);
    }

    //向きに応じた確率で防御し、防御できなければ被弾処理へ
    public final boolean receiveHit(Actor enemy)
    {
        // A hit is ignored, returning false, unless flag 16 is set.
        if(!hasFlag(16))
        {
            return false;
        }
        // No damage is taken in state 7 or state 2, nor in state 6 while armorTime is positive.
        if(!(attrs[3] != 7 && attrs[3] != 2 && (attrs[3] != 6 || armorTime <= 0)))
        {
            return false;
        }
        // The guard chance depends on where the hero lies relative to facing. Example: with
        // stats[39] = 60, the hero in the facing direction gives 60, the hero behind gives 20, and
        // any other side gives 40.
        int parry;
        if(!(directionTo(Game.hero) == attrs[15]))
        {
            if(!(reverseDir() == directionTo(Game.hero)))
            {
                parry = stats[39] / 3 << 1;
            }
            else
            {
                parry = stats[39] / 3;
            }
        }
        else
        {
            parry = stats[39];
        }
        // While status[2] is set, guarding is impossible.
        if(Rand.chance(parry) && !status[2])
        {
            // A successful guard turns toward the attacker and enters state 7 without taking
            // damage.
            turn(directionTo(enemy));
            changeState((short)7);
            return false;
        }
        // A hit during a charge flips the facing before the base hit handling runs.
        if(attrs[3] == 15)
        {
            attrs[15] = (short)reverseDir();
        }
        return super.receiveHit(enemy);
    }

    public final boolean receiveShot(Attack attack)
    {

        // The same guard rules as receiveHit apply, except there is no flag 16 check and a guard
        // does not turn toward the shooter.
        if(!(attrs[3] != 7 && attrs[3] != 2 && (attrs[3] != 6 || armorTime <= 0)))
        {
            return false;
        }
        int parry;
        if(!(directionTo(Game.hero) == attrs[15]))
        {
            if(!(reverseDir() == directionTo(Game.hero)))
            {
                parry = stats[39] / 3 << 1;
            }
            else
            {
                parry = stats[39] / 3;
            }
        }
        else
        {
            parry = stats[39];
        }
        if(Rand.chance(parry) && !status[2])
        {
            changeState((short)7);
            return false;
        }
        return super.receiveShot(attack);
    }

    //攻撃中の処理
    public final void updateAttack()
    {
        // Until the attack has hit, any positive hitStop() is added to animState[1] on each call.
        if(!hitDone && hitStop() > 0)
        {
            animState[1] += hitStop();
        }
        if(isNewFrame())
        {
            applyMove();
            if(isHitFrame())
            {
                boolean hit = false;
                // Every target whose body overlaps the hit box gets receiveHit; hitDone records
                // whether any accepted it, which also stops the hitStop addition above.
                for(int i = 0; i < Game.targets.length; i++)
                {
                    if(Rand.overlaps(hitBox(), Game.targets[i].bodyBox()))
                    {
                        if(Game.targets[i].receiveHit(this))
                        {
                            hit = true;
                        }
                    }
                }
                hitDone = hit;
                //飛び道具を撃つ
                if(phase == 2 && stats[46] == 1)
                {
                    short box[] = hitBox();
                    // Aims at target 0, 18 above its stored position, measured from the hit box
                    // origin box[0], box[1], which is also the spawn point.
                    int angle = Rand.angleOf(Game.targets[0].attrs[8] - box[0], Game.targets[0].attrs[9] - 18 - box[1]);
                    short dir = Actor.angleToDir(angle, 16);
                    Attack.spawn(null, 5, attrs[6], dir + 47, 39, box[0], box[1], 0, 0, angle, 13, stats[8], this, false);
                }
            }
        }
        if(animDone())
        {
            // attackCooldown is reloaded from stats[38] (from attrs[35]) so the next chase cannot
            // attack at once.
            attackCooldown = (short)stats[38];
            changeState((short)0);
        }
        super.updateAttack();
    }

    //防御中の処理
    public final void defend()
    {
        stateTime++;
        // The guard text is shown only on the first counted call.
        if(stateTime == 1)
        {
            showText(-1, "防御");
        }
        short savedSpeed = (short)stats[2];
        // The enemy slides backward, toward reverseDir(), at the sprite's per-frame speed, and
        // stats[2] is then restored.
        stats[2] = Game.sprites[attrs[6]].moveAt(attrs[7], animState[0]);
        moveDir(reverseDir());
        stats[2] = savedSpeed;
        if(animDone())
        {
            // After guarding, there is a stats[40] percent chance to counter with phase 0.
            if(Rand.chance(stats[40]))
            {
                phase = 0;
                changeState((short)5);
            }
            else
            {
                changeState((short)0);
            }
        }
    }

    public final void draw(Graphics g2, int offsetX, int offsetY)
    {
        super.draw(g2, offsetX, offsetY);
    }

}
