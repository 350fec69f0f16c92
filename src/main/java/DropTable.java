/**
 * Shop stock for a stage and shop type. ids holds the indices. Type 0, and type 6 only at stage 11,
 * fill items. Other types fill equipments.
 */
public final class DropTable {
	/**
	 * Parallel to whichever of items or equipments gets built: slot i of that array is made from
	 * ids[i].
	 */
	public int[] ids=null;
	/**
	 * Filled only by shop types 1 to 5. An item table leaves it null, so reading it for type 0 or
	 * type 6 gives null.
	 */
	public EquipmentInfo[] equipments=null;
	/**
	 * Filled only for item tables, with one Drug per id and 0 as the second argument. Equipment
	 * tables leave it null.
	 */
	public Drug[] items=null;
	/**
	 * Only passed on to init. Nothing reads it after construction.
	 */
	private int stage=0;
	/**
	 * init reads this field rather than taking it as an argument, so changing it later does not
	 * rebuild the arrays.
	 */
	public int shopType=0;
	/**
	 * Unlisted stages or shop types leave ids, items and equipments all null. Callers must check for
	 * null before use.
	 */
	DropTable(int stage,int shopType){
		this.stage=stage;
		// shopType must be stored before init runs, because init reads the field to choose the
		// inner branch. With the two lines swapped the field would still be 0, and every table
		// would be built as type 0.
		this.shopType=shopType;
		ids=null;
		equipments=null;
		// Only the exact stages 5, 11, 16, 25, 32, 36 and 41 match. A stage between them, such as
		// 12, gets no stock instead of the nearest lower table.
		init(this.stage);
	}
	/**
	 * The stage decides the pool. Most later stages offer higher equipment ids, and type 5 is the
	 * same at every stage.
	 */
	private void init(int stage){
		// Resetting ids first means a stage and type pair that matches no case ends with ids null.
		ids=null;
		switch(stage){
			case 5:{
				switch(shopType){
					case 0:{
						// Each branch follows one pattern: set ids, replace the target array with
						// a fresh one of the same length, then build each element from the id at
						// the same index. Here 9 ids give 9 Drug objects.
						ids=new int[]{0,1,5,6,13,14,17,18,19};
						items=null;
						items=new Drug[ids.length];
						for(int i=0;i<ids.length;i++){
							items[i]=new Drug(ids[i],0);
						}
					}break;
					case 1:{
						ids=new int[]{0,1,2,3};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							// Every equipment is built as EquipmentInfo(id, 0, 0), so only the id
							// differs between entries.
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 2:{
						ids=new int[]{9,10,11,12};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 3:{
						ids=new int[]{18,19,20,21};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 4:{
						ids=new int[]{26,27,28,29,37,38,39};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 5:{
						ids=new int[]{8,17,25,34,35,36,44,51};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
				}
			}break;
			// For types 0 to 4, the stage 11 lists are shorter than those at stage 5. For example,
			// type 1 drops id 3 and offers only 0 to 2.
			case 11:{
				switch(shopType){
					case 0:{
						ids=new int[]{0,5,13,17,18,19};
						items=null;
						items=new Drug[ids.length];
						for(int i=0;i<ids.length;i++){
							items[i]=new Drug(ids[i],0);
						}
					}break;
					case 1:{
						ids=new int[]{0,1,2};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 2:{
						ids=new int[]{9,10,11};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 3:{
						ids=new int[]{18,19};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 4:{
						ids=new int[]{26,27,28};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 5:{
						ids=new int[]{8,17,25,34,35,36,44,51};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					// Type 6 exists only at stage 11. At every other stage it yields nothing.
					case 6:{
						// Type 6 takes the item path like type 0, so only items is filled, but
						// from a different id list.
						ids=new int[]{3,4,8,9,11,12,16,20,21};
						items=null;
						items=new Drug[ids.length];
						for(int i=0;i<ids.length;i++){
							items[i]=new Drug(ids[i],0);
						}
					}break;
				}
			}break;
			case 16:
			{
				switch(shopType){
					case 0:{
						// Stage 16 restores the nine-id item list used at stage 5.
						ids=new int[]{0,1,5,6,13,14,17,18,19};
						items=null;
						items=new Drug[ids.length];
						for(int i=0;i<ids.length;i++){
							items[i]=new Drug(ids[i],0);
						}
					}break;
					case 1:{
						// Type 1 slides a run of five consecutive ids up as the stage rises: 1 to
						// 5 here, 2 to 6 at stage 25, and 3 to 7 at stages 32, 36 and 41. Type 2
						// shifts the same way.
						ids=new int[]{1,2,3,4,5};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 2:{
						ids=new int[]{10,11,12,13,14};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 3:{
						ids=new int[]{19,20,21,22,23};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 4:{
						ids=new int[]{27,28,29,30,37,38,39,40};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 5:{
						ids=new int[]{8,17,25,34,35,36,44,51};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
				}
			}break;
			case 25:
			{
				switch(shopType){
					case 0:{
						ids=new int[]{0,1,5,6,13,14,17,18,19};
						items=null;
						items=new Drug[ids.length];
						for(int i=0;i<ids.length;i++){
							items[i]=new Drug(ids[i],0);
						}
					}break;
					case 1:{
						ids=new int[]{2,3,4,5,6};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 2:{
						ids=new int[]{11,12,13,14,15};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 3:{
						ids=new int[]{19,20,21,22,23};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 4:{
						// At stage 25, type 4 adds a third id band, 45 to 48, to the two bands
						// used at earlier stages.
						ids=new int[]{28,29,30,31,32,38,39,40,41,42,45,46,47,48};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 5:{
						ids=new int[]{8,17,25,34,35,36,44,51};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
				}
			}break;
			// The three stage labels fall through to one shared block, so stages 32, 36 and 41
			// have identical stock.
			case 32:
			case 36:
			case 41:
			{
				switch(shopType){
					case 0:{
						// This is the longest item list, with 13 ids. It adds 2, 7, 10 and 15 to
						// the stage 5 list.
						ids=new int[]{0,1,2,5,6,7,10,13,14,15,17,18,19};
						items=null;
						items=new Drug[ids.length];
						for(int i=0;i<ids.length;i++){
							items[i]=new Drug(ids[i],0);
						}
					}break;
					case 1:{
						ids=new int[]{3,4,5,6,7};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 2:{
						ids=new int[]{12,13,14,15,16};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 3:{
						ids=new int[]{20,21,22,23,24};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 4:{
						// Three bands, 29 to 33, 39 to 43 and 46 to 50, make 15 equipments, the
						// longest list in the table.
						ids=new int[]{29,30,31,32,33,39,40,41,42,43,46,47,48,49,50};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
					case 5:{
						ids=new int[]{8,17,25,34,35,36,44,51};
						equipments=null;
						equipments=new EquipmentInfo[ids.length];
						for(int i=0;i<ids.length;i++){
							equipments[i]=new EquipmentInfo(ids[i],0,0);
						}
					}break;
				}
			}break;
		}
	}
}
