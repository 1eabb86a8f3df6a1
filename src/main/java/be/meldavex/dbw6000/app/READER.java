/*
 * Maps the integer reader-type codes stored in the Doors table to enum constants. It offers lookup
 * from a raw code or from a door row, localised labels, and a sorted id/label list of the
 * user-selectable types. Unknown codes and missing rows both give LB_TYPE_UNKNOWN, never null.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.Language;
import be.meldavex.dbw6000.utils.NameId;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

public enum READER{
	LB_TYPE_UNKNOWN(-1), 	// unrecognised or missing value
	LB_TYPE_NONE(0),		// no LB attached for that side
	LB_TYPE_DALLAS(1),		// LB is DALLAS
	LB_TYPE_ISO2(2),		// LB is ISO 2
	LB_TYPE_STID(3),
	LB_TYPE_AEB_IR(4),
	LB_TYPE_WIEGAND(5),		// Wiegand reader
	LB_TYPE_BARCODE(6),		// Barcode reader
	LB_TYPE_MIFARE(7),		// LB is a simple Mifare
	LB_TYPE_WIEGAND_DECODED(9),		
	LB_TYPE_PROX_HID(10), // HID 125kHz
	LB_TYPE_CONFIG1(28),	// configurable module 1
	LB_TYPE_CONFIG2(29),	// configurable module 2
	LB_TYPE_CONFIG3(30);	// configurable module 3

	/**
	 * EnumSet.range follows declaration order, so this holds the ten constants from LB_TYPE_NONE
	 * to LB_TYPE_PROX_HID and leaves out UNKNOWN and the three configurable modules.
	 */
	static EnumSet <READER> USERSET= EnumSet.range(LB_TYPE_NONE, LB_TYPE_PROX_HID);
	
	int dbValue;
	READER(int dbValue)	{	this.dbValue=dbValue;	}
	public int getDbValue(){	return dbValue;	}
	/**
	 * Linear scan over all constants; a code with no constant, such as 8, returns LB_TYPE_UNKNOWN.
	 */
	public static READER get(int dbValue){
		for(READER r:READER.values())
			if(r.dbValue == dbValue)
				return r;
		return READER.LB_TYPE_UNKNOWN;
	}
	public static READER get(Connection con, int doorId, byte side) throws SQLException{
		try(Statement stmt= con.createStatement()){
			// The side byte is appended as its number, so side 1 reads the column Reader1Reader.
			ResultSet rs=stmt.executeQuery("SELECT Reader"+side+"Reader FROM Doors WHERE ID="+doorId);
			if(rs.next())
				return READER.get(rs.getInt(1));
			else
				return READER.LB_TYPE_UNKNOWN;
		}
	}
	public String toString(Language lng) {
		switch (this) {
		case LB_TYPE_UNKNOWN:	return "?";
		case LB_TYPE_NONE:		return "-";
		case LB_TYPE_CONFIG1: case LB_TYPE_CONFIG2: case LB_TYPE_CONFIG3:
			// compareTo gives the ordinal distance from CONFIG1, so CONFIG2 gets the suffix 2.
			return lng.get("LB_TYPE_CONFIG")+" "+(1+this.compareTo(LB_TYPE_CONFIG1));
		case LB_TYPE_PROX_HID:
			return "HID 125kHz";
		case LB_TYPE_MIFARE:
			return "Mifare/Desfire";
		default:
			return lng.get(this.name());
		}
	}
	static public List<NameId> toNameIds(){
		Language i18n=new Language();
		List<NameId> list=new ArrayList<NameId>(USERSET.size()); 
		for(READER r : USERSET)
			list.add(new NameId(r.dbValue, r.toString(i18n)));
		Collections.sort(list);
		return list;
	}
}
