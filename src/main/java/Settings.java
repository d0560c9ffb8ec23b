/*
 * Holds the sound, volume, vibration, brightness and hint settings in static fields, persisted as
 * one record in the "settings" record store. load reads that record or, on any failure, falls back
 * to defaults and stores them if the store is empty; save overwrites record 1.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class Settings {
	public static boolean soundOn;
	private static int volume;
	
	private static boolean vibrateOn;
	private static int brightness;
	private static boolean hintsOn;
	private static RecordStore store;
	
	public static void load() {
		boolean success = true;
		
		try {
			// With createIfNecessary false this throws when the store does not exist, which sends
			// control to the defaults below.
			store = RecordStore.openRecordStore("settings", false);
			RecordEnumeration records = store.enumerateRecords(null, null, false);
			byte[] record = store.getRecord(records.nextRecordId());
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			
			soundOn = in.readBoolean();
			volume = in.readByte();
			
			vibrateOn = in.readBoolean();
			brightness = in.readByte();
			hintsOn = in.readBoolean();
			
			store.closeRecordStore();
		} catch (Exception e) {
			success = false;
			try {
				store.closeRecordStore();
			} catch (Exception e2) {}
		}
		
		if (success)
			return;
		
		soundOn = true;
		volume = 100;
		
		vibrateOn = true;
		brightness = 100;
		hintsOn = true;
		  
		try {
			store = RecordStore.openRecordStore("settings", true);
			// Defaults are written only into an empty store; an existing record that failed to
			// read is left unchanged.
			if (store.getNumRecords() == 0) {
				ByteArrayOutputStream bStream = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bStream);
				
				out.writeBoolean(soundOn);
				out.writeByte(volume);
				
				out.writeBoolean(vibrateOn);
				out.writeByte(brightness);
				out.writeBoolean(hintsOn);
				
		        byte[] cfgAsByteArray = bStream.toByteArray();
				store.addRecord(cfgAsByteArray, 0, cfgAsByteArray.length);
			}
			
			store.closeRecordStore();
		} catch (Exception e) {}
	}
	
	public static void save() {
		try {
			store = RecordStore.openRecordStore("settings", false);
			
			ByteArrayOutputStream bStream = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bStream);
			
			// Field order and widths must match load (boolean, byte, boolean, byte, boolean), or
			// stored values are read into the wrong fields.
			out.writeBoolean(soundOn);
			out.writeByte(volume);
			
			out.writeBoolean(vibrateOn);
			out.writeByte(brightness);
			out.writeBoolean(hintsOn);
			
	        byte[] cfgAsByteArray = bStream.toByteArray();
			// Overwrites record id 1, the id that the first record added to a new store receives.
			store.setRecord(1, cfgAsByteArray, 0, cfgAsByteArray.length);
			store.closeRecordStore();
		} catch (Exception e) {}
	}
}
