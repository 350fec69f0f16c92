//玩家数据：队伍、英雄属性与成长、技能、装备、金钱和背包
public final class GameData {
	
	/**
	 * Reward rows of /box_data: {type, id}, type 0 money, 1 drug, 2 equipment, 3 enhance stone.
	 * Row 0 money; rows 1..22 drugs 0..21; rows 23..44 equipment 0..21; row 45 the stone.
	 */
	static final int[][] rewardTable=buildRewardTable();
	
	/**
	 * Indexed by hero id, in the same order as heroNames.
	 */
	static final String[] heroDescriptions={
		"风逸，剑客，出身江南小镇，为人正直，攻守均衡。",
		"柳青，使刀的少女，身法轻快，善于闪避。",
		"陈默，持棍的大汉，沉默寡言，气血深厚，防御坚固。",
		"韩烈，豪爽的剑手，出手刚猛，易于暴击。",
		"岳灵，医家弟子，真气充沛，擅长疗伤。"
	};
	
	/** Rows of /skill_data that each hero can learn, by skill slot 0..3. */
	static final int[][] skillIds={
		{0,1,2,3},{4,5,6,7},{8,9,10,11},{12,13,14,15},{16,17,18,19}
	};
	
	/*
	 * 英雄基础属性与每级成长：生命,真气,最小攻击,最大攻击,防御,暴击%,闪避%,冰抗,毒抗,混乱抗(千分比)
	 * 属性 = 基础 + 等级 x 成长 + 装备
	 */
	private static final int[][] heroBase={
		{170,50,22,30,5,5,5,50,50,50},
		{140,70,20,28,4,10,10,50,50,50},
		{200,40,18,26,8,3,3,80,80,80},
		{160,50,24,34,5,12,4,50,50,50},
		{130,90,16,24,4,5,8,60,60,60}
	};
	/**
	 * Example: hero 0 at level 3 has 170 + 3 × 30 = 200 life before equipment.
	 */
	private static final int[][] heroGrowth={
		{30,10,4,5,2,0,0,5,5,5},
		{25,12,4,5,1,0,0,5,5,5},
		{35,8,3,4,2,0,0,8,8,8},
		{28,10,4,5,2,0,0,5,5,5},
		{25,15,3,4,1,0,0,6,6,6}
	};
	
	public String[] heroNames={"风逸","柳青","陈默","韩烈","岳灵"};
	
	/**
	 * useItem turns a position in this array into a hero id.
	 */
	public int[] party={0,1,2,3};//队伍中的英雄编号
	public int[] battleSlots={0,1,2};//出战位置，-1为空，0号位为主角
	public int gold=2000;
	public int crystals=0;//强化晶石
	public Backpack backpack=new Backpack();
	
	/**
	 * The arrays from here down are indexed by hero id 0 to 4; a hero keeps its values whether or
	 * not it is in battleSlots.
	 */
	private int[] level=new int[5];
	private int[] exp=new int[5];//本级内的经验
	private int[] hp=new int[5];
	private int[] qi=new int[5];
	/**
	 * useItem caps rage at 100. setRage does not check the range.
	 */
	private int[] rage=new int[5];//怒气 0..100
	
	/** skillLevels[hero][skill slot], 0 = not learned. */
	public int[][] skillLevels=new int[5][4];
	/** Learned skills of each hero in slot order, rebuilt by setLevel. */
	public Skill[][] skills=new Skill[5][];
	/**
	 * Filled once in the constructor from Skill.unlockLevel; setLevel compares levels against it.
	 */
	private int[][] unlockLevels=new int[5][4];
	/** {-1 none / 0 learned / 1 level raised, skill slot} since the last getLevelUpSkill. */
	private int[][] levelUpSkill=new int[5][2];
	
	/** heroEquipment[hero][slot]; an empty slot is new EquipmentInfo(-1, 0, 0). */
	public EquipmentInfo[][] heroEquipment=new EquipmentInfo[5][4];
	
	/**
	 * Filled by beginEquip: the backpack items that fit, and {resourceIndex, enhanceLevel} of
	 * each, row for row. Both are null when nothing fits.
	 */
	public EquipmentInfo[] candidates=null;
	public int[][] candidateCells=null;
	
	/**
	 * Reused only while id and enhance match the last preview. Any other pair builds a new
	 * EquipmentInfo.
	 */
	private EquipmentInfo previewItem=null;//预览用，避免每帧重新读取
	
	
	/*
	 * 新游戏
	 */
	public GameData(){
		// Order matters. The equipment slots must exist before setLevel, and getMaxHp reads them
		// through stat. unlockLevels for a hero is filled before that hero's setLevel. hp and qi
		// are set last, at the level-1 maximums.
		for(int h=0;h<5;h++){
			for(int s=0;s<4;s++){
				unlockLevels[h][s]=new Skill(skillIds[h][s],1).unlockLevel;
				heroEquipment[h][s]=new EquipmentInfo(-1,0,0);
			}
			setLevel(h,1);
			levelUpSkill[h][0]=-1;//开局学会的技能不算升级所得
			hp[h]=getMaxHp(h);
			qi[h]=getMaxQi(h);
		}
	}
	
	private static int[][] buildRewardTable(){
		// Row 0 stays {0, 0}, which is gold. One loop fills both blocks: i = 5 fills row 6 with
		// drug 5 and row 28 with equipment 5. Row 45 gets type 3 with id 0.
		int[][] t=new int[46][2];
		for(int i=0;i<22;i++){
			t[1+i][0]=1;
			t[1+i][1]=i;
			t[23+i][0]=2;
			t[23+i][1]=i;
		}
		t[45][0]=3;
		return t;
	}
	
	
	/*
	 * 属性k(见heroBase的列)：基础+等级成长+四件装备
	 */
	private int stat(int h,int k,EquipmentInfo[] equipment){
		int value=heroBase[h][k]+level[h]*heroGrowth[h][k];
		for(int i=0;i<equipment.length;i++)
			value+=equipmentBonus(equipment[i],k);
		return value;
	}
	
	/**
	 * Columns 0 to 4 come from EquipmentInfo getters. Crit, dodge and the three resistances add
	 * base + growth × enhanceLevel here, with k 7 to 9 indexing resistances 0 to 2.
	 */
	private static int equipmentBonus(EquipmentInfo e,int k){
		switch(k){
		case 0: return e.getLifeBonus();
		case 1: return e.getQiBonus();
		case 2: return e.getAttackMin();
		case 3: return e.getAttackMax();
		case 4: return e.getDefense();
		case 5: return e.crit+e.critGrowth*e.enhanceLevel;
		case 6: return e.dodge+e.dodgeGrowth*e.enhanceLevel;
		default: return e.resistances[k-7]+e.resistanceGrowths[k-7]*e.enhanceLevel;
		}
	}
	
	/*
	 * 假设slot位置换上(id,enhance)后的属性k，不改变任何数据
	 */
	private int previewStat(int h,int slot,int id,int enhance,int k){
		if(previewItem==null||previewItem.resourceIndex!=id||previewItem.enhanceLevel!=enhance)
			previewItem=new EquipmentInfo(id,enhance,1);
		// The four slot references are copied into a fresh array and only the chosen slot is
		// replaced, so heroEquipment itself is left unchanged.
		EquipmentInfo[] equipment=new EquipmentInfo[4];
		for(int i=0;i<4;i++)
			equipment[i]=heroEquipment[h][i];
		equipment[slot]=previewItem;
		return stat(h,k,equipment);
	}
	
	public final int getMaxHp(int h){ return stat(h,0,heroEquipment[h]); }
	public final int getMaxQi(int h){ return stat(h,1,heroEquipment[h]); }
	public final int getAttackMin(int h){ return stat(h,2,heroEquipment[h]); }
	public final int getAttackMax(int h){ return stat(h,3,heroEquipment[h]); }
	public final int getDefense(int h){ return stat(h,4,heroEquipment[h]); }
	public final int getCritRate(int h){ return stat(h,5,heroEquipment[h]); }
	public final int getDodgeRate(int h){ return stat(h,6,heroEquipment[h]); }
	
	/** type 0 ice, 1 poison, 2 chaos; per mille. */
	public final int getResist(int h,int type){ return stat(h,7+type,heroEquipment[h]); }
	
	public final int previewHp(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,0); }
	public final int previewQi(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,1); }
	public final int previewAttackMin(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,2); }
	public final int previewAttackMax(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,3); }
	public final int previewDefense(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,4); }
	public final int previewCrit(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,5); }
	public final int previewDodge(int h,int slot,int id,int enhance){ return previewStat(h,slot,id,enhance,6); }
	
	public final int getHp(int h){ return hp[h]; }
	public final void setHp(int h,int value){ hp[h]=value; }
	public final int getQi(int h){ return qi[h]; }
	public final void setQi(int h,int value){ qi[h]=value; }
	public final int getRage(int h){ return rage[h]; }
	public final void setRage(int h,int value){ rage[h]=value; }
	public final int getExp(int h){ return exp[h]; }
	public final void setExp(int h,int value){ exp[h]=value; }
	public final int getLevel(int h){ return level[h]; }
	
	/** Exp needed inside the current level: 60 at level 1, 120 at 2, 220 at 3 ... */
	public final int getNextLevelExp(int h){
		// Example: level 4 needs 4 × 4 × 20 + 40 = 360.
		return level[h]*level[h]*20+40;
	}
	
	/** Weapon class of the hero (zb_data column 10), also the first icon of its rows. */
	public final int getIconBase(int h){
		// Heroes 0 to 4 give 0, 1, 2, 0, 1.
		return h%3;
	}
	
	/**
	 * Returns the first slot holding h, or -1 if the hero is not in battleSlots.
	 */
	public final int getBattleSlot(int h){
		for(int i=0;i<battleSlots.length;i++)
			if(battleSlots[i]==h)
				return i;
		return -1;
	}
	
	
	/*
	 * 设置等级：达到解锁等级的技能学会，已学技能每3级提升一重；记录变化供getLevelUpSkill读取
	 */
	public final void setLevel(int h,int lv){
		level[h]=lv;
		int count=0;
		for(int s=0;s<4;s++){
			// Below the unlock level the slot's level is 0; from there it is 1 plus one per full 3
			// levels. Unlock 3 at level 8 gives 1 + 5 / 3 = 2.
			int now=lv<unlockLevels[h][s]?0:1+(lv-unlockLevels[h][s])/3;
			// Only a rise is recorded; lowering the level just lowers skillLevels. A newly learned
			// slot always overwrites the record, while a raise only writes when no learning is
			// recorded. Within one kind, the last slot checked wins.
			if(now>skillLevels[h][s]){
				if(skillLevels[h][s]==0){
					levelUpSkill[h][0]=0;
					levelUpSkill[h][1]=s;
				}else if(levelUpSkill[h][0]!=0){//学会新技能优先显示
					levelUpSkill[h][0]=1;
					levelUpSkill[h][1]=s;
				}
			}
			skillLevels[h][s]=now;
			if(now>0)
				count++;
		}
		// skills is rebuilt on every call from the learned slots only, in slot order. An index
		// into skills[h] equals the slot number only while all earlier slots are learned.
		skills[h]=new Skill[count];
		for(int s=0,i=0;s<4;s++)
			if(skillLevels[h][s]>0)
				skills[h][i++]=new Skill(skillIds[h][s],skillLevels[h][s]);
	}
	
	/**
	 * {-1 none / 0 learned / 1 level raised, skill slot} for the level-ups since the last call
	 * (BattleScene calls it once per hero after all setLevel calls of a battle); reading clears it.
	 */
	public final int[] getLevelUpSkill(int h){
		// The values are copied before the record is cleared, so the caller keeps them while the
		// next call sees -1.
		int[] result={levelUpSkill[h][0],levelUpSkill[h][1]};
		levelUpSkill[h][0]=-1;
		levelUpSkill[h][1]=0;
		return result;
	}
	
	
	/*
	 * 列出背包中能装在该英雄slot位置的装备（等级足够，武器须是本人兵器类别）
	 */
	public final void beginEquip(int slot,int h){
		// Both arrays are reset first, so an earlier call's candidates never remain. The backpack
		// is scanned twice: once to count, once to fill.
		candidates=null;
		candidateCells=null;
		if(backpack.equipment==null)
			return;
		int count=0;
		for(int i=0;i<backpack.equipment.length;i++)
			if(fits(backpack.equipment[i],slot,h))
				count++;
		if(count==0)
			return;
		candidates=new EquipmentInfo[count];
		candidateCells=new int[count][2];
		for(int i=0,j=0;i<backpack.equipment.length;i++)
			if(fits(backpack.equipment[i],slot,h)){
				candidates[j]=backpack.equipment[i];
				candidateCells[j][0]=backpack.equipment[i].resourceIndex;
				candidateCells[j][1]=backpack.equipment[i].enhanceLevel;
				j++;
			}
	}
	
	private boolean fits(EquipmentInfo e,int slot,int h){
		// Slot 0, the weapon, also needs the item's accuracy field to equal the hero's
		// getIconBase; other slots check only type and level.
		return e.type==slot&&e.level<=level[h]&&(slot!=0||e.accuracy==getIconBase(h));
	}
	
	/*
	 * 从背包取出(id,enhance)装在slot位置，换下的放回背包；id为-1时卸下
	 */
	public final void equipItem(int h,int slot,int id,int enhance){
		// old is kept so the removed item can go back into the backpack after the slot changes. hp
		// and qi are only clamped down to the new maximums, never raised. For example, dropping
		// armour that gave life cuts current hp to the lower maximum.
		EquipmentInfo old=heroEquipment[h][slot];
		if(id>=0){
			backpack.removeEquipment(backpack.indexOfEquipment(id,enhance),1);
			heroEquipment[h][slot]=new EquipmentInfo(id,enhance,1);
		}else{
			heroEquipment[h][slot]=new EquipmentInfo(-1,0,0);
		}
		if(old.resourceIndex>=0)
			backpack.addEquipment(old.resourceIndex,old.enhanceLevel,1);
		if(hp[h]>getMaxHp(h))
			hp[h]=getMaxHp(h);
		if(qi[h]>getMaxQi(h))
			qi[h]=getMaxQi(h);
	}
	
	
	/*
	 * 对队伍第position位的英雄使用背包第row+scroll个药品（药品由调用者扣除）
	 * 倒下的英雄只能用同时恢复生命和真气的药复活
	 */
	public final void useItem(int position,int row,int scroll){
		// row + scroll indexes the backpack's drug list, and position indexes party, not
		// battleSlots.
		Drug drug=backpack.drugs[row+scroll];
		int h=party[position];
		boolean revive=drug.type==0&&drug.healPercent>0&&drug.qiPercent>0;
		if(hp[h]<=0&&!revive)
			return;
		if(drug.type==0){
			int maxHp=getMaxHp(h),maxQi=getMaxQi(h);
			// A 100/100 drug fills life and Qi, sets rage to 100 and skips the bonus adds.
			if(drug.healPercent==100&&drug.qiPercent==100){
				hp[h]=maxHp;
				qi[h]=maxQi;
				rage[h]=100;
				return;
			}
			if(drug.healPercent>0)
				hp[h]=Math.min(hp[h]+maxHp*drug.healPercent/100+drug.lifeBonus,maxHp);
			if(drug.qiPercent>0)
				qi[h]=Math.min(qi[h]+maxQi*drug.qiPercent/100+drug.qiBonus,maxQi);
		}else if(drug.type==1){
			// For type 1, healPercent is the rage gain, capped at 100; other drug types change
			// nothing.
			rage[h]=Math.min(rage[h]+drug.healPercent,100);
		}
	}
}
