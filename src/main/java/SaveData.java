/*
 * Persists game data in MIDP record stores. One global store holds gold and the ten high-score
 * values and names; five player slots hold BattleStats state. Each save deletes its store, then
 * recreates it with a single record built by a DataOutputStream. Each load opens the store without
 * creating it, reads the first record, and must read fields in exactly the order the matching save
 * wrote them. Errors are swallowed: a failed save deletes the store, and a failed load leaves the
 * fields already read in place.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class SaveData {
	
	/**
	 * Shared by every method; it holds whichever store was opened last, and it is the handle the
	 * finally blocks close.
	 */
	private static RecordStore store = null;
	
	static void saveGlobals() {
		
		String storeName = "RMS_GLOBALS";
		
		// Deleting first leaves the store with just the one record added below, which loadGlobals
		// picks up as its first record.
		deleteGlobals();
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
			
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(dataStream);
			 
			// Layout: gold, 10 scores, then 10 UTF names. loadGlobals must read in exactly
			// this order.
			out.writeInt(GameConfig.gold);
                        //HIGHSCORE
                        for (int i = 0; i < 10; i++) {
                            out.writeInt(AppState.scoreValues[i]);
                        }
                        //HIGHSCORE NAMES
                        for (int i = 0; i < 10; i++) {                            
                            out.writeUTF(AppState.scoreNames[i]);
                        }
			 
			byte[] data = dataStream.toByteArray();
			 
			// Data is ready to be saved now, set it in the record
			store.addRecord(data, 0, data.length);
			// The finally block closes the store again and ignores any error from that second
			// close.
			store.closeRecordStore();
		} catch(Exception e) {
			// An open store can't be deleted, so it is closed first.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {}
			// Deleting after a failure means no store is left behind; loadGlobals then finds
			// nothing and keeps its current values.
			deleteGlobals();
		} finally {
			try {
				if (store != null)
					store.closeRecordStore();
			} catch (Exception e) {
			}
		}
    }
	
	static void loadGlobals() {
		
		String storeName = "RMS_GLOBALS";
		
		try {
			
			// Passing false makes a missing store throw instead of being created, so the empty
			// catch runs and the current values stay.
			store = RecordStore.openRecordStore(storeName, false);

			// With no filter or comparator, the record order is unspecified; the read depends on
			// the store holding a single record.
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			int id = records.nextRecordId();

			byte[] data = store.getRecord(id);
			 
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			// Reads mirror saveGlobals: gold, then ten ints, then ten UTF strings. A short record
			// throws partway through, leaving the earlier fields already updated.
			GameConfig.gold = din.readInt();
                        
                        //HIGHSCORE
                        for (int i = 0; i < 10; i++) {
                            AppState.scoreValues[i] = din.readInt();
                        }
                        //HIGHSCORE NAMES
                        for (int i = 0; i < 10; i++) {
                            AppState.scoreNames[i] = din.readUTF();
                        }
                        
			store.closeRecordStore();
		} catch (Exception e) {
		      
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {}
		}
    }
	
	private static void deleteGlobals() {
	    
		String storeName = "RMS_GLOBALS";
		
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {}
	}
	
	/**
	 * Indices 0 to 4 select the five slot stores.
	 */
	static void savePlayerSlot(int index) {
		
		String storeName = "";
		
		if(index == 0) storeName = "PLAYER_SLOT_1";
		if(index == 1) storeName = "PLAYER_SLOT_2";
		if(index == 2) storeName = "PLAYER_SLOT_3";
		if(index == 3) storeName = "PLAYER_SLOT_4";
		if(index == 4) storeName = "PLAYER_SLOT_5";
		
		// As with the globals, deleting first leaves exactly one record for loadPlayerSlot to
		// read.
		deletePlayerSlot(index);
		
		try {
			store = RecordStore.openRecordStore(storeName, true);
			
			ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(dataStream);
			 
			// The record starts with seven rows, each of four ints plus three skill levels, for 49
			// ints in total.
			for(int i = 0; i < 7; i++) {
				
				out.writeInt(BattleStats.stats[i]);
				out.writeInt(BattleStats.counters[i]);
				out.writeInt(BattleStats.flags[i]);
				out.writeInt(BattleStats.energyCosts[i]);
			
				for(int j = 0; j < 3; j++)
					out.writeInt(BattleStats.skillLevels[i][j]);
			}
			out.writeInt(BattleStats.maxHealth);
			out.writeInt(BattleStats.maxEnergy);
			out.writeInt(BattleStats.getReward());
			out.writeInt(BattleStats.getHeroType());
			out.writeInt(BattleStats.level);
			out.writeUTF(BattleStats.getStatusLabel());
			
			for(int i = 0; i < 2; i++) {
				out.writeInt(BattleStats.bossTable[i][0]);
				out.writeInt(BattleStats.bossTable[i][1]);
			}

			out.writeInt(BattleStats.bossKillCount);
			out.writeInt(BattleStats.getStaffKind());
			out.writeInt(BattleStats.getStaffIndex());

			// save items
           	for(int i = 0; i < 5; i++) {

	            // Item slots store a getId() value, or -1 when empty. The loader uses that
	            // value as an index into ShopScreen.spells.
	            if(BattleStats.getInventoryItem(i) != null) {
	                out.writeInt(BattleStats.getInventoryItem(i).getId());
	            } else {
	                out.writeInt(-1);
	            }
           }
			
			// The two equipped spells use the same scheme as the item slots: an id, or -1 when
			// none is equipped.
			out.writeInt(BattleStats.getFirstSpell() != null ? BattleStats.getFirstSpell().getId() : -1);
			out.writeInt(BattleStats.getSecondSpell() != null ? BattleStats.getSecondSpell().getId() : -1);
			out.writeInt(BattleStats.getScore());
			
			// The fixed counts of 23 item flags, 2 toggles and 24 unlocks must match the loop
			// bounds in loadPlayerSlot.
			for(int i = 0; i < 23; i++)
				out.writeInt(BattleStats.getItemFlag(i));
			
			for(int i = 0; i < 2; i++)
				out.writeInt(BattleStats.optionToggles[i]);

			for(int i = 0; i < 24; i++)
				out.writeInt(BattleStats.getUnlock(i));

			byte[] data = dataStream.toByteArray();
			 
			// Data is ready to be saved now, set it in the record
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		} catch(Exception e) {
			// An open store can't be deleted, so it is closed first.
			try {
				store.closeRecordStore();
			} catch (Exception e2) {}
			deletePlayerSlot(index);
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {}
		}
    }
	
	public static void loadPlayerSlot(int index) {
		
		// The inventory is cleared before any read, so it ends up cleared even when the slot store
		// is missing.
		BattleStats.clearInventory();
		
		String storeName = "";
		
		if(index == 0) storeName = "PLAYER_SLOT_1";
		if(index == 1) storeName = "PLAYER_SLOT_2";
		if(index == 2) storeName = "PLAYER_SLOT_3";
		if(index == 3) storeName = "PLAYER_SLOT_4";
		if(index == 4) storeName = "PLAYER_SLOT_5";
		
		try {
			
			store = RecordStore.openRecordStore(storeName, false);

			RecordEnumeration records = store.enumerateRecords(null, null, false);
			int id = records.nextRecordId();

			byte[] data = store.getRecord(id);
			 
			DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
			for(int i = 0; i < 7; i++) {
				
				// Field order mirrors savePlayerSlot exactly; any change to one method needs the
				// same change in the other.
				BattleStats.stats[i] = din.readInt();
				BattleStats.counters[i] = din.readInt();
				BattleStats.flags[i] = din.readInt();
				BattleStats.energyCosts[i] = din.readInt();
				for(int j = 0; j < 3; j++)
					BattleStats.skillLevels[i][j] = din.readInt();
			}
			BattleStats.maxHealth = din.readInt();
			BattleStats.maxEnergy = din.readInt();
			BattleStats.setReward(din.readInt());
			BattleStats.setHeroType(din.readInt());
			BattleStats.level = din.readInt();
			BattleStats.setStatusLabel(din.readUTF());
			
			for(int i = 0; i < 2; i++) {
				BattleStats.bossTable[i][0] = din.readInt();
				BattleStats.bossTable[i][1] = din.readInt();
			}

			BattleStats.bossKillCount = din.readInt();
			BattleStats.setStaffKind(din.readInt());
			BattleStats.setStaffIndex(din.readInt());
			
			int itemId;
		   
		    // load items
			for(int i = 0; i < 5; i++) {
				
				itemId = din.readInt();
		            
			    if(itemId == -1) {
			    	BattleStats.setInventoryItem(i, null);
			    } else {
			        // A stored id outside ShopScreen.spells throws, which ends the rest of the
			        // load in the empty catch.
			        BattleStats.setInventoryItem(i, ShopScreen.spells[itemId]);
			    }
		    }
			
			itemId = din.readInt();
			BattleStats.equipFirstSpell(itemId == -1 ? null : ShopScreen.spells[itemId]);
			
			itemId = din.readInt();
			BattleStats.equipSecondSpell(itemId == -1 ? null : ShopScreen.spells[itemId]);

			BattleStats.setScore(din.readInt());
			
			for(int i = 0; i < 23; i++)
				BattleStats.setItemFlag(i, din.readInt());
			
			for(int i = 0; i < 2; i++)
				BattleStats.optionToggles[i] = din.readInt();

			// Called only after optionToggles has been filled from the record.
			BattleStats.syncOptionSlots();

			for(int i = 0; i < 24; i++)
				BattleStats.setUnlock(i, din.readInt());
                        
			store.closeRecordStore();
		} catch (Exception e) {
		      
		} finally {
			try {
				if (store != null) store.closeRecordStore();
			} catch (Exception e) {}
		}
		
		// Runs whether or not the load succeeded, using the hero type and staff kind that
		// BattleStats holds at that point.
		Resources.loadHeroAndClubSprites(BattleStats.getHeroType(), BattleStats.getStaffKind());
	}
	
	static void deletePlayerSlot(int index) {
	    
		String storeName = "";
		
		if(index == 0) storeName = "PLAYER_SLOT_1";
		if(index == 1) storeName = "PLAYER_SLOT_2";
		if(index == 2) storeName = "PLAYER_SLOT_3";
		if(index == 3) storeName = "PLAYER_SLOT_4";
		if(index == 4) storeName = "PLAYER_SLOT_5";
		
		try {
			RecordStore.deleteRecordStore(storeName);
		} catch (Exception e) {}
	}

}
