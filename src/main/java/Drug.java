/*
 * Builds one drug entry from an id and a count. The constructor loads eight packed values for that
 * id from a resource table and copies them into the named fields. It then composes a short
 * description string from the type, the target flag and the amounts. A negative id skips the load,
 * so every value stays zero and the name stays empty.
 */
import java.io.DataInputStream;

public final class Drug {
	/**
	 * Set by loadData from the drug_name string table; a name of five or more characters loses its
	 * first two characters.
	 */
	private String name="";//读取数据时使用
	private int []stats =null;//读取数据时使用
	
	String description="";
	String displayName="";
	int type=0;
	int special=0;
	int price=0;
	int healPercent=0;
	int lifeBonus=0;
	int qiPercent=0;
	int qiBonus=0;
	int targetsAll=0;//0为单体，其他为全体
	int count=0;//数量
	int id=0;
	
	
	Drug(int id,int count){
		// A fresh zeroed array, so a skipped or failed load leaves every derived value at zero.
		stats =new int[8];
		description="";
		displayName="";
		
		type=0;
		special=0;
		price=0;
		healPercent=0;//生命回复百分比
		lifeBonus=0;//数字生命回复
		qiPercent=0;//气力回复百分比
		qiBonus=0;//气力回复数字
		targetsAll=0;
		
		
		this.id=id;
		this.count=count;
		
		if(id>=0)
			loadData("/drug_data",id);
		
		
		displayName=name;
		type=stats[0];
		special=stats[1];
		price=stats [2];
		
		healPercent=stats[3];//生命回复百分比
		lifeBonus=stats[4];//数字生命回复
		qiPercent=stats[5];//气力回复百分比
		qiBonus	= stats[6];//气力回复数字
		targetsAll=stats[7];
		description="";
		if(special==1)
			description+="特:";
		
		// The text depends on type. Type 0 restores life, qi or both, and both means revival. Type
		// 1 restores rage, type 2 clears the status given by healPercent codes 1 to 4, and type 3
		// makes everyone flee. Example: single target, type 0, healPercent 30, qiPercent 0,
		// lifeBonus 50 gives "单回+30%+50生命".
		if(targetsAll==0){//单体
			
			if(type==0){//恢复体力，真气，或者两者都恢复
				if(healPercent>0&&qiPercent==0){
					description+="单回+"+healPercent+"%+"+lifeBonus+"生命";
				}
				else if(healPercent==0&&qiPercent>0){
					description+="单回+"+qiPercent+"%+"+qiBonus+"真气";
				}
				else if(healPercent>0&&qiPercent>0){
					if(healPercent==100&&qiPercent==100)
						description+="单体复活全恢复";
					else
						description+="单体复活"+healPercent+"%气血";
				}
			}
			else if(type==1){//恢复怒气
				if(healPercent>0){
					description+="单体恢复"+healPercent+"怒气";
				}
			}
			else if(type==2){//恢复异常状态
				if(healPercent==1){
					description+="解除单体冰冻状态";
				}
				else if(healPercent==2){
					description+="解除单体毒状态";
				}
				else if(healPercent==3){
					description+="解除单体混乱状态";
				}
				else if(healPercent==4){
					description+="解除单体所有不良状态";
				}
			}
			
			else if(type==3){
				description+="全部逃跑";
			}
		}
		else{//全体
			if(type==0){//恢复体力，真气，或者两者都恢复
				if(healPercent>0&&qiPercent==0){
					description+="全体+"+healPercent+"%+"+lifeBonus+"生命";
				}
				else if(healPercent==0&&qiPercent>0){
					description+="全体+"+qiPercent+"%+"+qiBonus+"真气";
				}
				else if(healPercent>0&&qiPercent>0){
					if(healPercent==100&&qiPercent==100)
						description+="全体复活全恢复";
					else
						description+="全体复活"+healPercent+"%气血";
				}
			}
			else if(type==1){//恢复怒气
				if(healPercent>0){
					description+="全体恢复"+healPercent+"怒气";
				}
			}
			else if(type==2){//恢复异常状态
				if(healPercent==1){
					description+="解除全体冰冻状态";
				}
				else if(healPercent==2){
					description+="解除全体毒状态";
				}
				else if(healPercent==3){
					description+="解除全体混乱状态";
				}
				else if(healPercent==4){
					description+="解除全体所有不良状态";
				}
			}
			else if(type==3){
				description+="全部逃跑";
			}
		}
	}
	
	
	
	/*
	 * 从数据文件中载入数据，index,为记录编号
	 */
	private void loadData(String path,int index){
		try{
			byte[] rowCol=new byte[2];//行，列
			
			final DataInputStream f=new DataInputStream(getClass().getResourceAsStream(path));
			
			name=GraphicsUtil.readStringTable("drug_name", index);
			if(name.length()>=5)
			name=name.substring(2);
			f.readFully(rowCol);//读取行列数据
			
			// The column count is doubled because each value is stored as two bytes; for example,
			// 8 columns give 16 bytes per row.
			final byte[][]data=new byte[rowCol[0]][rowCol[1]<<1];
			
			// Every row is read even though only row index is used. An index at or past the row
			// count throws, the handler below catches it, and stats stays zero.
			for(int i=0;i<data.length;i++){
				f.readFully(data[i]);
			}
			
			final int[]temp=new int[data[index].length];
			for(int p=0;p<temp.length;p++)
				temp[p]=data[index][p];
			
			//将高位低位连接
			int idx=0;
			// Each byte pair forms one value: the high byte shifted left by 7 plus the low byte.
			// Example: bytes 1 and 20 give (1<<7)+20 = 148.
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
			e.printStackTrace();
		}
	}
	
	
}
