//背包数据
public final class Backpack {
	
	/**
	 * Rows of {id, enhanceLevel, count}, one per distinct id and enhance-level pair, because
	 * addEquipment merges matching pairs into one row. The field is null, not an empty array, when
	 * no equipment is held.
	 */
	int[][]equipmentStacks=null;//叠加装备
	/**
	 * Rows of {id, count}, one per distinct id because addDrug merges repeats; null when no drugs
	 * are held.
	 */
	int[][]drugStacks=null;//叠加药品
	
	/**
	 * Rebuilt in full from equipmentStacks after each addEquipment and removeEquipment, so entry i
	 * comes from row i. An index found here can therefore be passed to removeEquipment.
	 */
	public EquipmentInfo[]equipment=null;//所有装备（包括未装备的）
	/**
	 * Rebuilt from drugStacks after each addDrug and removeDrug, so an index from indexOfDrug
	 * lines up with a drugStacks row.
	 */
	public Drug drugs[]=null;//所有药品
	
	/**
	 * Each row is {resourceIndex, enhanceLevel, count}, filled by collectByType. It stays null
	 * when no item matches.
	 */
	int[][] selectedItems=null;//记录下得到包裹中的符合条件的东西
	
	
	
	/*
	 *获得指定装备在数组中的下标 
	 */
	public final int indexOfEquipment(int id,int enhanceLevel){
		// A linear search on the id and enhance-level pair. Since merging keeps pairs distinct, at
		// most one entry matches.
		if(equipment==null)
			return 0;//0标志返回错误
		for(int i=0;i<equipment.length;i++){
			if(equipment[i].resourceIndex==id){
				if(equipment[i].enhanceLevel==enhanceLevel)
					return i;
				}
		}
		return 0;
	}
	
	
	/*
	 * 从包裹中得到相应种类 的东西
	 */
	public final void collectByType(int itemType){
		try{
			// Cleared first so no rows from an earlier call remain; it stays null when nothing
			// matches.
			selectedItems=null;
			if(equipment==null)
				return;
			
			// One scratch buffer is reused for every match. This works because appendSelected
			// copies the values into its own new row.
			int[]temp={0,0,0};
			for(int i=0;i<equipment.length;i++){
				// Items with a negative level are left out, whatever the requested type.
				if(itemType==0&&equipment[i].type==0&&equipment[i].level>=0){
					temp[0]=equipment[i].resourceIndex;
					temp[1]=equipment[i].enhanceLevel;
					temp[2]=equipment[i].count;
					appendSelected(temp);
				}
				if(itemType==1&&equipment[i].type==1&&equipment[i].level>=0){
					temp[0]=equipment[i].resourceIndex;
					temp[1]=equipment[i].enhanceLevel;
					temp[2]=equipment[i].count;
					appendSelected(temp);
				}
				if(itemType==2&&equipment[i].type==2&&equipment[i].level>=0){
					temp[0]=equipment[i].resourceIndex;
					temp[1]=equipment[i].enhanceLevel;
					temp[2]=equipment[i].count;
					appendSelected(temp);
				}
				if(itemType==3&&equipment[i].type==3&&equipment[i].level>=0){
					temp[0]=equipment[i].resourceIndex;
					temp[1]=equipment[i].enhanceLevel;
					temp[2]=equipment[i].count;
					appendSelected(temp);
				}
				// Type 4 gathers every item whose type is not 0, so it overlaps types 1 to
				// 3.
				if(itemType==4&&equipment[i].type!=0&&equipment[i].level>=0){
					temp[0]=equipment[i].resourceIndex;
					temp[1]=equipment[i].enhanceLevel;
					temp[2]=equipment[i].count;
					appendSelected(temp);
				}
			}
			
		}catch(Exception e){
			GraphicsUtil.log("得到包裹中的东西出错"+e);
		}
		
	}

	


	
	
	/*
	 * 强化号id，强化等级为　enhanceLevel的装备
	 */
	public final void upgradeEquipment(int id,int enhanceLevel){
		try{
			// A negative id or enhance level skips the removal, but one item at enhanceLevel+1 is
			// still added. Example: upgradeEquipment(7, 2) takes one from the (7, 2) stack and
			// adds one to (7, 3), merging into that stack if it exists.
			if(id>=0&&enhanceLevel>=0){
				removeEquipment(indexOfEquipment(id,enhanceLevel),1);
			}
			addEquipment(id,enhanceLevel+1,1);
		}catch(Exception e){
			GraphicsUtil.log("包裹类强化装备函数出错"+e);
		}
	}
	

	
	/*
	 * 向数组中添加一个记录,for collectByType
	 * 
	 */
	
	private void appendSelected(int[]selectedItem){
		try{
			// The first match creates a single-row table.
			if(selectedItems==null){
				selectedItems=new int[1][selectedItem.length];
				for(int i=0;i<selectedItem.length;i++){
					selectedItems[0][i]=selectedItem[i];
				}
				return;
			}

			// Each append copies the whole table into a temporary, then into a table one row
			// longer, so gathering n matches copies O(n²) values. Example: with 2 rows held, a
			// third append copies both rows twice and writes the new row at index 2.
			int[][]temp=new int[selectedItems.length][selectedItem.length];
			for(int i=0;i<temp.length;i++)
				for(int j=0;j<temp[i].length;j++)
					temp[i][j]=selectedItems[i][j];
			
			selectedItems=null;
			selectedItems=new int[temp.length+1][selectedItem.length];
			
			for(int i=0;i<temp.length;i++)
				for(int j=0;j<temp[i].length;j++)
					selectedItems[i][j]=temp[i][j];
			
			for(int j=0;j<selectedItem.length;j++){
				selectedItems[temp.length][j]=selectedItem[j];
			}
			
			
		}catch(Exception e){
			GraphicsUtil.log("添加数组出错"+e);
		}
		
		
	}

	
	
	/*
	 * 添加装备
	 */
	public final void addEquipment(int id,int enhanceLevel,int count){
		try{
			// Stacks merge only on the exact id and enhance-level pair, so the same id at another
			// level gets its own row. Example: from {{5,0,2}}, addEquipment(5,0,3) gives
			// {{5,0,5}}, while addEquipment(5,1,1) appends {5,1,1}.
			if(equipmentStacks!=null){
				boolean mergeSuccess=false;
				for(int i=0;i<equipmentStacks.length;i++){
					if(equipmentStacks[i][0]==id&&equipmentStacks[i][1]==enhanceLevel){
						equipmentStacks[i][2]+=count;
						mergeSuccess=true;
						break;
					}
				}
				
				if(!mergeSuccess){
					// Growing by one row means copying into a temporary and then into an array one
					// row longer. The new pair goes last, so existing row indices do not move.
					int[][]newStack=new int[equipmentStacks.length][3];
					//向新数组复制数据
					for(int i=0;i<newStack.length;i++){
						for(int j=0;j<newStack[0].length;j++){
							newStack[i][j]=equipmentStacks[i][j];
						}
					}
					
					equipmentStacks=null;
					equipmentStacks=new int[newStack.length+1][newStack[0].length];
					//复制数据
					for(int i=0;i<newStack.length;i++)
						for(int j=0;j<newStack[0].length;j++)
							equipmentStacks[i][j]=newStack[i][j];
							
						equipmentStacks[newStack.length][0]=id;//新纪录种类编号
						equipmentStacks[newStack.length][1]=enhanceLevel;//强化度
						// A new row starts at 0, so adding count here is the same as assigning it.
						equipmentStacks[newStack.length][2]+=count;
				}
			}
			else{
				equipmentStacks=new int[1][3];
				equipmentStacks[0][0]=id;//种类
				equipmentStacks[0][1]=enhanceLevel;//强化度
				equipmentStacks[0][2]=count;//数量
			}
			
			// The object array is rebuilt from scratch after each change so it matches
			// equipmentStacks row for row.
			equipment=null;
			equipment=new EquipmentInfo[equipmentStacks.length];
			for(int i=0;i<equipment.length;i++){
				equipment[i]=new EquipmentInfo(equipmentStacks[i][0],equipmentStacks[i][1],equipmentStacks[i][2]);
			}
			
			
		}
		catch(Exception e){
			GraphicsUtil.log("添加装备出错"+e);
		}
	}
	
	/*
	 * 删除装备，只有该项数量减为0并被移除时返回true
	 */
	public final boolean removeEquipment(int index,int count){
		// Returns true only when the stack reaches exactly zero and its row is dropped; a partial
		// removal returns false.
		boolean removed=false;
		try{
			
			if(equipmentStacks!=null){
				boolean emptied=false;
				int removeIndex=0;
				// The loop only locates row index, so an index outside the table changes nothing.
				for(int i=0;i<equipmentStacks.length;i++){
					if(i==index){
						// A count larger than the stack leaves the stack untouched: the request is
						// refused, not clamped.
						if(equipmentStacks[i][2]>=count){
							equipmentStacks[i][2]-=count;
							if(equipmentStacks[i][2]==0){
								emptied=true;
								removeIndex=i;
								break;
							}
						}
						else{
							break;
						}
					}
				}
				
				if(emptied){
					if(equipmentStacks.length>1){
						// Rows before removeIndex keep their positions and later rows move up by
						// one. Example: dropping row 1 from {A,B,C} gives {A,C}, so C moves from
						// index 2 to 1 and any index held from before is stale.
						int[][]newStack=new int[equipmentStacks.length-1][3];

						//向新数组复制数据
						for(int i=0;i<equipmentStacks.length-1;i++){
							if(i>=removeIndex){
								for(int j=0;j<newStack[0].length;j++) 
									newStack[i][j]=equipmentStacks[i+1][j];
							}
							else{
								for(int j=0;j<newStack[0].length;j++) 
									newStack[i][j]=equipmentStacks[i][j];
							}
						}
						
						
						equipmentStacks=null;
						equipmentStacks=new int[newStack.length][3];
						for(int i=0;i<newStack.length;i++)
							for(int j=0;j<newStack[0].length;j++)
								equipmentStacks[i][j]=newStack[i][j];
					}
					else{
						// Removing the only row sets the table back to null, the empty state the
						// other methods test for.
						equipmentStacks=null;
					}
					removed=true;
				}
			}
			
			//重建装备数据
			equipment=null;
			// The array is rebuilt even when nothing changed, and it stays null once no stacks
			// remain.
			if(equipmentStacks!=null){
				equipment=new EquipmentInfo[equipmentStacks.length];
				for(int i=0;i<equipment.length;i++){
					equipment[i]=new EquipmentInfo(equipmentStacks[i][0],equipmentStacks[i][1],equipmentStacks[i][2]);
				}
			}
			
		}catch(Exception e){
			GraphicsUtil.log("删除装备出错"+e);
		}
		return removed;
		
	}
	
	
	
	
	/*
	 * 添加药品
	 */
	public final void addDrug(int id,int count){
		// A negative id is ignored, so no row is added.
		if(id<0)
			return;
		
		
		if(drugStacks!=null){
			boolean mergeSuccess=false;
			for(int i=0;i<drugStacks.length;i++){
				// Drugs merge on id alone, with no enhance level. Example: from {{3,4}},
				// addDrug(3,2) gives {{3,6}} and addDrug(9,1) appends {9,1}.
				if(drugStacks[i][0]==id){
					drugStacks[i][1]+=count;
					mergeSuccess=true;
					break;
				}
			}
			
			if(!mergeSuccess){
				int[][]newStack=new int[drugStacks.length][2];
				//向新数组复制数据
				for(int i=0;i<newStack.length;i++){
					for(int j=0;j<newStack[0].length;j++){
						newStack[i][j]=drugStacks[i][j];
					}
				}
				
				drugStacks=null;
				drugStacks=new int[newStack.length+1][newStack[0].length];
				//复制数据
				for(int i=0;i<newStack.length;i++)
					for(int j=0;j<newStack[0].length;j++)
						drugStacks[i][j]=newStack[i][j];
						
					drugStacks[newStack.length][0]=id;
					// A new row starts at 0, so adding count here is the same as assigning it.
					drugStacks[newStack.length][1]+=count;
			}
		}
		else{
			drugStacks=new int[1][2];
			drugStacks[0][0]=id;
			drugStacks[0][1]=count;
		}
		
		// Each Drug is built anew here, and its constructor reloads data from the resource file
		// for every row with a non-negative id on each add.
		drugs=null;
		drugs=new Drug[drugStacks.length];
		for(int i=0;i<drugs.length;i++){
			drugs[i]=new Drug(drugStacks[i][0],drugStacks[i][1]);
		}
	}
	
	
	/*
	 * 删除药品，只有该项数量减为0并被移除时返回true
	 */
	public final boolean removeDrug(int index,int count){
	
		// Follows the same steps as removeEquipment on {id, count} rows, but has no exception
		// handler around it.
		boolean removed=false;
		
		if(drugStacks!=null){
			boolean emptied=false;
			int removeIndex=0;
			for(int i=0;i<drugStacks.length;i++){
				if(i==index){
					if(drugStacks[i][1]>=count){
						drugStacks[i][1]-=count;
						if(drugStacks[i][1]==0){
							emptied=true;
							removeIndex=i;
							break;
						}
					}else{
						break;
					}
				}
			}
			
			if(emptied){
				// Later rows move up by one, so any index past removeIndex changes.
				if(drugStacks.length>1){
					int[][]newStack=new int[drugStacks.length-1][2];

					//向新数组复制数据
					for(int i=0;i<drugStacks.length-1;i++){
						if(i>=removeIndex){
							for(int j=0;j<newStack[0].length;j++) 
								newStack[i][j]=drugStacks[i+1][j];
						}
						else{
							for(int j=0;j<newStack[0].length;j++) 
								newStack[i][j]=drugStacks[i][j];
						}
					}
					
					
					drugStacks=null;
					drugStacks=new int[newStack.length][2];
					for(int i=0;i<newStack.length;i++)
						for(int j=0;j<newStack[0].length;j++)
							drugStacks[i][j]=newStack[i][j];
				}
				else{
					drugStacks=null;
				}
				removed=true;
			}
		}
		
		//重建药品数据
		drugs=null;
		if(drugStacks!=null){
			drugs=new Drug[drugStacks.length];
			for(int i=0;i<drugs.length;i++){
				drugs[i]=new Drug(drugStacks[i][0],drugStacks[i][1]);
			}
		}
		return removed;
		
	}
	
	
	
	/*
	 * 查找所需药物在数组中的下标，没有找到返回－1
	 */
	public final int indexOfDrug(int id){
		// Matches on id alone; because addDrug merges by id, the first hit is the only one.
		if(drugs==null)
			return -1;
		for(int i=0;i<drugs.length;i++)
			if(drugs[i].id==id)
				return i;
		
		return -1;
	}
	
	
}
