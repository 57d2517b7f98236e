/**
 * Each instance is one level entity, such as the player in slot 0, an enemy, a door or trigger, a
 * pickup, or one of the kind-2 copies spawned by the player's skill; kind chooses the behaviour
 * and state chooses the animation action. load() decodes a 19-byte record into fixed-point
 * positions (pixels << 8), flags and params, may change the kind through setType, and rolls enemy
 * stats from the level. update() moves the actor in sub-tile steps against the tile map, applies
 * acceleration, then runs per-kind logic: player input, door and trigger checks, or enemy AI in
 * think(). Frames advance only inside draw(), so the animEnd flag that the state machines wait for
 * depends on drawing.
 */
public final class Actor
{
	private AnimationData animation;			// 动画数据对象引用
	public int posX;							// 世界坐标 X（以 1/256 像素为单位，即 << 8 精度）
	public int posY;							// 世界坐标 Y
	public int velX;							// 速度 X（每帧增量）
	public int velY;							// 速度 Y
    /**
     * Added to velX once per update() after movement. setState loads it from actionParams and
     * setFacing negates it.
     */
    private int accelX;     // 加速度 X
    /**
     * Added to velY each update(). It is zeroed when a downward move is blocked, so the actor
     * stops accelerating until the next setState reloads it.
     */
    private int accelY;     // 加速度 Y
    /**
     * Shared tick counter. The player uses it as a hold delay before walking and as an
     * attack-press gate. Enemies use it as ticks spent near the player. Kind-1 scroll triggers use
     * it as a release delay.
     */
    private int counter;               // 通用计数器
	/**
	 * load() fills these from bits 1, 2, 4 and 8 of the record's flag byte. Clearing flags[3]
	 * makes update() return false at once, which removes the actor from play.
	 */
	public boolean[] flags = new boolean[4];	// 标志位：[0]朝左 [1]垂直翻转 [2]触发标记 [3]存活
	/**
	 * Pixel offsets from posX/posY, rebuilt by updateHitBox on each setState and setFacing, not
	 * when nextFrame changes the frame. All four are zero when the frame is -1 or frameRects is
	 * null.
	 */
	private int[] hitBox = new int[4];			// 碰撞盒：[左, 上, 右, 下]（相对坐标）
	/**
	 * A value of -1 (0xFFFFFFFF) means stopped. nextFrame and update() both return early on it.
	 */
	private int frameIndex;						// 当前帧索引
	/**
	 * Counts draw calls spent on the current frame. nextFrame compares it with the frame's
	 * duration from actionFrames and resets it to 0 on each advance.
	 */
	private byte frameTimer;					// 帧持续时间计数器
	/**
	 * Row into the animation's actionLengths, actionFrames and actionParams tables. reset() sets
	 * it to -1.
	 */
	private int state = 1;						// 动作状态 ID
	private int frameStep;						// 当前动作内的帧步进索引
	/**
	 * load() fills [0] and [1] from signed bytes and [2] and [3] from unsigned shorts. Enemies
	 * then overwrite [3] with their grade, and on levels 3, 7 and 12 actors[0].params[0] counts
	 * kills.
	 */
	public int[] params = new int[4];			// 通用参数（来自地图配置）

    private boolean finished;
    
    /** 动画是否已播放一轮 */
    private boolean animEnd;
    
    /** 冷却时间计数器 */
    private int cooldown;
    
	    /**
	     * Indexes GameData.animations and selects the branch in update(). setType also mirrors it
	     * into GameData.actorKinds[slot].
	     */
	    public int kind;							// 实体类型
    /**
     * Sign follows flags[0]: -44 when flags[0] is set, 44 otherwise. setFacing negates it.
     */
    public int dirOffset = 0x2c;               // 方向偏移量
    public int offsetY = 0xffffffde;          // Y轴偏移量 (=-34)
    
    /** 攻击判定盒（由 collidesWith 计算） */
    private int[] boxTemp;
    
    /** 附加数据 */
    public int spare;

	private boolean armed = false;
	
    public boolean hit = false;
	
	/** 行为切换计数器 */
	private int hitCount;
	
	/** 实体槽位索引（数据偏移 / 19） */
	public int slot;
	
	/** 计数器（类型 2 使用） */
    private int pauseTicks;
    
    /** 攻击中再次按下攻击键的标记 */
    private boolean ready;
    
    /** 属性：[0]等级 [1]血量 [2]攻击 [3]防御 */
    private int[] stats;
    
    /** 跳跃阶段：0=可二段跳 1=已二段跳 */
    private int phase;
	
	/** 技能可释放标志 */
	private static boolean canAct = true;
	
	/** 教学中已向左走 */
    static boolean walkedLeft = false;
    
    /** 教学中已向右走 */
    static boolean walkedRight = false;
    
    /** 待执行的教学步骤标志 */
	private static boolean jumpedInTutorial = false;
	
	/** 空闲计数器 */
	private int idleCount;
	
	/** 攻击冷却计数器 */
	private int attackCooldown;
	
	/** 等待超时计时器 */
    private int waitTimer;
    
    /** 等待阈值（20~100 的随机值） */
    private int waitLimit;
	
	/** X 轴移动范围左边界 */
    private int leftLimit;
    
    /** X 轴移动范围右边界 */
    private int rightLimit;
	
	/** 四个方向的碰撞地块类型（-1 = 未检测） */
	private int collideUp;      // 上碰撞
	private int collideDown;    // 下碰撞
    private int collideLeft;    // 左碰撞
    private int collideRight;   // 右碰撞
	
    private boolean trigger;
    
    /** 伤害数字槽位（8 组 × [数值, x, y, 0]） */
    private int[] spawnSlots;
    
    /** 飘字是否启用 */
    private boolean spawning;
    
	/** 飘字数据（16 组 × [数值, x, y, 上升量, 速度编码, 剩余步数]） */
	private int[] effects;
	
	/** 命中特效帧计数器 */
	private int effectFrame;
	
	/** 命中特效数据：[类型, x, y, 0] */
    private int[] effectPos;
    
	/** 是否正在播放命中特效 */
	private boolean effectOn;
	
	
	/**
	 * The flags, hitBox and params arrays are made at their declarations. The fixed-size tables
	 * made here are reused across reset() and load() and are only zeroed, never reallocated.
	 */
	public Actor()
	{
		stats = new int[4];
		phase = 0;
		waitTimer = 0;
		waitLimit = 0;
		trigger = false;
		// Eight records of four ints (value, x, y, 0), filled by addHurtNumber.
		spawnSlots = new int[32];
		spawning = false;
		// Holds sixteen six-int records (96 ints) for the floating numbers that draw() animates.
		effects = new int[102];
		effectPos = new int[4];
		boxTemp = new int[4];
	}
	
	/**
	 * 重置实体属性到初始状态
	 *
	 * 清空 animation、位置、速度、加速度、标志位、碰撞盒、
	 * 帧数据、state、kind、hitCount 等，state 设为 -1。
	 */
	public final void reset()
	{
		// The loop below clears flags[3], so update() returns false for a reset actor until load()
		// reads a new record. params, stats and the number tables are left as they are here.
		this.animation = null;
		this.posX = this.posY = 0;
		this.velX = this.velY = 0;
		this.accelX = this.accelY = 0;
		this.counter = 0;
		
		for (int i = 0; i < 4; i++)
		{
			this.flags[i] = false;
			this.hitBox[i] = 0;
			this.boxTemp[i] = 0;
		}
		
		this.frameIndex = 0;
		this.frameTimer = 0;
		// frameIndex is left at 0 rather than -1. Only flags[3] keeps update() from running this
		// actor.
		this.state = -1;
		this.frameStep = 0;
		this.kind = 0;
		this.hitCount = -1;
		this.finished = false;
		this.animEnd = false;
		this.cooldown = 0;
	}


	public final void load(byte[] data, int offset) {

		// Records are 19 bytes: kind, state, flag bits, two skipped bytes, two signed param bytes,
		// then six unsigned shorts (x, y, left limit, right limit, params[2], params[3]). The slot
		// is exact only when offset is a multiple of 19.
		this.slot = offset / 19;

		// Kinds 98 and 75 are remapped to 3 and 7 before the animation is looked up, so
		// GameData.animations is only indexed by the remapped value.
		this.kind = data[offset++];
		if(kind==98)
			kind=3;
		if (kind == 75)
			kind = 7;
		System.out.println("a= "+ kind);

		this.animation = GameData.animations[this.kind];

		this.state = data[offset++];

		byte action = data[offset++];
		flags[0] = (action & 1) != 0;
		flags[1] = (action & 2) != 0;
		flags[2] = (action & 4) != 0;
		flags[3] = (action & 8) != 0;
		// Must follow the flag decode, because it takes its sign from flags[0].
		this.dirOffset = (this.flags[0] ? -44 : 44);

		offset++;
		offset++;

		this.params[0] = (data[offset++]);
		this.params[1] = (data[offset++]);

		// Pixels become fixed point here: a stored x of 100 gives posX 25600.
		int na = GameCanvas.readUShortAt(data, offset) << 8;
		offset += 2;
		this.posX = na;

		na = GameCanvas.readUShortAt(data, offset) << 8;
		offset += 2;
		this.posY = na;

		na = GameCanvas.readUShortAt(data, offset) << 8;
		offset += 2;
		// When both limits are zero, isOutsideLimits ignores them. update() only clamps movement
		// when both are above zero.
		this.leftLimit = na;

		na = GameCanvas.readUShortAt(data, offset) << 8;
		offset += 2;
		this.rightLimit = na;

		this.params[2] = GameCanvas.readUShortAt(data, offset);
		offset += 2;

		// This is the last field of the record. The offset is not advanced past it.
		this.params[3] = GameCanvas.readUShortAt(data, offset);

		// Clears the number tables so values from the slot's previous occupant are not drawn.
		for (int i = 0; i < this.spawnSlots.length; i++) {
			this.spawnSlots[i] = 0;
		}

		for (int i = 0; i < this.effects.length; i++) {
			this.effects[i] = 0;
		}

		// Even slots start dead unless in the tutorial. The random pick is drawn even on level 12,
		// where kind 7 is forced.
		if (this.kind == 3) {
			int pick = GameCanvas.random.nextInt(3);
			if (slot % 2 == 0 && !GameCanvas.tutorialMode) {
				flags[3] = false;
			}

			if (GameCanvas.level == 12) {
				// setType reloads the animation and puts the actor in state 0, replacing the state
				// read from the record.
				this.setType(7, 0, false);
			} else {
				switch (pick) {
					case 0:
						this.setType(3, 0, false);
						break;
					case 1:
						this.setType(5, 0, false);
						break;
					case 2:
						this.setType(6, 0, false);
						break;
				}
			}

		}


		if (this.kind == 7) {
			// Also catches records whose kind byte was 75. The actor gets the kind-7 animation in
			// state 0.
			this.setType(7, 0, false);
		}

		if (slot == 0x00) {
			// Slot 0 is the player. Its position and facing come from GameCanvas.bounds, which a
			// kind-1 state-0 exit fills from its params just before the level is left.
			this.posX = GameCanvas.bounds[1] << 8;
			this.posY = GameCanvas.bounds[2] << 8;
			flags[0] = GameCanvas.bounds[0] != 0;

			if (this.kind == 0) {
				this.setType(0, 0, false);
			}
			System.out.println("Xpos = " + (this.posX >> 8) + "," + kind);
		}

		// Pairs with the door in update() (kind 1, state 3), which sets doorTarget = params[0] +
		// (params[1] % 10) * 100. With params[0] = 5 and params[1] = 23, doorTarget is 305, and a
		// kind-1 state-3 actor whose params[1] is 30..39 matches (305/100 == 3).
		if (this.kind == 1 && this.state == 3 && GameCanvas.enteredByDoor) {
			System.out.println(GameCanvas.doorTarget / 100 + "," + params[1] / 10);
			if ((GameCanvas.doorTarget / 100) == (params[1] / 10)) {

				// Actors 0 to 4 are all placed on the matching door before the player is moved off
				// it.
				for (int i = 0; i < 5; i++) {
					GameData.actors[i].posX = this.posX;
					GameData.actors[i].posY = this.posY;
				}

				// The player is moved 40 px toward the middle: a door at x 100 puts the player at
				// 140, and one at x 300 puts the player at 260.
				if ((GameData.actors[0].posX >> 8) < 240) {
					GameData.actors[0].posX += 40 << 8;
				} else {
					GameData.actors[0].posX -= 40 << 8;
				}

				if ((this.posX >> 8) > 240) {
					GameData.actors[0].setFacing(true);
				} else {
					this.setFacing(true);
				}

				// params[0] == 99 removes this actor here, and the door checks in update() also stop it
				// from triggering.
				if (params[0] == 99)
					flags[3] = false;

			}

		}

		// Only enemy kinds 3 to 8 get stats here. Other kinds keep whatever stats[] already held.
		if (this.kind == 3 || this.kind == 4 || this.kind == 5
				|| this.kind == 6 || this.kind == 7
				|| this.kind == 8) {

			// For level <= 20, grade = level*3 + 0..2. From level 11 upward, the rule below replaces it
			// with level*2 + 0..2. Level 5 gives 15..17; level 14 gives 28..30. Above level 20 the
			// first formula is skipped, so the grade is only set by the level >= 11 rule.
			int grade = 0;

			if (GameCanvas.level == 17) {
				grade = 1;
			}

			if (GameCanvas.level <= 20) {
				grade = GameCanvas.level * 3 + Math.abs(GameCanvas.random.nextInt() % 3);
			}

			// Reached with 0 only above level 20 (or at level 0 with a roll of 0), where the level
			// >= 11 rule below then sets the grade anyway.
			if (grade == 0)
				grade = 1;

			if(GameCanvas.level >= 11)
				grade=(GameCanvas.level << 1)+Math.abs(GameCanvas.random.nextInt() % 3);

			this.params[3] = (grade);
			this.stats[0] = this.params[3];// 等级

			// For grade 15 this gives HP 340, attack 19 + 56 + 15 = 90 and defense 8 + 28 + 15 =
			// 51.
			this.stats[1] = (60 + 20 * (this.stats[0] - 1));// 血量
			this.stats[2] = (19 + 4 * (this.stats[0] - 1) + this.stats[0]);// 攻击
			this.stats[3] = (8 + 2 * (this.stats[0] - 1) + this.stats[0]);// 防御

			// The kind multipliers come before the final doubling of HP below. A grade-15
			// kind 7 gets 340*5 = 1700, then 3400 HP.
			if (this.kind == 7) {
				this.stats[1] = stats[1] * 5;
				this.stats[2] = stats[2] + 50;
			}

			if (this.kind == 8) {
				// Kind 8 has its HP multiplied by four through the shift: 340 becomes 1360 before
				// the doubling.
				this.stats[1] = stats[1] << 2;
				this.stats[2] = stats[2] + 50;
			}

			if (GameCanvas.level >= 17) {

				this.stats[2] = this.stats[2] + 30;
			}

			// Applies to every enemy kind, so a grade-15 kind 3 ends with 680 HP.
			this.stats[1] = stats[1] << 1;

		}

		// Re-applies the current state so the velocity, acceleration, frame and hit box match the
		// final kind and facing. For actors changed by setType this restarts the state it already
		// chose.
		this.setState(this.state, 1);
	}

	public final void draw(int cameraX, int cameraY) {
		// The player (kind 0 or below) and kinds 4, 11 and 12 are drawn even off screen.
		// isOnScreen also exempts some kinds by itself.
		if (kind > 0 && kind != 4 && kind != 11 && kind != 12 && !isOnScreen(this)) {
			return;
		}

		/*
		 * 绝对坐标
		 */
		int x = (this.posX >> 8) - cameraX;
		int y = (this.posY >> 8) - cameraY;
		paintActorFrame(x, y, this.animation, this.flags[0], this.flags[1], this.frameIndex, this.slot);

		// Kinds 1, 11 and 12 draw only their sprite, with no floating numbers and no hit effect.
		if (kind != 1 && kind != 12 && kind != 11) {

		if (spawning) {
			for (int i = 0; i < 16; i++) {
				// Each record holds value, x, y, rise, code and steps left. A value above zero
				// marks a live record.
				if (this.effects[i * 6] > 0) {

					// Codes from addDamageNumber are at most 5004 (ones 0 to 4 plus thousands 0 to
					// 5), so they take this small-digit branch. Codes of 10000 or more use the
					// 13x21 digits.
					if (this.effects[i * 6 + 4] / 10000 == 0) {					

						if ((this.effects[i * 6 + 4] / 1000) % 10 <= 2)
							GameCanvas.drawNumber(GameCanvas.hpSmallImage,this.effects[i * 6], this.effects[i * 6 + 1]-GameData.cameraX, this.effects[i * 6 + 2]-GameData.cameraY - this.effects[i * 6 + 3], 11, 14, 0);

						if ((this.effects[i * 6 + 4] / 1000) % 10 >= 3)
							GameCanvas.drawNumber(GameCanvas.hpSmallImage,this.effects[i * 6], this.effects[i * 6 + 1]-GameData.cameraX, this.effects[i * 6 + 2]-GameData.cameraY - this.effects[i * 6 + 3], 11, 14, 0);

						// The code grows by its own thousands part each draw, and the rise grows
						// by the steps left. With 10 steps the number climbs 10 + 9 + ... + 1 = 55
						// px before the record is cleared at zero steps.
						this.effects[i * 6 + 4] += this.effects[i * 6 + 4] / 1000;
						this.effects[i * 6 + 3] += this.effects[i * 6 + 5];

						this.effects[i * 6 + 5]--;

						if (this.effects[i * 6 + 5] == 0) {

							for (int j = 0; j < 6; j++) {
								this.effects[i * 6 + j] = 0;
							}

						}

					} else {

						if ((this.effects[i * 6 + 4] / 1000) % 10 <=2  ){
							GameCanvas.drawNumber(null, this.effects[i * 6], this.effects[i * 6 + 1]-GameData.cameraX, this.effects[i * 6 + 2]-GameData.cameraY - this.effects[i * 6 + 3], 13, 21, 0);
						}
						if ((this.effects[i * 6 + 4] / 1000) % 10 >= 3){
							GameCanvas.drawNumber(null, this.effects[i * 6], this.effects[i * 6 + 1]-GameData.cameraX, this.effects[i * 6 + 2]-GameData.cameraY - this.effects[i * 6 + 3], 13, 21, 0);
						}
						// Here only the thousands digit is added, and steps keep falling past
						// zero. The rise therefore peaks and then shrinks, and the record is
						// cleared only once its screen y passes screenHeight.
						this.effects[i * 6 + 4] += this.effects[i * 6 + 4] / 1000%10;
						this.effects[i * 6 + 3] += this.effects[i * 6 + 5];
						this.effects[i * 6 + 5]--;

						if(this.effects[i * 6 + 2]-GameData.cameraY - this.effects[i * 6 + 3]>GameCanvas.screenHeight){
							for (int j = 0; j < 6; j++) {
								this.effects[i * 6 + j] = 0;
							}
						}				
					}
				}
			}
		}

		// Draws one 64x64 cell of the strip, 32 px left of and 60 px above the hit point. The
		// column is (effectFrame / 2) * 64, so frames 0 to 7 show cells 0 to 3.
		if (effectOn) {
			GameCanvas.drawImageRegion(GameCanvas.hitEffectImages[0], (effectPos[1] - GameData.cameraX - 32), (effectPos[2] - GameData.cameraY - 60), 64, 64, (effectFrame / 2) << 6, 0);
		}

		// Counts on every draw even when no effect is playing. tryAttack resets it to 0 when it
		// starts an effect.
		effectFrame++;
		if (effectFrame >= 8) {
			effectOn = false;
		  }
		}
		
		// Animation only advances here, during drawing. It needs game state 7 with no dialog, and
		// while leaving the level only on levels 20 or 22.
		if (GameCanvas.state == 7 && !GameCanvas.dialogOpen&&!GameCanvas.leavingLevel) {
			// The return keeps the leaving-level check below from advancing a second frame in the
			// same draw.
			nextFrame(false);
			return;
		}
		if(GameCanvas.leavingLevel&&(GameCanvas.level==22||GameCanvas.level==20)&& !GameCanvas.dialogOpen&&GameCanvas.state==7){
			nextFrame(false);
		}
	}

	private int nextFrame(boolean mirrored) {
		// setState(-1) stores -1 here, which freezes the animation until another setState.
		if (this.frameIndex == 0xFFFFFFFF) {
			return -1;
		}
		// A negative timer also stops advancing. setState and each frame advance reset it to 0.
		if (this.frameTimer < 0) {
			return -1;
		}

		this.frameTimer++;

		// 当前帧的持续时间，越界时为 -1
		int duration = (state >= 0 && state < this.animation.actionLengths.length)
				? ((frameStep >= 0 && frameStep < this.animation.actionLengths[state])
						? this.animation.actionFrames[state][(frameStep << 1) + 1] : -1)
				: -1;
		if (this.frameTimer < duration) {
			return this.frameIndex;
		}
		this.frameStep++;

		// After the last step the action loops to step 0 and sets animEnd. animEnd stays true
		// until the next setState, which is what think() and the player states test.
		if (this.frameStep >= this.animation.actionLengths[this.state]) {
			this.frameStep = 0;
			animEnd = true;
		}

		// Frame numbers are stored as bytes and read as unsigned 0 to 255.
		this.frameIndex = this.animation.getFrame(this.state, this.frameStep) & 0xff;
		this.frameTimer = 0;
		return this.frameIndex;
	}

	/**
	 * Enemy AI, run from update() for kinds 3, 5 and 6 (in the tutorial only once the cursor
	 * reaches 3) and for kinds 7 and 8. It first lets this enemy hurt the player, then runs the
	 * idle, walk, attack and dead cases of state.
	 */
	private void think() {
		Actor mySelf = GameData.actors[0];
		boolean collided;

		/* 主角的攻击盒与自己重叠 */
		if ((collided = mySelf.collidesWith(this))&&(mySelf.state == 0 || mySelf.state <= 17) ) {

			// Damage is the enemy's attack minus playerStats[6]. When that is zero or less, 1 +
			// nextInt() % 3 gives -1 to 3, and the second check lifts anything not above zero to
			// 1, so the result is 1 to 3.
			int n = stats[2] - GameCanvas.playerStats[6];
			Actor dst = mySelf;
			int k = this.slot;
			int atk = n;
			Actor hal = dst;
			Actor act = GameData.actors[0];
			Actor _this = GameData.actors[k];

			if (hal.attackCooldown == 0) {
				// The player's cooldown counts down once per player update(), so an enemy can hurt
				// the player at most once every four of those updates.
				hal.attackCooldown = 4;

				if (act.kind != 22 && act.kind != 24) {
					if (atk <= 0)
						atk = 1 + GameCanvas.random.nextInt() % 3;
					if (atk <= 0)
						atk = 1;
					// In the tutorial the player still flinches but loses no HP.
					if (!GameCanvas.tutorialMode)
						GameCanvas.playerStats[1] -= atk;
					System.out.println("主角被攻击了" + atk + "," + _this.state);

					if (GameCanvas.playerStats[1] > 0) {
						// A surviving player goes into state 9, which returns to 0 when its
						// animation ends. A dead player goes into state 10, which runs 10 to 11 to
						// 12, then to 13 on landing, and 13 shows game over.
						hal.setType(0, 9, false);
						hal.addHurtNumber(atk, (hal.posX >> 8) - 10, (hal.posY >> 8) - 48);
					} else {
						if (hal.kind != 17 && hal.kind != 18) {
							hal.setType(0, 10, false);
						} else {
							hal.setType(0, 10, false);
						}
					}
				}
			}

		}


		/* 行走范围 */
		
		int walkRange = 0;
		int chaseRange = 0;

		
		switch (this.kind) {
			case 3:
			case 4:
			case 5:
			case 7:
			case 8:
			case 24:
				walkRange = 30;
				chaseRange = 60;
				break;
			case 6:
				walkRange = 38;
				chaseRange = 80;
				break;
		}
		if (GameCanvas.tutorialMode&& GameCanvas.cursor==6) {
			// At tutorial cursor 6 the enemies notice the player from 220 px away.
			walkRange=38;
			chaseRange=220;
		}
		
		System.out.println("m_iAct = "+this.state);

		switch (this.state) {
			case 0:
				this.resolveOverlap();
				// Nothing here runs unless the player is within 264 px on x. tryAttack returning
				// true (this enemy was hit) skips the rest of the tick.
				if (this.isNearPlayer()) {
					this.counter++;
					if (!this.tryAttack(mySelf)) {
						if (this.animEnd) {
							if (this.inRangeOfPlayer(walkRange, 10) && mySelf.state != 24) {
								// With walkRange 30 this needs more than 10 ticks near the player.
								// nextInt() % 10 ranges from -9 to 9, and <= 3 holds about 70% of
								// the time, so most waits end in the attack state 2.
								if (this.counter > (walkRange / 3)) {
									if(GameCanvas.random.nextInt() % 10 <= 3)
										this.setState(2, 1);
									else
										this.setState(0, 1);
									this.counter=0;
									return;
								}
								// Leaves counter as it is, so the enemy keeps waiting in range
								// until the count passes the threshold.
								break;
							}
							// isWithinY(0) needs exactly equal posY, so chasing only happens on
							// the same floor height.
							if (this.isWithinX(chaseRange << 8) && this.isWithinY(0) && mySelf.state != 24) {
								if (!this.facesPlayer(mySelf)) {
									this.setFacing(!this.flags[0]);
									return;
								}
							} else if (this.shouldTurn(this.flags[0]) || this.waitExpired() || this.isOutsideLimits()) {
								this.setFacing(!this.flags[0]);
								this.setState(0, 1);
							}
							// After more than 6 idle cycles the enemy starts walking (state 1).
							// The wait limit is re-rolled as 20, 40, 60, 80 or 100 ticks from
							// Math.abs(nextInt() % 5) * 20 + 20.
							this.hitCount++;
							if (this.hitCount > 6) {
								this.setState(1, 1);
								this.hitCount = 0;
								this.waitTimer = 0;
								this.waitLimit = Math.abs(GameCanvas.random.nextInt() % 5) * 20 + 20;
								return;
							}
						}
					}
				}
				break;

			case 1:
				this.resolveOverlap();
				if (this.isNearPlayer() && !this.tryAttack(mySelf)) {
					// A player in range and faced sends the walker back to the idle state, where
					// the attack decision is made.
					if ((this.inRangeOfPlayer(walkRange, 0)) && (mySelf.state != 24)) {
						this.setState(0, 1);
						return;
					}
					if (this.isWithinX(chaseRange << 8) && this.isWithinY(0)) {
						this.hitCount++;
						if (this.hitCount > 10) {
							// After more than 10 ticks in chase range there is the same roughly
							// 70% chance of attacking. The counter restarts either way.
							if (GameCanvas.random.nextInt() % 10 <= 3) {
								this.setState(2, 1);
							}
							this.hitCount = 0;
						}

						if (!(this.facesPlayer(mySelf))) {
							this.setFacing(!this.flags[0]);
							this.setState(0, 1);
							return;
						}

						break;
					}
					// Keeps walking unless there is an edge or wall ahead, the wait expired or the
					// patrol limits were passed. In that case it turns and goes idle.
					if (!this.shouldTurn(this.flags[0]) && !this.waitExpired() && !this.isOutsideLimits()) {
						break;
					}
					this.setFacing(!this.flags[0]);
					this.setState(0, 1);
					return;
				}
				break;

			case 2:
				this.resolveOverlap();
				// The result is ignored. The attack state ends only when its animation finishes.
				this.tryAttack(mySelf);
				if (this.animEnd) {
					this.setState(0, 1);
					return;
				}
				break;

			case 3:
				// The dead state removes the actor once its animation has played once.
				if (this.animEnd)
					this.flags[3] = false;
				break;

			default:
				break;
		}
	}

	private static boolean isOnScreen(Actor me) {
		boolean visible = true;
		// The listed kinds always count as visible. Other kinds are culled only when their hit box
		// lies more than 100 px outside the camera view on either axis.
		if (
				me.kind != 7 &&
						me.kind != 12 &&
						me.kind != 11 &&
						me.kind != 13 &&
						me.kind != 14 &&
						me.kind != 24
				&& me.kind != 25 &&
						me.kind != 30
		) {

			if ((me.posX >> 8) + me.hitBox[0] > GameData.cameraX+ GameCanvas.screenWidth+100
					|| (me.posX >> 8) + me.hitBox[2] < GameData.cameraX-100  ||
					(me.posY >> 8) + me.hitBox[1]
					> GameData.cameraY + GameCanvas.screenHeight+100
					|| (me.posY >> 8) + me.hitBox[3] < GameData.cameraY-100)
				return false;
		}

		return visible;
	}

	/*
	 * 返回 false 表示本帧未更新（不存活或不在屏幕附近）
	 */
	public final boolean update() {
        // Decremented before the liveness checks, so it counts down on every call, including for
        // actors about to be skipped.
        if (attackCooldown > 0)
            attackCooldown--;

        if (!this.flags[3])
            return false;

        if (this.frameIndex == 0xFFFFFFFF)
            return false;


		// Culled actors keep their position and velocity and run no logic until they come back
		// within the margin.
		if (this.kind >= 1&&!isOnScreen(this)) {
			return false;
		}

		/* ==== 定时调度 ==== */
		if (this.cooldown > 0)
			this.cooldown--;

        	// Kinds 10, 15, 16, 26 and any kind outside 0 to 31 skip movement and collision
        	// entirely.
        	switch (this.kind)
            {
        		case 0:// 主角
        		case 1:
        		case 2:
        		case 3:
        		case 4:
        		case 5:
        		case 6:
        		case 7:
        		case 8:
        		case 9:
        		case 11:
        		case 12:
        		case 13:
        		case 14:
        		case 17:
        		case 18:
        		case 19:
        		case 20:
        		case 21:
        		case 22:
        		case 23:
        		case 24:
        		case 25:
        		case 27:
        		case 28:
        		case 29:
        		case 30:
        		case 31:{

					/* 当前移动偏移 */
					Actor me = this;
					// A still actor skips this block, so its collide values keep whatever the last
					// moving tick recorded.
					if (me.velX != 0 || me.velY != 0) {

						// 按地块大小拆分成若干步移动
						int steps_x = Math.max(Math.abs(me.velX / GameCanvas.tileWidth) >> 8,
								Math.abs(me.velY / GameCanvas.tileHeight) >> 8) + 1;
						int nx = me.velX / steps_x;
						int ny0 = me.velY / steps_x;

						// -1 marks a side not yet tested this tick. The probes after the loop fill
						// in any side left at -1.
						me.collideLeft = -1;
						me.collideRight = -1;
						me.collideUp = -1;
						me.collideDown = -1;

						// For ground-walking kinds, x movement is cancelled when no ground lies
						// ahead (unless moving vertically), when a wall is ahead or when the map
						// edge is near.
						if (me.kind != 0 && me.kind != 1 && me.kind != 2 && me.kind != 9
								&& me.kind != 13 && me.kind != 18 && me.kind != 17 &&

								me.kind != 20 && me.kind != 16 && me.kind != 23) {
							if (me.isGroundAhead(nx > 0)/* 是否有地面 */ || ny0 != 0) {
								if (me.blockedAhead(nx > 0)/* 有无碰撞块 */ || isPastEdge(me.posX >> 8, nx > 0)/* 是否超出边界 */) {
									nx = 0;
								}
							} else {
								nx = 0;
							}
							// Patrol limits apply only when both are set. Moving back toward the
							// range is still allowed.
							if (me.leftLimit > 0 && me.rightLimit > 0) {
								if (me.posX < me.leftLimit && nx < 0)
									nx = 0;
								if (me.posX > me.rightLimit && nx > 0)
									nx = 0;
							}
						}
						for (int lop = 0; lop < steps_x; lop++) {
							me.posX += nx;

							/* 修正横向坐标，并记录地形碰撞信息 */
							if (me.velX != 0) {
								boolean kahed;
								if (me.velX > 0) {
									// 向右移动，修正右边界
									kahed = me.collideHorizontal(1, false);
								} else {
									// 向左移动，修正左边界
									kahed = me.collideHorizontal(-1, false);
								}
								// Once a wall is hit, the remaining substeps make no horizontal
								// progress.
								if (kahed) {
									nx = 0;
								}
							}

							me.posY += ny0;
							if (me.velY != 0) {
								boolean kbank;
								if (me.velY > 0) {
									// 向下移动，修正底边界
									kbank = me.collideVertical(1, false);
								} else {
									// 向上移动，修正顶边界
									kbank = me.collideVertical(-1, false);
								}
								if (kbank) {
                  					ny0 = 0;
								}
							}
						}

						// ny0 is also 0 when velY is smaller in size than the step count. After a
						// blocked fall, accelY is cleared too, so gravity stays off until the next
						// setState loads it again.
						if (ny0 == 0) {

							if (me.velY > 0)
								me.accelY = 0;

							me.velY = 0;
						}

						/* 未检测到的方向再做一次探测，记录相邻地块 */
						if (me.collideLeft == -1 && me.velX <= 0) {
							me.collideHorizontal(-1, true);
						}
						if (me.collideRight == -1 && me.velX >= 0) {
							me.collideHorizontal(1, true);
						}
						if (me.collideUp == -1 && me.velY <= 0) {
							me.collideVertical(-1, true);
						}
						if (me.collideDown == -1 && me.velY >= 0) {
							me.collideVertical(1, true);
						}
					}
				}
	        	break;
            }

            
			// Acceleration is applied after moving, so a new velocity takes effect on the next
			// tick.
			this.velX += this.accelX;
			this.velY += this.accelY;

			// Caps the fall speed at 4096, which is 16 px per tick.
			if (this.velY > 4096)
				this.velY = 4096;

		switch (this.kind) {
		case 0: {
			/*
			 * 玩家的逻辑
			 */
			Actor mySelf = this;
			switch (mySelf.state) {
			case 0:
				// Seven idle ticks in a row re-arm the skill, which clears canAct when used.
				mySelf.idleCount++;
				if (mySelf.idleCount > 6) {
					mySelf.idleCount = 0;
					canAct = true;
				}
				// The values are in fixed point: 560 << 8 and 330 << 8. Reaching that spot
				// advances tutorial step 5 and moves actors 6 to 14 to y 85760, which is 335 px.
				if (GameCanvas.tutorialMode && GameCanvas.cursor == 5 && GameData.actors[0].posX > 560 << 8
						&& GameData.actors[0].posY >= 330 << 8) {
					GameData.cameraX = 560;

					GameData.scrollCamera(-1, -1);

					GameCanvas.cursor++;
					GameCanvas.showDialogue(10);
					GameData.actors[0].setState(0, 1);
					GameData.actors[0].setFacing(false);
					for (int i = 6; i < 15; i++) {
						GameData.actors[i].posY = 85760;
					}

				}
				if (walkDown(true))
				{
					if (GameCanvas.tutorialMode) {
						if (leftDown(false) && GameCanvas.cursor == 0)
							walkedLeft = true;
						else if (rightDown(false) && GameCanvas.cursor == 0)
							walkedRight = true;

						else if (GameCanvas.cursor == 6) {
							return true;
						}
					}

					// A direction must be held in keyBitsPrev on three idle ticks (counter 1, 2,
					// 3) before walking starts. The same bit masks as leftDown and rightDown then
					// set the facing.
					if (++mySelf.counter > 2) {
						int p_flags;
						if (((p_flags = GameCanvas.keyBitsPrev) & 0x1010) != 0) {
							mySelf.flags[0] = true;
							mySelf.dirOffset = -44;
						} else if ((p_flags & 0x2040) != 0) {
							mySelf.dirOffset = 44;
							mySelf.flags[0] = false;
						}
						mySelf.counter = 0;
						mySelf.setState(1, 1);
						mySelf.hitCount=0;
						break;
					}
				}
				// A press in pressedKeys turns at once. Re-entering the current state reloads velX
				// with the sign of the new facing.
				if (walkDown(false))
				{
					if (GameCanvas.tutorialMode && (!leftDown(false) || GameCanvas.cursor != 0)
							&& (!rightDown(false) || GameCanvas.cursor != 0) && GameCanvas.cursor == 6) {
						return true;
					}

					mySelf.setFacing(leftDown(true));
					mySelf.setState(mySelf.state, 1);
					mySelf.hitCount=0;
					break;
				}
				// Attacking needs a recorded floor below (collideDown not -1), and
				// GameCanvas.state must not be 94.
				if (attackPressed(false) && mySelf.collideDown != -1&&GameCanvas.state != 94) {// 攻击
					if (GameCanvas.tutorialMode && GameCanvas.cursor == 6) {
						return true;
					}
					mySelf.setState(6, 1);// 攻击
				} else if (jumpPressed(true)) {
					if (GameCanvas.tutorialMode) {
						if (GameCanvas.cursor == 2) {
							jumpedInTutorial = true;
						} else if (GameCanvas.cursor == 6) {
							return true;
						}
					}
					mySelf.setState(2, 1);
				} else {// 技能键
					boolean k_dg_l = false;
					int p_flags;

					if (!GameCanvas.dialogOpen && !GameCanvas.leavingLevel)
						k_dg_l = ((p_flags = GameCanvas.keyBitsPrev) & 1) != 0 ? true : false;

					// The skill needs playerStats[3] to be at least half of playerStats[4] and
					// costs a third of it. With [4] = 90 it needs 45 and costs 30.
					if (k_dg_l && GameCanvas.playerStats[3] >= (GameCanvas.playerStats[4] >> 1)) {
						if (GameCanvas.tutorialMode) {
							if (GameCanvas.cursor != 6) {
								break;
							}
							GameCanvas.cursor++;
						}
						if (canAct) {
							canAct = false;
							GameCanvas.playerStats[3] -= (GameCanvas.playerStats[4] / 3);
							GameData.actors[0].setState(8, 1);
							// Slots 1 to 3 after the player become kind-2 copies facing the same
							// way, the second moved 20 px up and the third 20 px down from where
							// those actors already stood.
							GameData.actors[mySelf.slot + 1].flags[0] = GameData.actors[0].flags[0];
							GameData.actors[mySelf.slot + 1].setType(2, 0, false);// 斩影

							GameData.actors[mySelf.slot + 2].flags[0] = GameData.actors[0].flags[0];
							GameData.actors[mySelf.slot + 2].setType(2, 0, false);// 斩影
							GameData.actors[mySelf.slot + 2].posY -= 20 << 8;

							GameData.actors[mySelf.slot + 3].flags[0] = GameData.actors[0].flags[0];
							GameData.actors[mySelf.slot + 3].setType(2, 0, false);// 斩影
							GameData.actors[mySelf.slot + 3].posY += 20 << 8;
						}

					}

				}

				// Standing on any type other than 0 or 3..6 starts a fall. Walking (state 1) also
				// falls on type 0.
				if (mySelf.collideDown != 4 && mySelf.collideDown != 3 && mySelf.collideDown != 5 && mySelf.collideDown != 6 &&mySelf.collideDown != 0) {

					// Falls through to state 4, which lands into state 5 on a tile of type 3 to 6.
					mySelf.setState(4, 1);
				}
				break;
			case 1:
				
				if (walkDown(true))
				{
					mySelf.hitCount++;
					if (GameCanvas.tutorialMode && GameCanvas.cursor == 5 && GameData.actors[0].posX > 560 << 8
							&& GameData.actors[0].posY >= 330 << 8) {
						GameData.cameraX = 560;
						GameData.scrollCamera(-1, -1);

						GameCanvas.cursor++;
						GameCanvas.showDialogue(10);
						GameData.actors[0].setState(0, 1);
						GameData.actors[0].setFacing(false);
						for (int i = 6; i < 15; i++) {
							GameData.actors[i].posY = 85760;
						}
					}
				} else {
					mySelf.setState(0, 1);
				}

				// Unlike the idle check, type 0 is not accepted here, so walking onto it starts a
				// fall.
				if (mySelf.collideDown != 4 && mySelf.collideDown != 3 && mySelf.collideDown != 5 && mySelf.collideDown != 6) {

					mySelf.setState(4, 1);
				}

				break;
			case 2:
				if (jumpPressed(true) && mySelf.phase == 0) {

					// The cursor test is not limited to tutorial mode. Any jump in states 2 to 4
					// at cursor 4 advances it.
					if (GameCanvas.cursor == 4) {
						GameCanvas.cursor++;
						GameData.advanceTurn();
					}

					// phase allows one more jump in the air. It returns to 0 only when the landing
					// animation ends.
					mySelf.phase = 1;
					mySelf.setState(2, 1);
					// Returning here skips the camera-target update at the end of the player
					// branch for this tick.
					return true;
				} else {
					if (mySelf.animEnd) {
						mySelf.setState(3, 1);
					}
				}

				break;

			case 3:

				if (jumpPressed(true) && mySelf.phase == 0) {
					if (GameCanvas.cursor == 4) {
						GameCanvas.cursor++;
						GameData.advanceTurn();
					}

					mySelf.phase = 1;
					mySelf.setState(2, 1);
					return true;
				} else if (mySelf.animEnd) {
					mySelf.setState(4, 1);
				}
				break;

			case 4:
				if (jumpPressed(true) && mySelf.phase == 0) {
					if (GameCanvas.cursor == 4) {
						GameCanvas.cursor++;
						GameData.advanceTurn();
					}

					mySelf.phase = 1;
					mySelf.setState(2, 1);
					return true;
				}

				if (mySelf.collideDown == 3 ||
						mySelf.collideDown == 4 ||
						mySelf.collideDown == 5 ||
						mySelf.collideDown == 6) {

					mySelf.setState(5, 1);
					break;
				}

				break;

			case 5:// 落地
				if (mySelf.animEnd) {
					mySelf.setState(0, 1);

					mySelf.phase = 0;
					if (jumpedInTutorial && GameCanvas.cursor == 2) {
						jumpedInTutorial = false;
						GameCanvas.cursor++;
						GameCanvas.showDialogue(10);
					}
				}
				break;
			case 6:
				// A second attack press registers only after more than one update in the attack. It
				// is then taken, as the follow-up attack in state 7, when the attack animation ends.
				if (attackPressed(false) && mySelf.counter > 1) {
					mySelf.ready = true;
					mySelf.counter = 0;
				}
				mySelf.counter++;

				if (mySelf.animEnd) {
					if (mySelf.ready) {
						mySelf.setState(7, 1);
						mySelf.ready = false;
						break;
					}
					mySelf.setState(0, 1);
				}

				break;
				
			case 7:
				if (mySelf.animEnd) {
					mySelf.setState(0, 1);
				}
				break;

			case 9:
				if (mySelf.animEnd) {
					mySelf.setState(0, 1);
				}
				break;

			case 10:
				if (mySelf.animEnd) {
					// States 10 and 11 step forward when their animations end. State 12 then waits
					// for ground.
					mySelf.setState(mySelf.state + 1, 1);
				}
				break;
			case 11:

				if (mySelf.animEnd) {
					mySelf.setState(mySelf.state + 1, 1);
				}

				break;

			case 12:

				if (mySelf.collideDown == 3 || mySelf.collideDown == 4 || mySelf.collideDown == 5 || mySelf.collideDown == 6)

					mySelf.setState(mySelf.state + 1, 1);

				break;

			case 13:
				if (GameCanvas.playerStats[1] <= 0)
					GameCanvas.showGameOver();
				break;

			}
			// The camera target is only moved while standing on a tile of type 3 to 6. It is 14 px
			// to the positive side when flags[0] is set and 14 px to the negative side otherwise.
			if ((mySelf.collideDown == 3 || mySelf.collideDown == 4 || mySelf.collideDown == 5 || mySelf.collideDown == 6)) {

				GameCanvas.targetX = mySelf.posX + ((mySelf.flags[0] ? 14 : -14) << 8);
				GameCanvas.targetY = mySelf.posY;
			}

            return true;
		}
        case 1: {
            Actor self = this;
            Actor player = GameData.actors[0];
            // 部分状态下跟随主角位置
            if (self.state != 0 &&
                self.state != 3 &&
                self.state != 6 &&
                self.state != 2 &&
                self.state != 9 &&
                self.state != 5 &&
                self.state != 4 &&
                self.state != 7) {
                self.posX = player.posX;
                self.posY = player.posY;
            } else if (self.state == 9) {
                self.posX = GameData.actors[self.params[1]].posX;
                self.posY = GameData.actors[self.params[1]].posY;
            }
	        switch (self.state) {
	            case 0:
	                // Exit: a standing or walking player within 16 px on both axes ends the level.
	                // params[1] to params[3] go into bounds, which load() uses for the player's
	                // facing and position next time.
	                if ((player.posX >> 8) + 16 > (self.posX >> 8) &&
	                    (player.posX >> 8) < (self.posX >> 8) + 16 &&
	                    (player.posY >> 8) + 16 > (self.posY >> 8) &&
	                    (player.posY >> 8) < (self.posY >> 8) + 16 &&
	                    (player.state == 1 ||
	                     player.state == 0)) {
					player.setState(0, 1);
					GameCanvas.bounds[0] = self.params[1];
					GameCanvas.bounds[1] = self.params[2];
					GameCanvas.bounds[2] = self.params[3];
					GameCanvas.leavingLevel = true;
				}
				return true;

			case 3:

				    // A door at x 240 or less faces with flags[0] set. load() applies the same
				    // split when the player arrives through it.
				    if ((self.posX >> 8) <= 240) {
						self.setFacing(true);
					}

				if (GameCanvas.tutorialMode) {
						// In the tutorial only the player's left edge and top are compared with
						// the door, so the area that counts extends further right and down.
						if ((player.posX >> 8) + 16 > (self.posX >> 8) &&
								(player.posY >> 8) < (self.posY >> 8) + 16 &&
								(GameData.actors[0].state == 0 ||
										GameData.actors[0].state == 1) &&
								player.kind == 0 &&
								self.params[0] != 99) {
							GameCanvas.enteredByDoor = true;
							GameCanvas.doorTarget = self.params[0];
							GameCanvas.doorTarget += (self.params[1] % 10) * 100;
							GameData.actors[2].flags[3] = false;
							GameData.actors[0].posX = self.posX;
							GameData.actors[0].posY = self.posY;
							GameCanvas.leavingLevel = true;
						}
						return true;
				}
					if ((player.posX >> 8) + 16 > (self.posX >> 8) &&
							(player.posX >> 8) < (self.posX >> 8) + 16 &&
							(player.posY >> 8) + 16 > (self.posY >> 8) &&
							(player.posY >> 8) < (self.posY >> 8) + 16 &&
							(GameData.actors[0].state == 0 ||
									GameData.actors[0].state == 1) &&
							player.kind == 0 &&
							self.params[0] != 99) {
						GameCanvas.enteredByDoor = true;
						System.out.println("cccccc  = "+GameCanvas.doorTarget);
						// Encodes the destination for load(): params[0] = 5 with params[1] = 23
						// gives 305. The matching door on arrival has params[1] / 10 == 3.
						GameCanvas.doorTarget = self.params[0];
						GameCanvas.doorTarget += (self.params[1] % 10) * 100;
						GameData.actors[2].flags[3] = false;
						GameData.actors[0].posX = self.posX;
						GameData.actors[0].posY = self.posY;
						GameCanvas.leavingLevel = true;
					}
				return true;

			case 4:
				// Scroll trigger pairs sit in adjacent slots. The params[1] = 0 actor at slot n
				// sets scrollY to n + 1 when the player passes it, and resets scrollY to 0 once
				// its params[2] is 1 and GameCanvas is not busy.
				if (self.params[1] == 0) {
					if (self.params[2] == 1) {
						if (!GameCanvas.busy) {
							GameCanvas.scrollY = 0;
						}
						return true;
					}
						if (player.posX > self.posX &&
								player.posY <= self.posY &&
								(GameData.actors[0].state == 0 ||
										GameData.actors[0].state == 1)) {
							GameData.actors[0].setState(0, 1);
							GameCanvas.scrollY = self.slot + 1;
						}
						return true;
				}
				// The params[1] = 1 partner waits more than 10 idle ticks while scrollY equals its
				// own slot. It then points scrollY back at slot - 1, marks that actor's params[2]
				// = 1 and removes itself.
				if (self.params[1] == 1 && GameCanvas.scrollY == self.slot && !GameCanvas.busy) {
						self.counter++;
						if (self.counter > 10) {
							GameCanvas.scrollY = self.slot - 1;
							GameData.actors[self.slot - 1].params[2] = 1;
							self.counter = 0;
							self.flags[3] = false;
							return true;
						}
				}
				return true;

			case 5:
				// One-shot trigger: passing to its right at or above its height applies mode
				// params[0] for this slot and opens dialogue params[1], then the actor removes
				// itself.
				if (player.posX > self.posX &&
					player.posY <= self.posY &&
					(GameData.actors[0].state == 0 ||
							GameData.actors[0].state == 1)) {
					GameData.actors[0].setState(0, 1);
					GameCanvas.applyMode(self.params[0], self.slot);
					GameCanvas.showDialogue(self.params[1]);
					self.flags[2] = false;
					self.flags[3] = false;
				}
				return true;

			case 6:
				if (player.posX > self.posX &&
					player.posY <= self.posY) {

					GameCanvas.showDialogue(self.params[0]);
					self.flags[2] = false;
					self.flags[3] = false;

					// Dialogue trigger 1 also clears params[0] of the next slot's actor.
					if (self.params[0] == 1) {
						GameData.actors[self.slot + 1].params[0] = 0;
						return true;
					}
				}
				return true;

			default:
				return true;
	        }
        }
        case 2: {
            Actor actor = this;
            switch (actor.state) {
                case 0:
                    // The copy replays its action while its x stays inside the camera's horizontal
                    // span. Once outside, the player returns to idle and the copy turns into a
                    // kind-1 actor in state 9.
                    if (actor.animEnd) {
                        actor.setState(0, 1);
                        
                        actor.pauseTicks++;
                        System.out.println("===++++"+actor.pauseTicks);
                        
                        if (actor.posX >> 8 <= GameData.cameraX + GameCanvas.screenWidth && actor.posX >> 8 >= GameData.cameraX) {
                        	return true;
                        }
                        GameData.actors[0].setState(0, 1);
                        actor.setType(1, 9, false);
                        actor.pauseTicks = 0;
                    }
                    return true;
                default:
                    return true;
            }
        }
		case 3:
		case 5:
		case 6:
        	// In the tutorial these enemies stay idle until the tutorial cursor reaches 3.
        	if (GameCanvas.tutorialMode) {
				if (GameCanvas.cursor >= 3) {
					break;
				}
				return true;
        	}
			this.think();
			return true;
		case 4:
			// 拾取道具
            	if (resolveOverlap()) {
					if (this.state == 0) {
						// A state-0 pickup restores 20 of playerStats[1], up to playerStats[2].
						// Other states restore 60 of playerStats[3], up to playerStats[4].
						// inputTimer counts pickups for the tutorial.
						GameCanvas.inputTimer++;
						GameCanvas.playerStats[1] += 20;
						if (GameCanvas.playerStats[1] > GameCanvas.playerStats[2])
							GameCanvas.playerStats[1] = GameCanvas.playerStats[2];
					} else {
						GameCanvas.inputTimer++;
						GameCanvas.playerStats[3] += 60;
						if (GameCanvas.playerStats[3] > GameCanvas.playerStats[4])
							GameCanvas.playerStats[3] = GameCanvas.playerStats[4];
					}
					// The pickup becomes a kind-1 actor in state 1, which rides on the player and
					// does nothing else.
					this.setType(1, 1, false);

					// Tutorial step 7 advances after two pickups, and the count restarts.
					if(GameCanvas.tutorialMode&&GameCanvas.cursor==7&& GameCanvas.inputTimer==2){
						GameCanvas.cursor++;
						GameCanvas.showDialogue(12);
						GameCanvas.inputTimer=0;
						GameData.advanceTurn();
						return true;
					}
				}
            	return true;
		case 7:
		case 8:
			break;
		default:
			return true;
		}

		this.think();
		return true;
	}

	// 攻击键
	private static boolean attackPressed(boolean only) {

		// Tests bits 0x4020 of this tick's pressedKeys. Dialogue or leaving the level blocks it.
		if (!GameCanvas.dialogOpen && !GameCanvas.leavingLevel) {
			if ((GameCanvas.pressedKeys & 0x4020) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	// 跳跃键
	private static boolean jumpPressed(boolean only) {

		if (GameCanvas.dialogOpen)
			return false;

		// Unlike the other pad tests, this one still reads input while the level is being left.
		if ((GameCanvas.pressedKeys & 0x404) != 0) {
			return true;
		}
		return false;
	}

	// 左键
	private static boolean leftDown(boolean only) {

		if (!GameCanvas.dialogOpen && !GameCanvas.leavingLevel) {
			// only picks pressedKeys here. walkDown uses the reverse choice.
			if (((only ? GameCanvas.pressedKeys : GameCanvas.keyBitsPrev) & 0x1010) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	// 方向键（左/右）
	private static boolean walkDown(boolean only) {

		if (!GameCanvas.dialogOpen && !GameCanvas.leavingLevel) 
		{
			// 0x3050 is 0x1010 | 0x2040, so it matches either of the masks that leftDown and
			// rightDown test.
			if (((only ? GameCanvas.keyBitsPrev : GameCanvas.pressedKeys) & 0x3050) != 0) {
				return true;
			}
			return false;
		} 
		return false;
	}

	// 右键
	private static boolean rightDown(boolean only) {

		if (!GameCanvas.dialogOpen && !GameCanvas.leavingLevel) {
			// Always reads keyBitsPrev, whatever the argument.
			if ((GameCanvas.keyBitsPrev & 0x2040) != 0) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 设置朝向
	 *
	 * @param flag true = 朝左; false = 朝右
	 */
	private void setFacing(boolean flag) {
		// Returns early when nothing changes, so motion is not negated twice.
		if (this.flags[0] == flag)
			return;

		this.flags[0] = flag;
		// Negating velocity and acceleration reverses the motion without reloading the state.
		this.velX = -this.velX;
		this.accelX = -this.accelX;
		this.dirOffset = -this.dirOffset;

		updateHitBox();
	}

	/**
	 * 设置动作状态
	 *
	 * 重置帧数据，并从动画的 motion 表读取速度与加速度，
	 * 按朝向/翻转标志取反。
	 *
	 * @param newMode 新动作 ID（-1 表示停止）
	 * @param newDir  未使用
	 */
	final void setState(int newMode, int newDir) {
		this.animEnd = false;
		this.state = newMode;

		// State -1 leaves velocity and acceleration as they were. With frameIndex -1 the hit box
		// becomes all zero, and update() and nextFrame stop for this actor.
		if (this.state == -1) {
			this.frameIndex = -1;
			this.frameStep = -1;
			this.updateHitBox();
		} else {
			this.frameStep = 0;
			this.frameTimer = 0;
			// Not masked here. updateHitBox, called next, masks frameIndex to 0 to 255.
			this.frameIndex = this.animation.getFrame(this.state, this.frameStep);
			this.finished = false;
			this.updateHitBox();

			// motion[state*4 + 0]: 横向速度（朝左时取反）
			this.velX = this.animation.actionParams[(this.state << 2) + 0];
			if (this.flags[0]) {
				this.velX = -this.velX;
			}
			// motion[state*4 + 1]: 纵向速度（翻转时取反）
			this.velY = this.animation.actionParams[(this.state << 2) + 1];
			if (this.flags[1]) {
				this.velY = -this.velY;
			}

			// motion[state*4 + 2]: 横向加速度
			this.accelX = this.animation.actionParams[(this.state << 2) + 2];
			if (this.flags[0]) {
				this.accelX = -this.accelX;
			}
			// motion[state*4 + 3]: 纵向加速度
			this.accelY = this.animation.actionParams[(this.state << 2) + 3];
			if (this.flags[1]) {
				this.accelY = -this.accelY;
			}
		}
	}

	/*
	 * 按当前帧更新碰撞盒并返回
	 */
	private int[] updateHitBox() {

		// Zeroed first, so a frame without frameRects leaves an empty box that collidesWith and
		// the tile probes treat as a point.
		for (int i = 0; i < 4; i++) {
			this.hitBox[i] = 0;
		}

		byte[] d = this.animation.frameRects;
		if (this.frameIndex != -1) {
			if (d != null) {
				this.frameIndex = this.frameIndex & 0xff;
				this.hitBox[1] = d[(this.frameIndex << 3) + 1];
				this.hitBox[3] = d[(this.frameIndex << 3) + 3];

				// frameRects holds 8 bytes per frame: body box left, top, right, bottom, then the
				// attack box. When facing left the box is mirrored, so left -8 and right 12 become
				// -12 and 8.
				if (this.flags[0]) {
					this.hitBox[0] = (byte) -d[(this.frameIndex << 3) + 2];
					this.hitBox[2] = (byte) -d[(this.frameIndex << 3)];
				} else {
					this.hitBox[0] = d[(this.frameIndex << 3)];
					this.hitBox[2] = d[(this.frameIndex << 3) + 2];
				}
			}
		}

		return this.hitBox;
	}

	/**
	 * 判断 other 的攻击盒是否与自己的碰撞盒重叠
	 * @param other 另一个角色对象
	 * @return true 表示碰撞
	 */
	final boolean collidesWith(Actor other) {

		// Reads bytes 4 to 7 of the other actor's frame, its attack box, into other.boxTemp. It is
		// mirrored the same way as the body box when the other actor has flags[0] set.
		byte[] d=other.animation.frameRects;

		for (int i = 0; i < 4; i++) {
			other.boxTemp[i] = 0;
		}

		if (other.frameIndex != -1) {
			if (d != null) {
				d[(other.frameIndex << 3) + 4 + 1] = (byte) (d[(other.frameIndex << 3) + 4 + 1] );
				d[(other.frameIndex << 3) + 4 + 3] = (byte) (d[(other.frameIndex << 3) + 4 + 3] );

				if (d[(other.frameIndex << 3) + 4 + 2] > 0)
					d[(other.frameIndex << 3) + 4 + 2] = (byte) (d[(other.frameIndex << 3) + 4 + 2] );
				if (d[(other.frameIndex << 3) + 4] > 0)
					d[(other.frameIndex << 3) + 4] = (byte) (d[(other.frameIndex << 3) + 4] );

				other.boxTemp[1] = d[(other.frameIndex << 3) + 4 + 1];
				other.boxTemp[3] = d[(other.frameIndex << 3) + 4 + 3];

				if (other.flags[0]) {
					other.boxTemp[0] = -d[(other.frameIndex << 3) + 4 + 2];
					other.boxTemp[2] = -d[(other.frameIndex << 3) + 4];
				} else {
					other.boxTemp[0] = d[(other.frameIndex << 3) + 4];
					other.boxTemp[2] = d[(other.frameIndex << 3) + 4 + 2];
				}
			}
		}

		int[] rectMe = other.boxTemp;
		int x = other.posX;
		int y = other.posY;

		int[] rectMy = rectMe;
		int mx = x;
		int my = y;

		int iCx = 0;
		int iCy = 0;
		// A zero-width attack box never hits. This includes frames with no frameRects, where boxTemp
		// stays all zero.
		if (rectMy[0] == rectMy[2])
			return false;
		else {
			int[] yblock = this.getHitBox();
			{
				// Offsets of the other actor relative to this one, in pixels. With this at x 100
				// with body box -10 to 10, and the other at x 120 with attack box -15 to 5, iCx is
				// 20, and 5 <= 10 and 25 >= -10 overlap on x.
				iCx = (mx - this.posX) >> 8;
				iCy = (my - this.posY) >> 8;

				if ((iCx + rectMy[0] > yblock[2]) || (iCy + rectMy[1] > yblock[3])) {
					return false;
				}

				if ((iCx + rectMy[2] < yblock[0]) || (iCy + rectMy[3] < yblock[1])) {
					return false;
				}

				return true;
			}
		}

	}

	/**
	 * 获取实际碰撞方框
	 */
	private int[] getHitBox() {
		// Returns the field array itself, so callers see later updates and must not write into it.
		if (this.hitBox == null) {
			updateHitBox();
		}

		return this.hitBox;
	}

	/**
	 * 受击处理：若有攻击者命中自己，则扣血、显示伤害数字和命中特效，
	 * 并按类型处理死亡/掉落。
	 *
	 * @return true 表示被命中
	 */
	private boolean tryAttack(Actor selected) {
		// findCollider supplies the attacker. Attackers of kind 0 or below or one of the listed
		// kinds pass the filter, and only kinds 0 and 2 deal damage in the switch below.
		Actor harm = GameData.findCollider(this);

		if (selected.state < 0)
			return false;
		if (harm == null)
			return false;

		if (harm.kind > 0)
			if (harm.kind != 12 && harm.kind != 2 && harm.kind != 13
					&& harm.kind != 14 && harm.kind != 15
					&& harm.kind != 18 && harm.kind != 31)
				return false;

		// Set to 2 after a hit and counted down once per update(), so one enemy is hurt at most
		// once every two of its updates.
		if (attackCooldown != 0)
			return false;

		int gjz = 0;

		switch (harm.kind) {
		case 0:// 主角
		case 2: {
			// Damage is playerStats[5] plus a random part below 20% of it, minus this actor's
			// defense. With [5] = 100 and defense 51 it is 49 to 68. A result of zero or less
			// becomes 1 to 5.
			gjz = GameCanvas.playerStats[5] + Math.abs(GameCanvas.random.nextInt() % (GameCanvas.playerStats[5] * 20 / 100)) - stats[3];

			if (gjz <= 0)
				gjz = Math.abs(GameCanvas.random.nextInt() % 5) + 1;

			int attackX = (posX)>> 8;
			int attackY= (posY >> 8) - 60;

			// The number appears 5 px left of and 60 px above the actor's origin.
			addDamageNumber(gjz, attackX-5, attackY);
			stats[1] -= gjz;

			attackCooldown = 2;
		}
			break;
		}

		{
			// Every accepted hit restarts the 8-frame hit effect that draw() plays at the actor's
			// position.
			int value = Math.abs(GameCanvas.random.nextInt() % 3);
			effectPos[0] = value;
			effectPos[1] = posX >> 8;
			effectPos[2] = posY >> 8;
			effectPos[3] = 0;
			effectFrame=0;
			effectOn=true;
		}
		switch (this.kind) {
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {

			// Resets the near-player tick count that think() uses, except for kinds 6, 7 and 8.
			if (this.kind != 6 && this.kind != 7 && this.kind != 8) {
				this.counter = 0;
			}

			if (GameCanvas.level == 3 || GameCanvas.level == 7 || GameCanvas.level == 12) {
				int need = 0;
				switch (GameCanvas.level) {
				case 3:
					need = 7;
					break;
				case 6:
					need = 10;
					break;
				case 7:
					need = 5;
					break;
				case 12:
					need = 1;
					break;
				case 13:
					need = 8;
					break;
				default:
					break;
				}
				// On levels 3, 7 and 12 each kill adds to actors[0].params[0]. At 7, 5 or 1 kills,
				// level 12 sets GameCanvas.state to 13 and the others leave the level as a cleared
				// group.
				if ((this.stats[1]) <= 0) {// 死亡
					GameData.actors[0].params[0]++;
					if (GameData.actors[0].params[0] >= need) {
						if (GameCanvas.level == 12) {
							GameCanvas.state = 13;
						} else {
							GameCanvas.leavingLevel = true;
							GameCanvas.groupCleared = true;
						}
					}
				}
			}
			
			// On level 20 defeat means state 7 only, with no experience, tutorial step or drop.
			if (GameCanvas.level == 20) {
				if ((this.stats[1]) <= 0) {
					this.setState(7, 1);
				}
				break;
			}

			if ((this.stats[1]) <= 0) {

				this.setState(3, 1);// 死亡

				if (GameCanvas.tutorialMode) {
					if (GameCanvas.cursor == 3) {
						GameCanvas.cursor++;
						GameCanvas.showDialogue(9);
						GameData.actors[0].setState(0, 1);
						break;
					}
					// In the tutorial only actors[7] drops a state-0 pickup and only actors[13]
					// drops a state-1 one. Other kills drop nothing.
					if (GameData.actors[7] == this) {
						this.setType(4, 0, false);
						break;
					}
					if (GameData.actors[13] != this) {
						break;
					}
				} else {

					// Experience is grade times 30, so a grade-15 enemy gives 450.
					GameCanvas.addExperience(stats[0]*30, this.posX >> 8, this.posY >> 8);

					// rand is 0 to 19. 5 or more means no drop, 0, 2 and 4 give a state-0 pickup
					// (15%), and 1 and 3 give a state-1 pickup (10%).
					int rand = GameCanvas.random.nextInt(20);
					if (rand >= 5) {
						break;
					}
					if (rand % 2 == 0) {
						this.setType(4, 0, false);
						break;
					}
				}
				// setType turns the dead enemy into the kind-4 pickup in place, replacing the
				// death state set above.
				this.setType(4, 1, false);

			}		

		}

			break;
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
			// Kinds 19 to 23 count hits in params[2] and go to state 4, except while in states 2
			// or 3.
			if (this.state != 2 && this.state != 3) {
				this.params[2]++;

				this.setState(4, 1);
			}
System.out.println("Allshuxing[1]= " + this.stats[1]);

			break;

			default:
				break;
		}

		return true;
	}

	/**
	 * 是否面朝 self
	 */
	private boolean facesPlayer(Actor self) {
		// Returns flags[0] when this actor is left of self, and !flags[0] when it is right of self
		// or at the same x.
		boolean m_vFacingLeft = (this.posX - self.posX) < 0 ? this.flags[0] : !this.flags[0];

		if (m_vFacingLeft)
			return true;

		return false;
	}

	/**
	 * 判断与主角的 X 轴距离是否在范围内
	 */
	private boolean isWithinX(int xRange) {
		// The range is in fixed point and inclusive: 30 << 8 matches a gap of exactly 30 px.
		if (Math.abs(this.posX - GameData.actors[0].posX) <= xRange)
			return true;

		return false;
	}

	/**
	 * 与主角的 X 轴距离小于 67584（264 像素）
	 */
	private boolean isNearPlayer() {
		if (Math.abs(this.posX - GameData.actors[0].posX) < 67584)
			return true;

		return false;
	}

	/**
	 * 判断与主角的 Y 轴距离是否在范围内
	 */
	private boolean isWithinY(int yRange) {
		// A range of 0 needs exactly equal posY.
		if (Math.abs(this.posY - GameData.actors[0].posY) <= yRange)
			return true;

		return false;
	}

	/**
	 * 等待超时判断：每次调用递增，达到阈值返回 true 并清零
	 */
	private boolean waitExpired() {
		waitTimer++;
		// With waitLimit still 0 (its initial value), the first call already returns true.
		if (waitTimer >= waitLimit) {
			waitTimer = 0;
			return true;
		}
		return false;
	}

	/**
	 * 主角在攻击范围内，且自己面朝背对关系满足
	 */
	private boolean inRangeOfPlayer(int xRange, int yRange) {
		Actor mySelf = GameData.actors[0];
		// Ranges are given in pixels and shifted to fixed point here.
		if (isWithinX(xRange << 8) && isWithinY(yRange << 8) && facesPlayer(mySelf)) {
			return true;
		}
		return false;
	}

	/**
	 * 是否需要转身
	 * 返回 true = 应转身（无地面可走、有障碍、超出边界）
	 */
	private boolean shouldTurn(boolean dirLeft) {
		// Callers pass flags[0]. isGroundAhead gets it as its side to probe, while blockedAhead
		// and isPastEdge are given flags[0] directly.
		if (this.isGroundAhead(dirLeft) && !this.blockedAhead(this.flags[0]) && !isPastEdge(this.posX >> 8, this.flags[0])) {
			return false;
		}
		return true;
	}

	/**
	 * 是否超出了行走范围
	 */
	private boolean isOutsideLimits() {
		// Both limits at zero means no patrol range.
		if (this.leftLimit == 0 && this.rightLimit == 0)
			return false;
		// Passing a limit counts only when flags[0] shows the actor still heading outward: at or
		// below leftLimit with flags[0] clear, or at or above rightLimit with flags[0] set.
		if ((this.posX <= this.leftLimit && !this.flags[0]) || (this.posX >= this.rightLimit && this.flags[0])) {
			return true;
		}
		return false;
	}

	/**
	 * 是否超出地图边界
	 */
	private static boolean isPastEdge(int staticX, boolean dirRight) {
		// Probes 16 px past the actor's pixel x against the camera's scroll limits, with a screen
		// width added on the right.
		int check = staticX + (dirRight ? 16 : -16);
		if ((check >= GameData.cameraMaxX + GameCanvas.screenWidth) && dirRight) {
			return true;
		}
		if ((check <= GameData.cameraMinX) && !dirRight) {
			return true;
		}
		return false;
	}

	/**
	 * 前方是否有地面
	 * @param dirRight true = 检查右侧, false = 检查左侧
	 * @return true 表示有地面可行走
	 */
	private boolean isGroundAhead(boolean dirRight) {
		int piX = this.posY >> 8;
		// Row of the first pixel below the feet (bottom of the hit box plus 1).
		int y = (piX + this.hitBox[3] + 1) / GameCanvas.tileHeight;
		int x = 0;

		if (!dirRight) {
			x = ((this.posX >> 8) + this.hitBox[0]-1) / GameCanvas.tileWidth;
		} else {
			x = ((this.posX >> 8) + this.hitBox[2]+1 ) / GameCanvas.tileWidth;
			// Probing past the last map column means no ground.
			if ((this.posX >> 8) + this.hitBox[2] + 1 >= GameCanvas.mapColumns[0] * GameCanvas.tileWidth)
				return false;
		}

		int ahead = x + (this.flags[0] ? 1 : -1);

		// Ground means the tile one column further (direction from flags[0]) is type 3 or above,
		// and the tile below the probe column is not a slope (5 or 6).
		if (GameCanvas.getTileType(ahead, y) >= 3 && GameCanvas.getTileType(x, y + 1) != 5 && GameCanvas.getTileType(x, y + 1) != 6)
			return true;

		return false;
	}

	/**
	 * 前方是否有墙体阻挡
	 * @param dirRight true=检测右侧, false=检测左侧
	 * @return true=墙体碰撞
	 */
	private boolean blockedAhead(boolean dirRight) {
		// Both collideHorizontal calls always run, since each is evaluated before the direction
		// test. Each can snap posX to a wall and record collideLeft or collideRight.
		if (collideHorizontal(-1, true) && !dirRight) {
			return true;
		}
		if (collideHorizontal(1, true) && dirRight) {
			return true;
		}
		return false;
	}

	/**
	 * 水平碰撞检测，遇墙（类型 3）时把 X 修正到墙边
	 *
	 * @param direction 方向：-1=左, 1=右
	 * @param checkOnly true 时多探测 1 像素，并总是记录地块类型
	 * @return true 表示碰到墙
	 */
	private boolean collideHorizontal(int direction, boolean checkOnly) {
		// The listed kinds, and kind 33 in state 6, pass through walls: nothing is snapped or
		// recorded.
		if (this.kind != 11 &&
				this.kind != 12 &&
				this.kind != 13 &&
				this.kind != 14 && this.kind != 23 && this.kind != 24 && !(this.kind == 33 && this.state == 6)
				&& this.kind != 2
		) {
			int actX = this.posX >> 8;
			int sx;
			if (direction == -1) {
				sx = actX + this.hitBox[0] ;
				if (checkOnly)
					sx--;
			} else {
				sx = actX + this.hitBox[2];
				if (checkOnly)
					sx++;
			}
			// A probe left of x 0 uses column -1 instead of truncating toward column 0.
			if (sx < 0)
				sx = -1;
			else {
				sx = sx / GameCanvas.tileWidth;
			}

			// Rows are inset 1 px at the top and bottom, so floor and ceiling tiles do not count
			// as walls. They are scanned from the bottom row upward.
			int y1 = ((this.posY >> 8) + this.hitBox[1] + 1) / GameCanvas.tileHeight;
			int y2 = ((this.posY >> 8) + this.hitBox[3]-1) / GameCanvas.tileHeight;
			int type = 0;
			for (int ty = y2; ty >= y1; ty--) {
				type = GameCanvas.getTileType(sx, ty);
				if (type != 3) {
					continue;
				} else {
					// 向左碰墙：贴到墙右侧；向右碰墙：贴到墙左侧
					if (direction == -1 || (direction == 0 && this.flags[0])) {
						// With 16-pixel tiles, a wall in column 5 and hitBox[0] -8, posX becomes
						// 104 px, putting the left edge at 96, the first pixel of column 6. Moving
						// right with hitBox[2] 8 gives 71, so the right edge is at 79, the last
						// pixel of column 4.
						this.posX = ((sx + 1) * GameCanvas.tileWidth
								-  this.hitBox[0]) << 8;
					} else {
						this.posX = ((sx * GameCanvas.tileWidth
								- 1
								- this.hitBox[2]
								)) << 8;
					}
					// Forcing checkOnly records the wall type even on a movement pass.
					checkOnly = true;
					break;
				}
			}

			// Without a wall, the recorded type is the last one read, from the top row.
			if (checkOnly) {
				if (direction == -1)
					this.collideLeft = type;
				else if (direction == 1)
					this.collideRight = type;
			}

			return type == 3;
		} else {
			return false;
		}
	}

	/**
	 * 垂直碰撞检测，包含斜坡（类型 5/6）处理
	 * @param direction -1=向上检测, 1=向下检测
	 * @param projectCheck true 时多探测 1 像素，并总是记录地块类型
	 * @return 是否碰撞
	 */
	private boolean collideVertical(int direction, boolean projectCheck) {
		if (this.kind != 13 &&
				this.kind != 11 &&
				this.kind != 12 &&
				this.kind != 14
				) {
			int py0 = 0, py1 = 0;
			// py0 = 左侧 hitbox 所在列, py1 = 右侧 hitbox 所在列
			py0 = (this.posX >> 8) + this.hitBox[0];
			py0 = py0 / GameCanvas.tileWidth;
			py1 = (this.posX >> 8 ) + this.hitBox[2];
			py1 = py1 / GameCanvas.tileWidth;

			int offset = (this.posY >> 8);
			if (direction < 0) {
				offset += this.hitBox[1];
				if (projectCheck)
					offset--;  // 检测上方1px
			} else if (direction > 0) {
				offset += this.hitBox[3];
				if (projectCheck)
					offset++;  // 检测下方1px
			}
			// Row under the top or bottom edge, 1 px further out when projecting.
			int x = offset / GameCanvas.tileHeight;
			int type = 0;

			// 下落或静止时检测斜坡地形
			if (this.velY >= 0 && (this.kind <= GameCanvas.maxLevel || this.kind == 5|| this.kind == 7|| this.kind == 6|| this.kind == 17)) {
			    Actor me = this;

			    int dir = me.flags[0] ? 1 : 0;

			    // For a type-5 tile at the right edge, rem is the distance from that edge to the
			    // tile's right side. With 16-pixel tiles and the edge at x 37, next is 2 and rem
			    // is 15 - 5 = 10, so in row 3 the feet land at 48 - 1 + 10 = 57.
			    int next = ((me.posX >> 8) + me.hitBox[2]) / GameCanvas.tileWidth;
			    int rem = ((me.posX >> 8) + me.hitBox[2]) % GameCanvas.tileWidth;
			    rem = GameCanvas.tileWidth - 1 - rem;
			    int bx = ((me.posY >> 8) + dir) / GameCanvas.tileHeight;

			    // Type-6 tiles use the left edge's offset cx inside its tile in the same way.
			    int xx = ((me.posX >> 8) + me.hitBox[0]) / GameCanvas.tileWidth;
			    int cx = ((me.posX >> 8) + me.hitBox[0]) % GameCanvas.tileWidth;
			    int yy = ((me.posY >> 8) + (dir == 0 ? 1 : 0)) / GameCanvas.tileHeight;

			    boolean si = false;
			    if (GameCanvas.getTileType(next, bx) == 0x05) {
			        me.posY = (bx * GameCanvas.tileHeight - 1 - me.hitBox[3] + rem)<<8;
			        si = true;
			    }
			    else if (GameCanvas.getTileType(xx, yy) == 0x06) {
			        if (dir == 0) me.posY = (yy * GameCanvas.tileHeight - 1 - me.hitBox[3] + cx) << 8;
			        else me.posY = (yy * GameCanvas.tileHeight - me.hitBox[3] + cx) << 8;
			        si = true;
			    }
			    else if (dir != 0) {
			        if (GameCanvas.getTileType(next, bx + 1) == 0x05) {
			            me.posY = ((bx+1) * GameCanvas.tileHeight - me.hitBox[3] + rem) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(next + 1, bx) == 0x05) {
			            me.posY = ((bx+1) * GameCanvas.tileHeight - 1 - me.hitBox[3]) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(xx, yy - 1) == 0x06) {
			            me.posY = ((yy-1) * GameCanvas.tileHeight - 1 - me.hitBox[3] + cx) << 8;
			            si = true;
			        }
			    }
			    else {
			        if (GameCanvas.getTileType(next, bx - 1) == 0x05) {
			            me.posY = ((bx-1) * GameCanvas.tileHeight - 1 - me.hitBox[3] + rem) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(xx, yy + 1) == 0x06) {
			            me.posY = ((yy+1) * GameCanvas.tileHeight - me.hitBox[3] + cx) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(xx - 1, yy) == 0x06) {
			            me.posY = ((yy+1) * GameCanvas.tileHeight - 1 - me.hitBox[3]) << 8;
			            si = true;
			        }
			    }
			    // A snap records type 5 and forces recording, so collideDown reads 5, which the
			    // player logic treats as ground.
			    if (si) {
			        type = 0x05;
			        projectCheck = true;
			    }
			}

			// Kinds 3, 4 and 20 repeat the snap with dir the other way round. This runs after the
			// block above and whatever velY is.
			if (this.kind == 4||this.kind == 3||this.kind == 20) {
			    Actor me = this;

			    int dir =  me.flags[0] ? 0 : 1;

			    int next = ((me.posX >> 8) + me.hitBox[2]) / GameCanvas.tileWidth;
			    int rem = ((me.posX >> 8) + me.hitBox[2]) % GameCanvas.tileWidth;
			    rem = GameCanvas.tileWidth - 1 - rem;
			    int bx = ((me.posY >> 8) + (dir != 0 ? 1 : 0)) / GameCanvas.tileHeight;

			    int xx = ((me.posX >> 8) + me.hitBox[0]) / GameCanvas.tileWidth;
			    int cx = ((me.posX >> 8) + me.hitBox[0]) % GameCanvas.tileWidth;
			    int yy = ((me.posY >> 8) + (dir != 0 ? 0 : 1)) / GameCanvas.tileHeight;

			    boolean si = false;
			    if (GameCanvas.getTileType(next, bx) == 0x05) {
			        me.posY = (bx * GameCanvas.tileHeight - 1 - me.hitBox[3] + rem)<<8;
			        si = true;
			    }
			    else if (GameCanvas.getTileType(xx, yy) == 0x06) {
			        if (dir == 0) me.posY = (yy * GameCanvas.tileHeight - 1 - me.hitBox[3] + cx) << 8;
			        else me.posY = (yy * GameCanvas.tileHeight - me.hitBox[3] + cx) << 8;
			        si = true;
			    }
			    else if (dir != 0) {
			        if (GameCanvas.getTileType(next, bx + 1) == 0x05) {
			            me.posY = ((bx+1) * GameCanvas.tileHeight - me.hitBox[3] + rem) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(next + 1, bx) == 0x05) {
			            me.posY = ((bx+1) * GameCanvas.tileHeight - 1 - me.hitBox[3]) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(xx, yy - 1) == 0x06) {
			            me.posY = ((yy-1) * GameCanvas.tileHeight - 1 - me.hitBox[3] + cx) << 8;
			            si = true;
			        }
			    }
			    else {
			        if (GameCanvas.getTileType(next, bx - 1) == 0x05) {
			            me.posY = ((bx-1) * GameCanvas.tileHeight - 1 - me.hitBox[3] + rem) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(xx, yy + 1) == 0x06) {
			            me.posY = ((yy+1) * GameCanvas.tileHeight - me.hitBox[3] + cx) << 8;
			            si = true;
			        }
			        else if (GameCanvas.getTileType(xx - 1, yy) == 0x06) {
			            me.posY = ((yy+1) * GameCanvas.tileHeight - 1 - me.hitBox[3]) << 8;
			            si = true;
			        }
			    }
			    if (si) {
			        type = 0x05;
			        projectCheck = true;
			    }
			}

			// The flat search runs only when no slope snapped. Upward only type 3 stops; downward
			// types 3 and 4 stop, so type 4 can be stood on but passed from below.
			if (type != 0x05) {
			    for (int col = py0; col <= py1; col++) {
			        type = GameCanvas.getTileType(col, x);
			        // 向上只检测墙(3)，向下检测 3~4
			        if (direction < 0 && type != 3) continue;
			        else if (direction > 0 && (type < 3 || type > 4))
			            continue;

			        if (direction == -1){
			            // The shift binds after the subtraction, so the whole pixel value becomes
			            // fixed point. The feet or head end 1 px clear of the tile.
			            this.posY = (x + 1) * GameCanvas.tileHeight - this.hitBox[1] << 8;
			        }
			        else if (direction == 1)
			            this.posY = x * GameCanvas.tileHeight - 1 - this.hitBox[3] << 8;
			        projectCheck = true;
			        break;
			    }
			}

			if (projectCheck) {
			    if (direction < 0) this.collideUp = type;
			    else if (direction > 0) this.collideDown = type;
			}

			// A slope snap reports type 5 and returns false, so update() keeps velY while
			// collideDown still reads ground.
			if (direction == -1) {
			    return type == 3;
			}
			return (type >= 3 && type <= 4);
		} else {
			return false;
		}
	}

	// 绘制角色当前帧
	private static void  paintActorFrame(int x, int y, AnimationData a, boolean flip1, boolean flip2, int frame, int i) {
		// Each frame is a list of 4-byte parts: module index, transform bits, signed x offset and
		// signed y offset. Each module is 4 bytes in moduleData: atlas x, y, width and height.
		byte[] frameData = a.frameData[frame];
		int width = a.image.getWidth();
		int height = a.image.getHeight();
		for (int j = 0; j < frameData.length; j += 4) {
			int k1 = (frameData[j] & 0xff) << 2;
			int l1 = frameData[j + 1] & 0xff;
			int k2 = a.moduleData[k1] & 0xff;
			int l2 = a.moduleData[k1 + 1] & 0xff;
			int image_width = a.moduleData[k1 + 2] & 0xff;
			int image_height = a.moduleData[k1 + 3] & 0xff;
			// Modules reaching past the atlas are cut to its size. Empty ones are skipped.
			if (k2 + image_width > width)
				image_width = width - k2;
			if (l2 + image_height > height)
				image_height = height - l2;
			if (image_width <= 0 || image_height <= 0)
				continue;
			int l29 = x;
			int i30 = y;
			int j30;
			// Flipping negates the part's offset and toggles transform bit 1 (horizontal) or bit 2
			// (vertical).
			if (flip1) {
				j30 = l29 - frameData[j + 2];
				l1 ^= 1;
			} else {
				j30 = l29 + frameData[j + 2];
			}
			int k30;
			if (flip2) {
				k30 = i30 - frameData[j + 3];
				l1 ^= 2;
			} else {
				k30 = i30 + frameData[j + 3];
			}
			int i31=image_width;
	        int j31=image_height;
	        // Bit 4 rotates the part, swapping its drawn width and height. Flip bits move the
	        // anchor so the part stays in the same box.
	        if((l1 & 0x4) != 0)
	        {
	            if((l1 & 1) == 0)
	                j30 -= image_height;
	            if((l1 & 2) != 0)
	                k30 -= image_width;
	            i31 = image_height;
	            j31 = image_width;
	        } else
	        {
	            if((l1 & 1) != 0)
	                j30 -= image_width;
	            if((l1 & 2) != 0)
	                k30 -= image_height;
	        }
			int j2 = 0;
			// j2 is the Sprite transform for drawRegion: bit 1 alone maps to TRANS_MIRROR (2), bit
			// 2 alone to TRANS_MIRROR_ROT180 (1), and both to TRANS_ROT180 (3). k2 and l2 are then
			// recomputed as the module's corner in the transformed atlas.
			switch (l1) {
			case 1:
				j2 = 2;
				k2 = width - k2 - image_width;
				break;

			case 2:
				j2 = 1;
				l2 = height - l2 - image_height;
				break;

			case 3:
				j2 = 3;
				k2 = width - k2 - image_width;
				l2 = height - l2
						- image_height;
				break;

			case 4:
				j2 = 5;
				int i3 = k2;
				k2 = height - l2 - image_height;
				l2 = i3;
				break;

			case 5:
				j2 = 4;
				int j3 = k2;
				k2 = l2;
				l2 = j3;
				break;

			case 6:
				j2 = 7;
				int k3 = k2;
				k2 = height - l2 - image_height;
				l2 = width - k3 - image_width;
				break;

			case 7:
				j2 = 6;
				int l3 = k2;
				k2 = l2;
				l2 = width - l3 - image_width;
				break;

			default:
				j2 = 0;
				break;
			}
			// Parts entirely above 0 or at or below 320 are skipped. Partly visible ones are
			// clipped to that band.
			if (k30 + j31 >= 0 && k30 < 320) {
               
				if (k30 <0) {
                    GameCanvas.graphics.setClip(j30, 0, i31, j31+k30);
                    GameCanvas.graphics.clipRect(j30, 0, i31, j31+k30);
                } else if (k30+j31>320) {
                    GameCanvas.graphics.setClip(j30, k30, i31, 320-k30);
                    GameCanvas.graphics.clipRect(j30, k30, i31, 320-k30);
                } else {
                    GameCanvas.graphics.setClip(j30, k30, i31, j31);
                    GameCanvas.graphics.clipRect(j30, k30, i31, j31);
                }
				// The clip shows only the module, so the whole atlas is drawn offset by the
				// module's corner. Anchor 20 is Graphics.TOP | Graphics.LEFT.
				if (j2 == 0)
					GameCanvas.graphics.drawImage(a.image, j30 - k2, k30 - l2,
							20);
				else

					GameCanvas.graphics.drawRegion(a.image, 0, 0,
							a.image.getWidth(), a.image.getHeight(), j2, j30 - k2,
							k30 - l2, 20);

			}
		}
	}

	/**
	 * 如果主角与自己重叠，把主角推到自己旁边
	 * @return true 表示发生了推挤
	 */
	private boolean resolveOverlap() {
		if (!this.flags[3])
			return false;
		Actor mySelf = GameData.actors[0];
		int piA, piB, plA, plB;
		// A player of kind 0 standing in state 0 is never pushed.
		if (mySelf.state==0 && mySelf.kind==0) {
			return false;
		} else {
			// Requires vertical overlap of the two hit boxes in fixed point before any push.
			piA = this.posY + (this.hitBox[1] << 8);
			piB = mySelf.posY + (mySelf.hitBox[3] << 8);
			if (piA > piB)
				return false;
		}
		plA = this.posY + (this.hitBox[3] << 8);
		plB = mySelf.posY + (mySelf.hitBox[1] << 8);
		if (plA < plB)
			return false;
		if (this.posX > mySelf.posX) {
			// piA is where the player's right edge would touch this actor's left edge. A gap
			// deeper than 8 px (0x800) is closed by 8 px, adjusted by the player's velocity, per
			// call; otherwise the player snaps to piA.
			piA = this.posX + ((this.hitBox[0] - mySelf.getHitBox()[2]) << 8);
			if (mySelf.posX > piA) {
				if (mySelf.posX - piA > 0x800) {
					mySelf.posX -= (0x800 + mySelf.velX);
				} else {
					mySelf.posX = piA;
				}
				// Re-running the wall test keeps the push from moving the player into a wall.
				mySelf.collideHorizontal(-1, false);
				return true;
			}
		} else {
			piA = this.posX + ((this.hitBox[2] - mySelf.getHitBox()[0]) << 8);
			if (mySelf.posX < piA) {
				if (piA - mySelf.posX > 0x800) {
					mySelf.posX += (0x800 - mySelf.velX);
				} else {
					mySelf.posX = piA;
				}
				mySelf.collideHorizontal(1, false);
				return true;
			}
		}
		return false;
	}

	/**
	 * 切换实体类型并重新载入动画，然后进入指定动作
	 */
	private void setType(int kind, int newState, boolean unused) {
		this.kind = kind;
		// Keeps the slot's kind table in step. Position and flags are left as they are.
		GameData.actorKinds[slot] = this.kind;
		this.animation = GameData.animations[kind];
		this.dirOffset = (this.flags[0] ? -44 : 44);
		GameCanvas.refresh();
		this.animation.load();
		this.setState(newState, 1);
	}

	/**
	 * 在第一个空槽位记录伤害数字（最多 8 个）
	 */
	private void addHurtNumber(int value, int x, int y) {
		int free = 0;
		// A zero value marks a free slot. When all eight are taken the number is dropped.
		for (int i = 0; i < 8 && spawnSlots[i << 2] != 0; i++) {
			free++;
		}
		if (free >= 8) {
			return;
		}
		spawnSlots[free << 2] = value;
		spawnSlots[(free << 2) + 1] = x;
		spawnSlots[(free << 2) + 2] = y;
		spawnSlots[(free << 2) + 3] = 0;
	}

	/**
	 * 添加一个飘字（伤害数值），随机决定上升速度
	 */
	private void addDamageNumber(int value, int x, int y) {
		spawning = true;
		int free = 0;
		for (int i = 0; i < 16 && effects[i * 6] != 0; i++) {
			free++;
		}
		// Only slots 0 to 14 are filled. When they are all in use the number is dropped, though
		// spawning is still set.
		if (free < 15) {
			effects[free * 6] = value;
			effects[free * 6 + 1] = x;
			effects[free * 6 + 2] = y;
			effects[free * 6 + 3] = 0;
			// The code has ones 0 to 4 and thousands 0 to 5, for example 3002. draw() adds the
			// thousands part each frame, and ten steps give the 55 px rise.
			effects[free * 6 + 4] = Math.abs(GameCanvas.random.nextInt() % 5) + Math.abs(GameCanvas.random.nextInt() % 6) * 1000;
			effects[free * 6 + 5] = 10;
		}
	}

}
