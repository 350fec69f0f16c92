/*
 * Creates a battle enemy of a given class at a given level. The constructor first clears every
 * field with reset. loadData then unpacks that class's row from a resource table into stats.
 * applyLevel copies those values into base and growth fields and derives each combat stat as base
 * plus level times growth. A negative class index skips the load, so every stat comes out zero and
 * the name stays null.
 */
import java.io.DataInputStream;

public final class Enemy {
	 
	
	private String name=null;
	public String displayName=null;
	/**
	 * 31 slots: slot 0 is skipped, 1-8 hold base stats, 9-11 skills, 12-15 base resistances, 16-23
	 * growths, 24-27 resistance growths, then dodge, base exp and base gold.
	 */
	private int []stats =null;//读取数据时使用
	
	//--------在战斗中该角色的数据，其计算方法为 基础值+(等级 * 成长值)-----

	public int level;//等级
	public int hp;//生命值
	public int maxHp;//生命最大值
	public int attack;// 攻击力
	public int defense;// 防御力
	public int magicAttack;//魔攻
	public int magicDefense;//魔防
	public int speed;// 速度
	public int accuracy;//hit
	
	public int []resistances={0,0,0,0};//抗性组
	public int critRate;//暴击
	public int dodgeRate;//闪避
	public int baseExp;//经验
	public int baseGold;//金钱
	
	//基础值
	private int baseHp;
	private int baseAttack;// 攻击力
	private int baseDefense;// 防御力
	private int baseMagic;// 魔攻
	private int baseMagicDefense;//魔防
	private int baseSpeed;// 速度
	private int baseAccuracy;
	private int baseCritical;// 暴击
	/**
	 * Public, and reset zeroes it in place rather than replacing it, so outside references see the
	 * new values.
	 */
	public int [] skills={0,0,0};//战斗中使用的技能种类编号
	private int []baseResistances={0,0,0,0};//基本抗性组
	
	//成长
	private int hpGrowth;
	private int attackGrowth;
	private int defenseGrowth;
	private int magicGrowth;
	private int magicDefenseGrowth;
	private int speedGrowth;
	private int accuracyGrowth;
	private int criticalGrowth;
	private int[]resistanceGrowth={0,0,0,0};
	
	
	
	//-------------------------------------
	
		
	
	//职业初始化，level指定敌人获得的属性
	Enemy(int classIndex,int level){
		// reset must run first because it allocates the zeroed stats array that loadData fills and
		// applyLevel reads.
		reset();
		this.level=level;
		if(classIndex>=0)
			loadData("/enemy_data",classIndex);
		
		//以下根据level确定级属性
		applyLevel(level);
	}
		
	/*
	 * 清除所有数据
	 */
	private void reset(){
		stats=new int[31];
		name=null;
		displayName=null;
		level=0;
		hp=0;
		maxHp=0;
		attack=0;
		defense=0;
		magicAttack=0;
		magicDefense=0;
		speed=0;
		accuracy=0;
		
		for(int i=0;i<resistances.length;i++)
			resistances[i]=0;
		
		//基础值
		baseHp=0;
		baseAttack=0;// 攻击力
		baseDefense=0;// 防御力
		baseMagic=0;// 魔攻
		baseMagicDefense=0;//魔防
		baseSpeed=0;// 速度
		baseAccuracy=0;
		baseCritical=0;// 暴击
		for(int i=0;i<skills.length;i++)
			skills[i]=0;
		for(int i=0;i<baseResistances.length;i++)
			baseResistances[i]=0;
		
		//成长
		hpGrowth=0;
		attackGrowth=0;
		defenseGrowth=0;
		magicGrowth=0;
		magicDefenseGrowth=0;
		speedGrowth=0;
		accuracyGrowth=0;
		criticalGrowth=0;
		for(int i=0;i<resistanceGrowth.length;i++)
			resistanceGrowth[i]=0;
	}
	
	
	/*
	 * 填写属性，依据敌人等级
	 */
	private void applyLevel(int level){
		displayName=name;
		// Reads 30 values in a fixed order and leaves ptr at 31; the order and count here must
		// match the layout of the data rows.
		int ptr=1;//数据值的下标，第0项不读取
		baseHp=stats[ptr++];
		baseAttack=stats[ptr++];
		baseDefense=stats[ptr++];
		baseMagic=stats[ptr++];
		baseMagicDefense=stats[ptr++];
		baseSpeed=stats[ptr++];
		baseAccuracy=stats[ptr++];
		baseCritical=stats[ptr++];
		for(int i=0;i<skills.length;i++)
			skills[i]=stats[ptr++];
		for(int i=0;i<baseResistances.length;i++)
			baseResistances[i]=stats[ptr++];
		
		hpGrowth=stats[ptr++];
		attackGrowth=stats[ptr++];
		defenseGrowth=stats[ptr++];
		magicGrowth=stats[ptr++];
		magicDefenseGrowth=stats[ptr++];
		speedGrowth=stats[ptr++];
		accuracyGrowth=stats[ptr++];
		criticalGrowth=stats[ptr++];
		for(int i=0;i<resistanceGrowth.length;i++)
			resistanceGrowth[i]=stats[ptr++];
		// Dodge, base exp and base gold are used as stored and do not scale with level, unlike the
		// stats below.
		dodgeRate=stats[ptr++];
		baseExp=stats[ptr++];
		baseGold=stats[ptr++];
		
		
		//根据 基础值 与 成长值得出此时角色的属性数值
		hp=maxHp=baseHp+level*hpGrowth;
		attack=baseAttack+level*attackGrowth;
		defense=baseDefense+level*defenseGrowth;
		magicAttack=baseMagic+level*magicGrowth;
		magicDefense=baseMagicDefense+level*magicDefenseGrowth;
		speed=baseSpeed+level*speedGrowth;
		accuracy=baseAccuracy+level*accuracyGrowth;
		critRate=baseCritical+level*criticalGrowth;
		for(int i=0;i<resistances.length;i++){
			resistances[i]=baseResistances[i]+level*resistanceGrowth[i];
		}
	}
	
	
	/*
	 * 从数据文件中载入数据，职业编号为classIndex
	 */
	private void loadData(String path,int classIndex){
		try{
			byte[] rowCol=new byte[2];//行，列
			
			final DataInputStream f=new DataInputStream(getClass().getResourceAsStream(path));
			// Unlike in Drug, the name is kept exactly as the table returns it.
			name=GraphicsUtil.readStringTable("enemy_name", classIndex);
			f.readFully(rowCol);//读取行列数据
			
			// Each row holds rowCol[1] values at two bytes each. stats has 31 slots, so the column
			// count must not exceed 31.
			final byte[][]data=new byte[rowCol[0]][rowCol[1]<<1];
			
			for(int i=0;i<data.length;i++){
				f.readFully(data[i]);
			}
			
			final int[]temp=new int[data[classIndex].length];
			for(int p=0;p<temp.length;p++)
				temp[p]=data[classIndex][p];
			
			//将高位低位连接
			int idx=0;
			// The same packing as in Drug: each value is the high byte shifted left by 7 plus the
			// low byte.
			for(int i=0;i<temp.length;i++){
				if(i%2==0)
					stats[idx]=temp[i]<<7;
				if(i%2==1){
					stats[idx]+=temp[i];
					idx++;
				}
			}
			
			f.close();
		}
		catch(Exception e){
			// Load errors are only printed. stats keeps whatever was filled, and applyLevel still
			// runs on it.
			e.printStackTrace();
		}
	}
	
}
