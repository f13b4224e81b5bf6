/*
 * Drives the player-controlled actor: each update() reads keys into pendingState and pendingDir,
 * and the state handlers (updateStand, updateWalk, updateDash, updateAttack) then turn those
 * requests into changeState calls. Quick-slot skills also feed pendingState, and getAttack,
 * frameTable and updateAttack read the resulting phase value. Level growth, equipment and
 * consumables all change the inherited stats array in place, so a bonus added in one place must be
 * subtracted the same way in another. save/load and saveSlots/loadSlots write and read fields in
 * matching order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero extends Actor {



	//动画帧表: [种类][阶段 * 4 + 方向]
	private static short[][] frameTable =
		{
			{ 0,  0,  1,  2 },
			{ 3,  3,  4,  5 },
			{ 0,  0,  1,  2 },
			{ 0,  0,  1,  2 },
			{ 3,  3,  4,  5 },

			{ 9,  9, 10, 11,
			 12, 12, 13, 14,
			 15, 15, 16, 17,
	         18, 18, 19, 20,
	         21, 21, 22, 23,
	         24, 24, 25, 26,
	         27, 27, 28, 29,
	         33, 33, 33, 33,
	         30, 30, 31, 32 },

	        { 34, 34, 35, 36,
	         37, 37, 38, 39 },

			{ 0,  0,  1,  2 },
			{ 43, 43, 44, 45 },
			{ 6,  6,  7,  8  },
			{ },
			{ },
			{ },
			{ },
			{ },
			{ },
			{ 40, 40, 41, 42 },
			{ 77, 77, 77, 77 }
		};

	/**
	 * Counts update ticks while the hero is not flagged 128 or 256; save/load persist it so the
	 * regeneration rhythm survives a reload.
	 */
	private int tickCount;

	/**
	 * Input requests for this tick, with -1 meaning none. pendingState is cleared each update, but
	 * pendingDir only when movement is allowed, so it can keep an older direction otherwise.
	 */
	private short  pendingState;
	private short  pendingDir;

	/**
	 * Set by levelUp and cleared by drawEffects once the level-up animation state returns to 0,0.
	 */
	private boolean  showingLevelUp;
	private short[]  levelUpState = new short[2]; //升级动画帧

	/**
	 * Static and persisted by save/load; while set, applyFrame stops changing frames and attack
	 * starts are refused.
	 */
	private static boolean frozen;
	public static boolean doubleExp = false;

	private short[]  itemUseState = new short[2];  //道具使用动画帧

	private boolean  autoFight = false; //是否处于自动战斗中

	/**
	 * Counted down only while attrs[6] is 2 outside area type 0; reaching zero or below returns
	 * the move mode to 1.
	 */
	private static int cooldownTimer = 0;

	/**
	 * Buffers one combo request during an attack; changeState clears it, so each state change
	 * drops the buffer.
	 */
	private boolean  wantsAttack = false; //是否按着攻击键不放;用于普通攻击

	/**
	 * Position i selects growth curve Table.curves[0][i] and the value is the stats index it
	 * feeds; -1 entries are skipped, so curves 2, 4, 5, 6 and 11 feed stats 5, 7, 8, 9 and 26.
	 */
	private static final short[]  statIndexMap
	                         = {-1, -1, 5, -1, 7, 8, 9, -1, -1, -1, -1, 26}; //成长表各项对应的属性下标

	private short[]  slotBindings
	        = new short[15];

	/**
	 * Both tables key entries by the item id as a decimal string, for example id 12 under "12",
	 * and the slot fields stats[28], [29], [32] and [33] hold ids looked up here.
	 */
	public Hashtable bagItems = new Hashtable();
	public Hashtable storedItems = new Hashtable();

	/**
	 * Key masks for the four quick slots, checked in this order; the first pressed slot with a
	 * skill id of 0 or more is used.
	 */
	private static int[] quickKeys = { 32, 64, 256, 512 };
	private static int[] savedSlots = new int[4];
	/**
	 * Skill id per quick slot, -1 for empty; indexes match quickKeys, slotRects and savedSlots.
	 */
	private static int[] skillSlots =	{  0,  1,  2,  3 }; //自定义动作

	private static short[][] slotRects;    //快捷栏图标矩形

	/**
	 * Static, written by receiveHit and read later by updateReaction: 2 staggers, any other value
	 * pushes back.
	 */
	private static byte hitType = 0;//最近一次受击类型

	/**
	 * Remaining cooldown frames indexed by skill key, decremented once per update() call.
	 */
	private int[] skillCooldowns = new int[4];

	//给予金钱数

	public final boolean addGold(int amount){
		// Clamps the total to 0..999999, so 999990 plus 20 stores 999999 and a negative amount
		// cannot go below 0; it always returns true.
		if((stats[11] += amount) > 999999){
			stats[11] = 999999;
		}else if(stats[11] < 0){
			stats[11] = 0;
		}

		return true;
	}



	/**
	 * 创建新Hero
	 */
	public final void setup(){

		// A fresh 58-entry array is made, so stats[0] is 0 when setLevel(1, true) runs, and force
		// skips subtracting a previous level's growth.
		stats = new int[58];
		stats[2] = attrs[16];
		stats[37] = attrs[19];
		stats[10] = 0;
		stats[3] = attrs[17];
		stats[21] = attrs[18];

		// -1 marks an empty slot; equipItem, unequipSlot and isEquipped treat 28, 29, 32 and 33 as
		// equipment slots.
		stats[29] = -1;
		stats[30] = -1;
		stats[31] = -1;
		stats[32] = -1;
		stats[28] = -1;
		stats[33] = -1;
		stats[34] = 0;
		stats[35] = 0;
		stats[36] = 5;
		stats[41] = 100;
		stats[12] = 0;
		stats[13] = 0;
		stats[14] = 0;
		stats[18] = 0;
		stats[19] = 0;
		stats[20] = 0;

		stats[15] = 0;
		stats[16] = 0;
		stats[17] = 0;
		stats[25] = 0;
		stats[23] = 0;
		stats[24] = 0;
		stats[44] = 100;
		stats[45] = 100;

		// Must run after the base values above, because setLevel adds level-1 growth on top of
		// them and then copies stats[5] and stats[7] into stats[4] and stats[6].
		stats[49] = stats[51] = 3;
		setLevel((short) 1, true);

		//(技能表)
		for (int i = 0; i < slotBindings.length; i++ ) {
			slotBindings[i] = -1;
		}
		stats[38] = attrs[20];
		stats[39] = 0;
		stats[40] = 15;
		// -1 means no item-use effect is playing; drawEffects tests it.
		stats[43] = -1;
	}



	//放置使用道具

	public final void setPendingItem(int itemId){
		stats[43] = itemId;
	}



	/**
	 * Draws the item-use effect under the inherited effects and the level-up effect over them;
	 * getFrame advances the saved animation state, and a 0,0 result means the effect has ended.
	 */
	public final void drawEffects(Graphics g, int camX, int camY){

		SkillIcon si;

		//道具使用效果
		if(stats[43] >= 0){
			si = Game.effectSets[attrs[6]];
			si.getFrame((short) stats[43], itemUseState);
			if((itemUseState[0] == 0) && (itemUseState[1] == 0)){
				stats[43] = -1;
			}else{
				si.draw(g, stats[43], itemUseState[0], camX, camY, false);
			}
		}

		super.drawEffects(g, camX, camY);

		//升级特效
		if(showingLevelUp){
			si = Game.effectSets[attrs[6]];
			si.getFrame((short) 50, levelUpState);
			if((levelUpState[0] == 0) && (levelUpState[1] == 0)){
				showingLevelUp = false;
			}else{
				si.draw(g, 50, levelUpState[0], camX, camY, false);
			}
		}

	}



	//真实经验

	public final boolean addExp(int amount){
		// Same 0..999999 clamp as addGold, applied to stats[27].
		if((stats[27] += amount) > 999999){
			stats[27] = 999999;
		}else if(stats[27] < 0){
			stats[27] = 0;
		}

		return true;
	}



	//返回经验

	public final int getExp(){
		return stats[27];
	}



	/**
	 * 受到attacker攻击
	 */
	public final boolean receiveHit(Actor attacker){

		//种类5施放技能时不受攻击
		if((attrs[3] == 5) && ((phase == 5) || (phase == 6) || (phase == 7) || (phase == 8))){
			return false;
		}

		switch(attrs[3]){
		case 0:
		case 1:
		case 3:
		case 5:
		case 9:
		case 12:
		case 13:
		case 14:
		{

			// With bit 0x1000 set in attrs[2], damage and the reaction are skipped, but the +5 to
			// stats[44] below still applies.
			if((attrs[2] & 0x1000) != 0x1000){
				int damage;
				if((damage = calcDamage(attacker.stats[8], stats[9])) > 0){
					showText(0, "$" + String.valueOf(-damage));
				}

				// While flagged 128 the hit moves to state 8 instead of the reaction state 6.
				if(hasFlag(128)){
					changeState((short) 8);
				}else{
					hitDir = attacker.attrs[15];
					hitType = (byte) attacker.getHitType();
					takeHit(attacker, hitType);
					changeState((short) 6);
				}
			}

			//受击时增加能量值
			stats[44] += 5;
			// Caps stats[44] at stats[45]: 98 plus 5 with a cap of 100 gives 100.
			stats[44] = Math.min(stats[44], stats[45]);

			return true;
		}

		default:
			return false;
		}
	}



	/**
	 * 判断能否进入
	 */
	public final boolean receiveShot(Attack shot){

		// Accepts the same eight states as receiveHit, but has no phase check for state 5.
		if(attrs[3] != 0  &&
		   attrs[3] != 12 &&
		   attrs[3] != 1  &&
		   attrs[3] != 13 &&
		   attrs[3] != 14 &&
		   attrs[3] != 9  &&
		   attrs[3] != 3  &&
		   attrs[3] != 5){

		return false;
		}

		return super.receiveShot(shot);
	}



	/**
	 * 改变当前FSM状态
	 */
	public final void changeState(short goal){

		//自动战斗时换成对应状态
		if(autoFight){
			// With autoFight on, goal 0 becomes 12, 1 becomes 13 and 9 becomes 14; other goals
			// pass unchanged.
			switch(goal){
			case 0:{
				goal = 12;
				break;
			}

			case 1:{
				goal = 13;
				break;
			}

			case 9:{
				goal = 14;
				break;
			}
			}
		}

		super.changeState(goal);

		// Runs after every state change, so hitDone starts true and attackNearby must clear it on
		// a later hit frame.
		wantsAttack = false;
		hitDone = true;
	}



	/**
	 * 更新动画
	 */
	public final void applyFrame(){

		// State 5 picks its block by phase and state 6 by reaction; every other state uses block
		// 0. For example state 5, phase 2, direction 3 reads column 11, which is frame 17.
		byte block = 0;
		switch(attrs[3]){
			case 5:{
				block = phase;
				break;
			}

			case 6:{
				block = reaction;
				break;
			}

			case 15: {
				block = 0;
				break;
			}
		}

		if (!frozen) {
			// The row is chosen by attrs[3] and the column by phase * 4 + direction, so direction
			// must be 0 to 3 and the row must hold at least (block + 1) * 4 entries. Rows 10 to 15
			// are empty, so those values index out of bounds here unless frozen.
			super.setFrame(frameTable[attrs[3]][(block << 2) + attrs[15]]);
		}
	}



	//每帧更新

	public final boolean update(){

		//自动使用道具
		if(stats[4] <= (stats[5] * 30 / 100)){
			for(short i = 0; i <= 1; i++){
				if(useItem(Icon.create((short) 1, i))){
					break;
				}
			}
		}

		// Same rule for stats[6] against 30% of stats[7], using items 2 and 3.
		if(stats[6] <= (stats[7] * 30 / 100)){
			for(short i = 2; i <= 3; i++){
				if(useItem(Icon.create((short) 1, i))){
					break;
				}
			}
		}

		//模式2倒计时结束后恢复模式1
		if(attrs[6] == 2){
			if(Game.areaType != 0){
				cooldownTimer--;
				if(cooldownTimer <= 0){
					resetMoveMode(true);
				}

			}
		}

		//技能冷却
		for (int cd = 0; cd < skillCooldowns.length; cd++) {
			if (skillCooldowns[cd] > 0) {
				skillCooldowns[cd]--;
			}
		}

		// Input is read only when neither flag 128 nor flag 256 is set; otherwise the previous
		// pendingState stays.
		if (!hasFlag(128) && !hasFlag(256)) {
			//定时回复
			tickCount++;
			// Stats 34 and 35 are regenerated every 125 stateTime.
			if(tickCount % 125 == 0){
				regenHp(stats[34]);
				regenMp(stats[35]);
			}

			pendingState = (short) -1;

			//是否允许移动
			if((attrs[2] & 0x2000) != 0x2000 && !locks[2]){

				int quickSkill = -1; 	// 快捷键技能

				pendingDir = -1;

				//查找按下的快捷键对应技能
				for (int o = 0; o < quickKeys.length; o++) {
					if ((Keys.isPressed(quickKeys[o]))
							&& skillSlots[o] >= 0) {
						quickSkill = skillSlots[o];
						break;
					}
				}

				// Priority in states 0 and 12: key 1024 requests state 11, attack requests 3,
				// double taps request dash 2, holds request walk 1 (dash in state 12), a single
				// press only turns, and a quick skill runs only when no direction key was used.
				switch (attrs[3]) {
				case 0:
				case 12: {

					if (Keys.isPressed(1024)) {

						pendingState = 11;
						pendingDir = attrs[15];
					}
					else if (Keys.isPressed(16512) || Keys.isHeld(16512)) {

						pendingState = 3;
						pendingDir = attrs[15];
					}
					else if(Keys.doubleTapped(65537)){
						pendingState = 2;
						pendingDir = 2;
					}else if(Keys.doubleTapped(524290)){
						pendingState = 2;
						pendingDir = 3;
					}
					else if(Keys.doubleTapped(131076)){
						pendingState = 2;
						pendingDir = 0;
					}else if(Keys.doubleTapped(262152)){
						pendingState = 2;
						pendingDir = 1;
					}
					else if (Keys.isHeld(65537)) {
						if (attrs[3] == 12) {
							pendingState = 2;
							pendingDir = 2;
						} else {
							pendingState = 1;
							pendingDir = 2;
						}
					}
					else if (Keys.isHeld(524290)) {
						if (attrs[3] == 12) {
							pendingState = 2;
							pendingDir = 3;
						} else {
							pendingState = 1;
							pendingDir = 3;
						}
					}
					else if (Keys.isHeld(131076)){
						if (attrs[3] == 12) {
							pendingState = 2;
							pendingDir = 0;
						} else {
							pendingState = 1;
							pendingDir = 0;
						}
					}
					else if (Keys.isHeld(262152)){
						if (attrs[3] == 12) {
							pendingState = 2;
							pendingDir = 1;
						} else {
							pendingState = 1;
							pendingDir = 1;
						}
					}
					else if(Keys.isPressed(65537)){
						pendingDir = 2;
					}else if(Keys.isPressed(524290)){
						pendingDir = 3;
					}else if(Keys.isPressed(131076)){
						pendingDir = 0;
					}else if(Keys.isPressed(262152)){
						pendingDir = 1;
					}

					//快捷技能
					else if(quickSkill >= 0){
						castSkill(quickSkill);
					}

					break;
				}

				case 1:
				case 13:{
					if(Keys.isPressed(128) || Keys.isPressed(16512)){
						pendingState = 3;
						pendingDir = attrs[15];
					}
					else if(Keys.isHeld(65537)){
						pendingState = 1;
						pendingDir = 2;
					}else if(Keys.isHeld(524290)){
						pendingState = 1;
						pendingDir = 3;
					}else if(Keys.isHeld(131076)){
						pendingState = 1;
						pendingDir = 0;
					}else if(Keys.isHeld(262152)){
						pendingState = 1;
						pendingDir = 1;
					}

					//快捷技能
					else if(quickSkill >= 0){
						castSkill(quickSkill);
					}

					break;
				}

				// Combo input is buffered as 4 only in phases 0 to 3, and turning is allowed only
				// up to phase 4, so skill phases 5 to 8 ignore both.
				case 5:{

					if(((Keys.isHeld(16512) ||
							Keys.isPressed(16512))) && (phase == 0 || phase == 1 || phase == 2 || phase == 3)){
						pendingState = 4;
						pendingDir = attrs[15  ];
					}

					if(phase == 0 || phase == 1 || phase == 2 || phase == 3 || phase == 4){
						if(Keys.isPressed(65537)){
							pendingDir = 2;
						}else if(Keys.isPressed(524290)){
							pendingDir = 3;
						}else if(Keys.isPressed(262152)){
							pendingDir = 1;
						}else if(Keys.isPressed(131076)){
							pendingDir = 0;
						}else{

							if(quickSkill >= 0){
								castSkill(quickSkill);
							}
						}

						//转向时保持位置不变
						if((attrs[15] != pendingDir) && (pendingDir != -1)){

							// animState is saved around turn() so turning mid-attack keeps the frame.
							short tick = animState[1];
							short frame = animState[0];
							turn(pendingDir);
							animState[1] = tick;
							animState[0] = frame;
						}
					}
					break;
				}
				}

				//切换快捷模式
				if(Keys.isPressed(16)){
					if(++Game.quickMode > 1){
						Game.quickMode = 0;
					}

					switch(Game.quickMode){
						case(0):{
							Game.quickFlag = false;
							break;
						}

						case(1):{
							Game.quickFlag = false;
							break;
						}
					}

				}
			}
		}



		// If the inherited update reports true, none of the state handling below runs this tick.
		if(super.update()){
			return true;
		}

		switch(attrs[3]){
			case 14:{
				updateDash();
				break;
			}

			case 9:{
				// Unlike 14, state 9 returns true after updateDash.
				updateDash();
				return true;
			}

			// changeState(0) here maps to 12, because autoFight is set first.
			case 10:{
				if(animDone()){
					autoFight = true;
					changeState((short) 0);
				}
				return true;
			}

			// autoFight is cleared before changeState so goal 0 is not remapped to 12.
			case 11:{
				if(animDone()){
					autoFight = false;
					changeState((short) 0);
				}
				return true;
			}

			case 13:{
				updateWalk();
				break;
			}

			case 12:{
				updateStand();
				return true;
			}

			case 16:{
				if(animDone()){
					changeState((short) 0);
				}
				break;
			}

			// Switches the move mode to 2 before returning to state 0.
			case 17:{
				if(animDone()){
					attrs[6] = 2;
					changeState((short) 0);
				}
				break;
			}
		}

		return false;
	}



	public final void updateDeath(){

		// Requires at least two ticks in this state, so an animation that finishes at once still
		// waits a tick before flag 128 becomes 256.
		stateTime++;

		//动画结束后切换死亡标志
		if(animDone() && stateTime > 1){
			clearFlag(128);
			setFlag(256);

			// Clearing flag 8 also takes the hero out of the set attackNearby looks for on other
			// actors.
			clearFlag(8);
			clearFlag(16);
		}
	}



	public final void updateStand(){

		// Turns first, so a walk or dash starts in the new direction.
		if(pendingDir != -1){
			if(attrs[15] != pendingDir){
				turn(pendingDir);
			}
		}

		// When frozen only 1 and 3 survive, and case 3 checks frozen again, so walking is the only
		// change that can happen.
		if(frozen){
			if((pendingState != 1) && (pendingState != 3)){
				pendingState = -1;
			}
		}

		switch(pendingState){

			case 1:{
				changeState((short) 1);
				break;
			}

			// Dash requests enter state 9, handled by updateDash.
			case 2:{
				changeState((short) 9);
				break;
			}

			case 3:{
				if(!hasFlag(16384) && !frozen){
					phase = 0;
					changeState((short) 5);
				}
				break;
			}

			case 5:{
				if(!hasFlag(16384) && !frozen){
					phase = 5;
					changeState((short) 5);
				}
				break;
			}

			case 6:{
				if(!hasFlag(16384) && !frozen){
					phase = 6;
					changeState((short) 5);
				}
				break;
			}

			case 7:{
				if(!hasFlag(16384) && !frozen){
					phase = 7;
					changeState((short) 5);
				}
				break;
			}

			// Skill key 3 arrives as pendingState 10 and uses phase 8, the last block of
			// frameTable row 5.
			case 10:{
				if(!hasFlag(16384) && !frozen){
					phase = 8;
					changeState((short) 5);
				}
				break;
			}
		}
	}



	/**
	 * 改变当前移动模式
	 */
	public final void toggleMoveMode(short type){
		// Any type different from the current mode toggles it: from 1 it goes to 2, from any other
		// mode it goes back to 1 through resetMoveMode.
		if(attrs[6] == type){
			return;
		}

		if(attrs[6] == 1){
			attrs[6] = 2;
			changeState((short) 0);
		}else{
			resetMoveMode(true);
		}
	}



	public final void resetMoveMode(boolean b){
		// States 4 and 3 keep their move mode, as does a false argument.
		if(attrs[3] == 4){
			return;
		}

		if(attrs[3] == 3){
			return;
		}
		if(!b){
			return;
		}

		attrs[6] = 1;
		changeState((short) 0);
	}



	/**
	 * 行走状态更新
	 */
	public final void updateWalk(){
		// With no input the walk ends at once; only states 1 and 13 move, one moveDir step per
		// update in the facing direction.
		switch(pendingState){
			case -1:{
				changeState((short) 0);
				break;
			}

			case 3:{
				if(!hasFlag(16384)){
					phase = 0;
					changeState((short) 5);
				}
				break;
			}
		}


		if((attrs[3] == 1) ||
		    (attrs[3] == 13)){

			if(pendingDir != -1){
				if(attrs[15] != pendingDir){
					turn(pendingDir);
				}
			}

			moveDir(attrs[15]);
		}
	}



	private void updateDash(){

		stateTime++;

		switch(pendingState){
		case 3:{
			if(!hasFlag(16384))
			{
				phase = 0;
				changeState((short) 5);
			}
			break;
		}

		}

		//转向
		if(pendingDir != -1){
			if(attrs[15] != pendingDir){
				turn(pendingDir);
			}
		}

		//无输入时回到站立
		if(pendingState == -1  && animDone()){
			changeState((short) 0);
		}

		if(isNewFrame()){
			int step = dashStep();
			// stats[2] is swapped to the dash step only for moveDir(), then restored, so it must
			// not be read elsewhere in between.
			int speed = stats[2];
			//临时使用冲刺步长
			stats[2] = step;
			moveDir(attrs[15]);
			stats[2] = speed;

			// On hit frames the result of attackNearby is stored in hitDone, which updateAttack
			// also reads.
			if(isHitFrame()){
				hitDone = attackNearby();
			}
		}
	}



	public final void updateCast(){

		fire();

	}



	/**
	 * 攻击状态更新
	 */
	public final void updateAttack(){

		// stateTime counts ticks spent in this state.
		stateTime++;

		if(frozen){
			pendingState = -1;
		}

		// pendingState 4 only comes from update while in phases 0 to 3, so phase++ below can reach
		// at most 4.
		if(pendingState == 4 && !hasFlag(16384)){
			wantsAttack = true;
		}

		// Skill requests restart state 5 with the skill phase and return before the rest of the
		// attack runs.
		switch(pendingState){
			case 5:{
				if(!hasFlag(16384) && !frozen){
					phase = 5;
					changeState((short) 5);
					return;
				}
				break;
			}

			case 6:{
				if(!hasFlag(16384) && !frozen){
					phase = 6;
					changeState((short) 5);
					return;
				}
				break;
			}

			case 7:{
				if(!hasFlag(16384) && !frozen){
					phase = 7;
					changeState((short) 5);
					return;
				}
				break;
			}

			case 10:{
				if(!hasFlag(16384) && !frozen){
					phase = 8;
					changeState((short) 5);
					return;
				}
				break;
			}
		}

		//未命中时继续前移
		if(!hitDone && hitStop() > 0){
			animState[1] += hitStop();
		}

		if(isNewFrame()){
			applyMove();

			//命中判定
			if(isHitFrame()){
				hitDone = attackNearby();
			}
		}

		//仅种类5处理连击
		if(attrs[3] != 5){
			return;
		}

		if(wantsAttack){
			if(animDone()){
				phase++;
				changeState((short) 5);
			}
		}else{
			if(animDone()){
				hitDone = true;
				changeState((short) 0);
			}
		}

		super.updateAttack();
	}



	/**
	 * 受击反应
	 */
	public final void updateReaction(){

		// hitType is static and was set by the last receiveHit.
		switch(hitType){
		case 2:
		{
			stagger();
			break;
		}
		default:
		{
			pushBack();
			break;
		}
		}

		//进入站立状态
		if(animDone()){
			// Reaction 0 stands at once; any other reaction goes to state 16, which returns to 0
			// after its own animation.
			if(reaction == 0)
			{
				changeState((short) 0);
			}else{
				changeState((short) 16);
			}

			reaction = 0;
			phase = 0;
		}
	}



	//角色升级

	public final int levelUp(){

		short newLevel = -1;

		// stats[26] is the threshold and is recomputed by setLevel each pass, since statIndexMap
		// sends curve 11 there; the > 0 test stops an endless loop on a zero threshold. For
		// example stats[10] 150 with threshold 100 leaves 50 and raises one level before testing
		// against the new threshold.
		while((stats[10] >= stats[26]) && (stats[26] > 0)){
			stats[10] -= stats[26];
			newLevel = (short) stats[0];

			//最高45级
			if(newLevel < 45){
				showText(0, "升至" + ++newLevel + "级");
				showingLevelUp = true;
			}else{
				showText(0, "已升至最高45等级");
			}
			setLevel(newLevel, false);

			showingLevelUp = true;

			//增加升级经验
			stats[27] += 100;
		}

		// Returns the last level set, or -1 when no threshold was reached.
		return newLevel;
	}



	public final void setLevel(short level, boolean force){
		//公式
		//y(属性) = % * x.x^3 + % * x.x^2 + % * x + %
		//x.x = 等级 - 1
		//y = 属性
		//百分比 = Table.curves[0][属性][0 - 3]


		short u_level = (short) (level - 1);
		// Non-forced calls first take away the growth of the current level (stats[0]), so bonuses
		// from equipment and items stay in place and only the curve part changes.
		if(!force){
			//先减去当前等级的成长值
			for(int i = 0; i < statIndexMap.length; i++){
				if(statIndexMap[i] == -1){
					continue;
				}

				//解表达式
				int tl = stats[0] - 1;
				short cl1 = Table.curves[0][i][0];
				short cl2 = Table.curves[0][i][1];
				short cl3 = Table.curves[0][i][2];
				short cl4 = Table.curves[0][i][3];
				// Each term is divided by 100 separately: with curve 10, 50, 300, 1000 and x = 2
				// this is 0 + 2 + 6 + 10 = 18.
				int formula = (cl1 * tl * tl * tl / 100) + (cl2 * tl * tl / 100) + (cl3 * tl / 100) + (cl4 / 100);

				if(formula > Short.MAX_VALUE){
					formula = Short.MAX_VALUE;
				}

				stats[statIndexMap[i]] -= formula;
			}
		}

		for(int i = 0; i < statIndexMap.length; i++){
			if(statIndexMap[i] == -1){
				continue;
			}

			//解表达式
			short cl1 = Table.curves[0][i][0];
			short cl2 = Table.curves[0][i][1];
			short cl3 = Table.curves[0][i][2];
			short cl4 = Table.curves[0][i][3];
			int formula = (cl1 * u_level * u_level * u_level / 100) + (cl2 * u_level * u_level / 100) + (cl3 * u_level / 100) + (cl4 / 100);

			if(formula > Short.MAX_VALUE){
				formula = Short.MAX_VALUE;
			}

			stats[statIndexMap[i]] += formula;
		}

		//升级回复状态
		stats[4] = stats[5];
		stats[6] = stats[7];

		stats[0] = u_level + 1;
	}



	/**
	 * 攻击范围内的目标
	 */
	private boolean attackNearby(){

		boolean result = false;
		short[] mon;
		short[] box = hitBox();
		Actor m;
		boolean mr;
		for(int i = 0; i < Game.actorCount; i++){
			if(((m = Game.actors[Game.activeIds[i]]) != null) && m.hasFlag(8) && ((Game.typeFlags[m.attrs[0]] & 1) == 1) && !m.hasFlag(128) && !m.hasFlag(256)){
				mon = m.bodyBox();
				// Targets with a zero-width or zero-height body box are ignored.
				mr  = (mon[0] != mon[2]) && (mon[1] != mon[3]);
				// A target must overlap the hit box and stand inside Camera.bounds, so off-screen
				// actors are not hit.
				if(mr && Rand.overlaps(box, mon) && Rand.contains(m.getX(), m.getY(), Camera.bounds)){
					if(m.receiveHit(this)){
						result = true;
						// Only Creature (enemy) targets are knocked back.
						if(m instanceof Creature){
							m.knockBack(Rand.direction(box, mon));
						}

						//杀敌增加能量值
						if(m.hasFlag(128)){
							stats[44] += 8;
							stats[44] = Math.min(stats[44], stats[45]);
						}
					}
				}
			}
		}

		return result;
	}



	private void castSkill(int key){

		// Unlearned skills are ignored silently; under flag 16384 only the message is shown and
		// nothing else happens.
		if(!Skills.isLearned(key))return;

		if(hasFlag(16384)){
			showText(-1, "当前地图不能攻击");
		}

		if(!hasFlag(16384)){

			if(skillCooldowns[key] > 0){
				showText(-1, "技能未就绪");
				return;
			}

			// Rejects keys of 5 or more; drawSlots shades the same keys.
			if((key / 5) != 0){
				showText(-1, "当前不能使用这个技能");
				return;
			}

			if(stats[6] < Skills.getManaCost((byte) key)){
				showText(0, "魔法不足");
				return;
			}

			// Cooldown in frames is the skill's seconds (value 12) times frames per second; with
			// frameTime 50 ms and 3 seconds, cooldownTime is 3 * 20 = 60. Integer division makes
			// frameTime above 1000 give 0 frames.
			cooldownTime = (short) (Skills.getValue((byte) key, 12) * (1000L / Game.frameTime)); // 冷却帧数
			pendingDir = attrs[15];

			// Keys 0 to 3 request pendingState 5, 6, 7 and 10, which updateStand and updateAttack
			// turn into phases 5 to 8; getAttack then adds skill phase-5's value 5.
			switch(key){
				case 0:{
					pendingState = 5;
					stats[6] -= Skills.getManaCost((byte) key);
					break;
				}

				case 1:{
					pendingState = 6;
					stats[6] -= Skills.getManaCost((byte) key);
					break;
				}

				case 2:{
					pendingState = 7;
					stats[6] -= Skills.getManaCost((byte) key);
					break;
				}

				case 3:{
					// Key 3 faced in direction 1 is sent out in direction 3 instead.
					if(attrs[15] == 1){
						pendingDir = 3;
					}
					pendingState = 10;
					stats[6] -= Skills.getManaCost((byte) key);
					break;
				}
			}

			// The cooldown is set for any key that passed the checks, including keys that set no
			// pendingState.
			skillCooldowns[key] = cooldownTime;
		}
	}



	//获得经验

	public final void rewardKill(Actor target){
		// target.stats[10] is the reward; doubleExp shifts it left by one, so 40 becomes 80,
		// before levelUp consumes it.
		int exp = target.stats[10];
		if(doubleExp){
			exp = exp << 1;
		}

		stats[10] += exp;
		levelUp();
	}



	/**
	 * Field order must match load exactly; bag and store entries are read from Game.hero, and the
	 * store keeps only icon.data, without extra.
	 */
	public final void save(DataOutputStream out) throws IOException{
		Rand.write(attrs, out);
		Rand.write(stats, out);
		out.writeInt(tickCount);

		//背包道具
		Enumeration keys = Game.hero.bagItems.keys();
		out.writeInt(Game.hero.bagItems.size());
		while(keys.hasMoreElements()){
			Icon icon = (Icon) Game.hero.bagItems.get(keys.nextElement());
			Rand.write(icon.data, out);
			Rand.write(icon.extra, out);
		}

		keys = Game.hero.storedItems.keys();
		out.writeInt(Game.hero.storedItems.size());
		while(keys.hasMoreElements()){
			Icon icon = (Icon) Game.hero.storedItems.get(keys.nextElement());
			Rand.write(icon.data, out);
		}

		// A flag byte of 1 or -1 says whether customData follows.
		if(customData != null){
			out.writeByte(1);
			Rand.write(customData, out);
		}else{
			out.writeByte(-1);
		}
		Rand.write(Skills.data, out);

		out.writeBoolean(frozen);
	}



	public final void load(DataInputStream in) throws IOException{
		attrs = Rand.readShorts(in);
		stats = Rand.readInts(in);
		tickCount = in.readInt();

		//背包道具
		int size = in.readInt();
		// Tables are rebuilt with id-string keys, so the Hashtable enumeration order used by save
		// does not matter.
		bagItems = new Hashtable();
		for(int i = 0; i < size; i++){
			Icon icon = new Icon();
			icon.data = Rand.readShorts(in);
			icon.extra = Rand.readShorts(in);
			bagItems.put(icon.getId() + "", icon);


		}

		size = in.readInt();
		storedItems = new Hashtable();
		for(int i = 0; i < size; i++){
			Icon icon = new Icon();
			icon.data = Rand.readShorts(in);


			storedItems.put(icon.getId() + "", icon);
		}

		// With flag -1 the current customData is kept, not cleared.
		if(in.readByte() >= 0){
			customData = Rand.readShorts(in);
		}
		Skills.data = Rand.readData(in);

		frozen = in.readBoolean();

	}



	//首选攻击范围为近身
	public final boolean isMelee(){
		// States 0, 1, 3, 4, 9, 12, 13 and 14 count as melee; all others do not.
		switch(attrs[3]){
		case 0:
		case 1:
		case 12:
		case 13:
		case 14:
		case 4:
		case 9:
		case 3:
			return true;

		default:

			return false;
		}
	}



	public final int getAttack(){
		// Phases 5 to 8 map to skills 0 to 3 and add that skill's value 5; combo phases 0 to 4 use
		// stats[8] alone.
		if(phase >= 5) {
			return stats[8] + Skills.getValue((byte) (phase - 5), 5);
		}

		return stats[8];
	}



	//初始化快捷栏矩形

	public static void initSlotRects(){
		// Uses layout group 10 entries 4 to 7; must run before drawSlots, which indexes slotRects.
		slotRects = new short[4][4];
		for(int i = 0; i < slotRects.length; i++){
			slotRects[i] = Layout.getRect(10, i + 4);
		}
	}



	/**
	 * Writes skillSlots, then one short per savedSlots entry, with -1 for empty.
	 */
	public static void saveSlots(DataOutputStream out) throws IOException{
		Rand.write(skillSlots, out);
		for(int i = 0; i < savedSlots.length; i++){
			if(savedSlots[i] != -1){
				out.writeShort(savedSlots[i]);
			}else{
				out.writeShort(-1);
			}
		}
	}



	/**
	 * A negative short leaves the existing savedSlots entry untouched rather than clearing it.
	 */
	public final void loadSlots(DataInputStream in) throws IOException{
		skillSlots = Rand.readInts(in);
		short st;
		for(int i = 0; i < savedSlots.length; i++){
			if((st = in.readShort()) >= 0){
				savedSlots[i] = st;
			}
		}
	}



	public final void drawSlots(Graphics g){
		for(int i = 0; i < skillSlots.length; i++){
			if((skillSlots[i] != -1) && Skills.isLearned(skillSlots[i])){
				Layout.drawImage(g, 1500 + skillSlots[i], slotRects[i]);

				//绘制冷却区域
				if(skillCooldowns[skillSlots[i]] > 0){
					// The overlay is anchored at the bottom and shrinks as the cooldown runs down:
					// height 40, total 60 and 30 remaining give 20 pixels starting 20 below the
					// top.
					int cdc = (int) (Skills.getValue(skillSlots[i], 12) * (1000L / Game.frameTime));
					// A total of 0 frames skips the overlay and also the clip reset and shading
					// below for that slot.
					if(cdc <= 0){
						continue;
					}
					int tempcd = skillCooldowns[skillSlots[i]];

					Rand.fillRect(g, new short[] {
						slotRects[i][0],
						(short) (slotRects[i][1] + slotRects[i][3] - (slotRects[i][3]) * tempcd / cdc),
						slotRects[i][2],
						(short) ((slotRects[i][3] * tempcd) / cdc)
					}, 0x90000000);

				}
				g.setClip(0, 0, 240, 320);

				// Keys 5 and above, which castSkill refuses, get a white wash.
				if((skillSlots[i] / 5) != 0){
					Rand.fillRect(g, slotRects[i], 0x80FFFFFF);
				}
			}else{
				//无效动作
				Layout.drawImage(g, 1510 + skillSlots[i], slotRects[i]);
			}

		}
	}



	/**
	 * Stacks onto the first bag entry that Icon.same matches; otherwise the given icon's own count
	 * is raised and it is stored under its id.
	 */
	public final boolean addToBag(Icon icon){

		Enumeration keys = bagItems.keys(); //背包道具
		Icon temp;
		while(keys.hasMoreElements()){
			temp = (Icon) bagItems.get(keys.nextElement());
			if(Icon.same(temp, icon)){
				temp.data[2]++;
				return true;
			}
		}

		icon.data[2]++;
		bagItems.put(icon.getId() + "", icon);
		return true;
	}



	public final boolean removeFromBag(Icon icon, int amount){

		if(icon == null){
			return false;
		}

		short id = icon.getId();

		Icon item = (Icon) bagItems.get(id + "");
		if(item != null){
			int newAmount = item.data[2] - amount; //道具个数
			// A count that falls to 0 or below removes the entry; this method returns false only
			// for a null icon or an id not in the bag.
			if(newAmount > 0){
				item.data[2] = (short) newAmount;
			}else{
				bagItems.remove(id + "");
			}
			return true;
		}

		return false;
	}



	public final short[] compareStats(Icon icon){
		int cid = -1;
		// Types 0, 2, 3 and 4 map to slots 29, 33, 28 and 32; other types have no slot, so their
		// stats are copied unchanged.
		switch(icon.getType()){
			case 0:{
				cid = 29;
				break;
			}

			case 2:{
				cid = 33;
				break;
			}

			case 3:{
				cid = 28;
				break;
			}

			case 4:{
				cid = 32;
				break;
			}
		}

		short[] newStats = icon.getStats();

		short[] delta = new short[newStats.length];

		if(cid != -1){
			Icon item = (Icon) bagItems.get(stats[cid] + ""); //背包道具
			// With no equipped item in the bag, including an empty slot looked up as "-1", the
			// getStats array is returned as is.
			if(item == null){
				return newStats;
			}

			short[] oldStats = item.getStats();
			for(int i = 0; i < oldStats.length; i++){
				delta[i] = (short) (newStats[i] - oldStats[i]);
			}
		}else{
			System.arraycopy(newStats, 0, delta, 0, newStats.length);
		}

		return delta;
	}



	public static short[] copyStats(Icon icon){
		short[] values = icon.getStats();

		short[] delta = new short[values.length];

		System.arraycopy(values, 0, delta, 0, values.length);
		return delta;
	}



	public final boolean equipItem(Icon item){

		if(item == null){
			return false;
		}

		short itemId = item.getId();
		short[] value;

		// Works on the bag entry with the same id, not on the passed icon, and refuses when
		// stats[0] is below its attribute 2.
		item = (Icon) bagItems.get(itemId + ""); //背包道具
		if(stats[0] < item.getAttr(2)){ //等级不足
			return false;
		}

		int bind = -1;
		switch(item.getType()){
			case 0:{
				bind = 29;
				break;
			}

			case 2:{
				bind = 33;
				break;
			}

			case 4:{
				bind = 32;
				break;
			}

			case 3:{
				bind = 28;
				break;
			}
		}

		if(bind == -1){
			return false;
		}

		//先卸下当前装备
		if(stats[bind] != -1){
			unequipSlot(stats[bind]);
		}

		stats[bind] = itemId;
		value = item.getStats();
		for(int i = 0; i < value.length; i++){
			short shift = value[i];
			if(shift != 0){
				// Icon.statIndex maps each item stat to a stats index; -1 entries and zero values
				// change nothing.
				int mind = Icon.statIndex[i];
				if(mind != -1){
					stats[mind] += shift;
				}
			}
		}

		refreshStats();

		return true;
	}



	public final boolean isEquipped(Icon item){
		if((item.getId() == stats[29]) || (item.getId() == stats[32]) ||
		    (item.getId() == stats[28]) || (item.getId() == stats[33])){
			return true;
		}
		return false;
	}



	private boolean unequipSlot(int itemId){

		Icon item = (Icon) bagItems.get(itemId + ""); //背包道具
		if(item == null){
			return false;
		}

		int bind = -1;
		switch(item.getType()){
			case 0:{
				bind = 29;
				break;
			}

			case 2:{
				bind = 33;
				break;
			}

			case 4:{
				bind = 32;
				break;
			}

			case 3:{
				bind = 28;
				break;
			}
		}

		// Reverses equipItem by subtracting the same item stats and clearing the slot.
		stats[bind] = -1;
		short[] value = item.getStats();
		for(int i = 0; i < value.length; i++){
			short shift = value[i];
			if(shift != 0){
				int mind = Icon.statIndex[i];
				if(mind != -1){
					stats[mind] -= shift;
				}
			}
		}

		refreshStats();

		return true;
	}



	public final boolean unequip(Icon item){
		if(item == null){
			return false;
		}

		return unequipSlot(item.getId());
	}



	public final boolean addToStore(Icon item){
		Enumeration keys = storedItems.keys();
		Icon temp;
		while(keys.hasMoreElements()){
			temp = (Icon) storedItems.get(keys.nextElement());
			if(Icon.same(temp, item)){
				temp.data[2]++;
				// Store stacks are capped at 999.
				if(temp.data[2] > 999){
					temp.data[2] = 999;
				}
				return true;
			}
		}

		item.data[2]++;
		storedItems.put(item.getId() + "", item);
		return true;
	}



	public final boolean useItem(Icon item){
		short itemId = item.getId();
		short[] value;

		// Looks the id up in storedItems; a missing item or a count of 0 or below returns false,
		// which lets update's auto-use try the next item.
		item = (Icon) storedItems.get(itemId + "");
		if((item == null) || (item.data[2] <= 0)){
			return false;
		}

		item.data[2]--;
		value = item.getStats();
		for(int i = 0; i < value.length; i++){
			short shift = value[i];
			if(shift != 0){
				int mind = Icon.statIndex[i];
				if(mind != -1){
					stats[mind] += shift;
				}
			}
		}

		refreshStats();

		// The entry is dropped when its count reaches 0.
		if(item.data[2] <= 0){
			storedItems.remove(itemId + "");
		}
		return true;
	}



	public final boolean reduceStoreCount(int itemId, int amount){
		Icon item = (Icon) storedItems.get(itemId + "");
		if(item == null){
			return false;
		}
		int newAmount = item.data[2] - amount;
		// Both branches store the new count; an entry reaching 0 or below is also removed.
		if(newAmount > 0){
			item.data[2] = (short) newAmount;
		}else{
			item.data[2] = (short) newAmount;
			storedItems.remove(itemId + "");
		}
		return true;
	}



	public final boolean removeItemCount(Icon item, int count){
		return reduceStoreCount(item.getId(), count);
	}

	//拾取技能书: 用掉这本书
	public final void equipSkill(Icon icon){
		reduceStoreCount(icon.getId(), 1);
	}



	//把技能放入快捷栏, 未学会则先学会
	public final void setSkillSlot(byte itemId, short slot, short skill){
		// An unlearned skill is learned first; slot must be 0 to 3 to fit skillSlots.
		if(!Skills.isLearned(skill)){
			Skills.levelUp((byte) skill);
		}
		skillSlots[slot] = skill;
		showText(0, Skills.getName(skill));
	}



	//头像: GameMenu准备的7帧头像条, 按剩余体力选帧
	public final void drawPortrait(Graphics g){
		short[] r = Layout.getRect(10, 8);
		// Picks frame 0 at full stats[4] and 6 at zero: stats[5] 100 and stats[4] 40 give 60 * 6 /
		// 100 = 3; stats[5] must not be 0.
		int frame = (stats[5] - stats[4]) * 6 / stats[5];
		Game.drawRegion(g, GameMenu.portraitImage, frame * GameMenu.portraitFrameWidth, 0, GameMenu.portraitFrameWidth, GameMenu.portraitHeight, r[0], r[1], 0, 0);
	}
}
