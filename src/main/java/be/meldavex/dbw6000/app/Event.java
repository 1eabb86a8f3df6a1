/*
 * Wraps one row of the Events table, held as an EnumMap keyed by RsEvent.COLUMN, and turns its
 * numeric codes into display text. The constructor resolves the EvType column to a TYPE constant.
 * createEventText(Language) then fills description, location, comment and sometimes user,
 * branching first on the task column and then on the type. Until it runs, getDescription,
 * getLocation, getComment and getUser return empty strings. getStyle picks an inline HTML style
 * from the type unless createEventText stored an override. The static store methods go the other
 * way, inserting task-0 rows for operator log-in and log-out.
 */
package be.meldavex.dbw6000.app;

import be.meldavex.dbw6000.data.Entity;
import be.meldavex.dbw6000.data.G;
import be.meldavex.dbw6000.utils.Connection;
import be.meldavex.dbw6000.utils.DbColumn;
import be.meldavex.dbw6000.utils.MeldavexRS;
import be.meldavex.dbw6000.utils.Language;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.EnumMap;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;

public class Event extends MeldavexRS {

	/**
	 * Resolved once from EvType in the constructor; null when the row has no EvType value.
	 */
	final TYPE type;
	/**
	 * Maps the raw EvType codes to constants. Codes come in ranges: 0x01–0x0E panel, 0x20–0x32
	 * system, 0x40–0x4B task 2, 0x60–0x77 task 3, 0x80–0x9D and 0xD0–0xDE access, and 0xA0–0xC8
	 * person access. Codes in the gaps, such as 8, 0x29 or 0xA8, have no constant.
	 */
	enum TYPE {
		// Panel events
		EV_UNKNOW_EVENT_TYPE(0),
		EV_PC_OPEN_INSTALLATION(0x1),
		EV_PC_CLOSE_INSTALLATION(0x2),
		EV_PC_LOG_IN(0x3),
		EV_PC_LOG_OUT(0x4),
		EV_PC_REBURNFLASH(5),
		EV_PC_DBM5100_ONLINE (6),
		EV_PC_DBM5100_UNREACH (7),
		EV_PC_DINCLOCK_ONLINE (9),
		EV_PC_DBM5100_OFFLINE (10),
		EV_PC_EVENTBUFOVERFLOW (11),
		EV_PC_DINCLOCK_OFFLINE (12),
		EV_PC_EVENTS_CLEARED (13),
		EV_PC_LOGIN_FAILED (14),
		// System events
		EV_SYS_POWER_ON(0x20),
		EV_SYS_POWER_OFF(0x21),
		EV_SYS_SET_CLOCK(0x22),
		EV_SYS_CLEAR_MEMORY(0x23),
		EV_SYS_EMERGENCY(0x24),
		EV_SYS_TASK_STARTED(0x25),
		EV_SYS_SUPPLY_FAIL (0x26),
		EV_SYS_BATTERY_FAIL (0x27),
		EV_SYS_DBM5100_TAMPER (0x28),
		EV_SYS_PC_OFFLINE (0x2A),
		EV_AL_GLOBAL_ACK  (0x2B),
		EV_AL_TEST_PROFILE (0x2C),
		EV_SYS_LINE_TEST (0x2D),
		EV_SYS_INTERNAL_ERROR (0x2E),
		EV_SYS_MODEM_ERROR (0x2F),
		EV_SYS_DISPATCHING_OFFLINE (0x30),
		EV_SYS_CONSOLE_OFFLINE (0x31),
		EV_SYS_CONSOLE_ONLINE (0x32),
		// Dintalk events
		EV_UT_MODULE_OFFLINE (0x40),
		EV_UT_MODULE_ONLINE (0x41),
		EV_UT_DINERR (0x42),
		EV_UT_RUN (0x43),
		EV_UT_STOP (0x44),
		EV_UT_MRSIO_EVENT (0x45),
		EV_UT_ALARM (0x46),
		EV_UT_MESSAGE (0x47),
		EV_UT_SMS_SENT (0x48),
		EV_UT_SMSVAR_CHANGED (0x49),
		EV_UT_LOG_FULL (0x4A),
		EV_UT_ALARM_EXT (0x4B),
		// DinCool events
		EV_DC_COMM_ERROR (0x60),
		EV_DC_DEVICE_OFFLINE (0x61),
		EV_DC_DEVICE_ONLINE (0x62),
		EV_DC_MAINT_IN (0x63),
		EV_DC_MAINT_OUT (0x64),
		EV_DC_INHIBIT (0x65),
		EV_DC_RECORD (0x66),
		EV_DC_REMIND (0x67),
		EV_DC_PROTCONV_OFFLINE (0x68),
		EV_DC_PROTCONV_ONLINE (0x69),
		EV_DC_MIPCONV_TAMPER (0x6A),
		EV_DC_COMM_MAINT (0x6B),
		EV_DC_TEST1(0x6C),
		EV_DC_TEMP_AL (0x70),
		EV_DC_TEMP_AH (0x71),
		EV_DC_TEMP_AHH (0x72),
		EV_DC_AI_AL (0x73),
		EV_DC_AI_AH (0x74),
		EV_DC_DI_ALARM (0x75),
		EV_DC_ALARM_SABOTAGE (0x76),
		EV_DC_ALARM_DDX (0x77),
		// DinAccess events
		EV_AC_DOOR_OPEN_TZ(0x80),
		EV_AC_EVERYBODY_NEUTRAL(0x81),
		EV_AC_DOOR_ONLINE(0x82),
		EV_AC_GENERAL_APB(0x83),
		EV_AC_COMM_ERR(0x84),
		EV_AC_LB_ERROR(0x85),
		EV_AC_UNLOCK_PC(0x86),
		EV_AC_LB_ONLINE(0x87),
		EV_AC_SET_STATUS(0x88),
		EV_AC_DOOR_RESET(0x89),
		EV_AC_GUARDTOUR_START(0x8B),
		EV_AC_GUARDTOUR_STOP(0x8C),
		EV_AC_BURGLAR_SET_UNSET(0x8D),
		EV_AC_BURGLAR_DETECTION(0x8E),
		EV_AC_BURGLAR_FAIL_TO_SET(0x8F),
		EV_AC_DETECTOR_EXCLUDED(0x90),
		EV_AC_BURGLAR_ALARM_END(0x91),
		EV_AC_BURGLAR_RESET(0x92),
		EV_AC_CRISIS(0x93),
		EV_AC_BURGLAR_ENTRY(0x94),
		EV_AC_RESET_CNT(0x95),
		EV_AC_SET_CNT(0x96),
		EV_AC_BURGLAR_MAINTENANCE(0x97),
		EV_AC_DETECTOR_MAINTENANCE(0x98),
		EV_AC_DINLINK_INFO (0x99),			// task=1 Field3=0 subtask start
											//        Field3=1 subtask succeeded
											//        Field3=2 subtask fail
											//        Field3=3 subtask error
											//        Text2=subtask name
		EV_AC_DOOR_MAINTENANCE(0x9A),
		EV_AC_DISABLING_USER_DT (0x9B),
		EV_AC_RESET_REST_TIME (0x9C),
		EV_AC_DINCLOCK_MISSION (0x9D),
		// Access person events (task=1)
		EV_AC_ALLOWED(0xA0),
		EV_AC_BPSL(0xA1),
		EV_AC_ALLOWED_AREA_ERR(0xA2),
		EV_AC_REQUEST_OPEN(0xA3),
		EV_AC_OPEN_PC(0xA4),
		EV_AC_ALLOWED_PC(0xA5),
		EV_AC_TOGGLE_ON(0xA6),
		EV_AC_TOGGLE_OFF(0xA7),
		EV_AC_FUNCTION(0xA9),
		EV_AC_GUARDTOUR_OK(0xAA),
		EV_AC_DENIED_DOOR(0xB0),
		EV_AC_ISO2_EXPIRED(0xB1),
		EV_AC_ISO2_FORMAT(0xB2),
		EV_AC_UNKNOWN_CODE(0xB3),
		EV_AC_USER_DISABLED(0xB4),
		EV_AC_OUT_VALIDITY_PERIOD(0xB5),
		EV_AC_BAD_COMBINATION(0xB6),
		EV_AC_DENIED_HOUR(0xB7),
		EV_AC_NEVER_OPENED(0xB8),
		EV_AC_APB(0xB9),
		EV_AC_DOOR_CLOSED(0xBA),
		EV_AC_DENIED_PC(0xBB),
		_EV_AC_BAD_READER(0xBC),
		EV_AC_DENIED_DAY(0xBD),
		EV_AC_NO_VEHICLE(0xBE),
		EV_AC_NO_MORE_UNITS(0xBF),
		EV_AC_MAX_UNITS(0xC0),
		EV_AC_TIMED_APB(0xC1),
		EV_AC_HOST_OFFLINE(0xC2),
		EV_AC_DENIED_CRISIS(0xC3),
		EV_AC_IN_TREATMENT(0xC4),
		EV_AC_DENIED_HOL(0xC5),
		EV_AC_DISABLED_DINTALK(0xC6),
		EV_AC_REST_TOO_SHORT (0xC7),
		EV_AC_BADGE_LOST(0xC8),
		// Panel generated access events
		EV_AC_POTL(0xD0),
		EV_AC_BREAK_IN(0xD1),
		EV_AC_DOOR_TAMPER(0xD2),
		EV_AC_READER_TAMPER(0xD3),
		EV_AC_ALARM_UNKNOWN_CODE (0xD4),
		EV_AC_DOOR_OFFLINE (0xD5),
		EV_AC_LB_OFFLINE (0xD6),
		EV_AC_DOOR_SUPPLY_FAIL(0xD8),    // task=1 Field1=0 Supply fail
										 //        Field1=1 Battery fail
		EV_AC_GUARDTOUR_BADDOOR (0xD9),
		EV_AC_GUARDTOUR_TIMEOUT (0xDA),
		EV_AC_GUARDTOUR_FATAL (0xDB),
		EV_AC_BURGLAR_ALARM_INTRUS (0xDC),  // Intrusion
		EV_AC_BURGLAR_ALARM_24H (0xDD),  // 24H
		EV_AC_BURGLAR_AGRESSION (0xDE)  // Agression
		;

		/**
		 * The numeric code, compared by get and written to the EvType column by storeEvent.
		 */
		private final int type;
		TYPE(int type) { this.type = type; }
		/**
		 * Scans values() linearly and returns the first constant whose code matches. A miss logs a
		 * warning and falls back to EV_UNKNOW_EVENT_TYPE. For example, get(8) finds nothing and
		 * warns, while get(0) matches the fallback constant itself without a warning.
		 */
		static TYPE get(int type) {
			for (TYPE t : values())
				if (t.type == type) return t;
			LogManager.getLogger(LOG.STANDARD).warn("Unknown event type: " + type);
			return EV_UNKNOW_EVENT_TYPE;
		}

		/**
		 * True for types whose Text1 holds a person's name; createEventText copies Text1 into user
		 * for these under task 1.
		 */
		boolean isPersonEvent() { return isPersonEvent(this); }
		static boolean isPersonEvent(TYPE type) {
			switch (type) {
			case EV_AC_ALLOWED :
			case EV_AC_ALLOWED_AREA_ERR :
			case EV_AC_DENIED_DOOR :
			case EV_AC_DENIED_HOUR :
			case EV_AC_DENIED_DAY :
			case EV_AC_DENIED_HOL :
			case EV_AC_USER_DISABLED :
			case EV_AC_DISABLED_DINTALK :
			case EV_AC_DISABLING_USER_DT :
			case EV_AC_OUT_VALIDITY_PERIOD :
			case EV_AC_BAD_COMBINATION  :
			case EV_AC_NEVER_OPENED  :
			case EV_AC_APB :
			case EV_AC_DOOR_CLOSED :
			case EV_AC_REQUEST_OPEN :
			case EV_AC_ALLOWED_PC :
			case EV_AC_DENIED_PC :
			case EV_AC_DENIED_CRISIS :
			case EV_AC_IN_TREATMENT :
			case EV_AC_SET_STATUS :
			case EV_AC_TOGGLE_ON :
			case EV_AC_TOGGLE_OFF :
			case EV_AC_NO_VEHICLE  :
			case EV_AC_NO_MORE_UNITS  :
			case EV_AC_MAX_UNITS  :
			case EV_AC_RESET_CNT  :
			case EV_AC_SET_CNT  :
			case EV_AC_TIMED_APB  :
			case EV_AC_HOST_OFFLINE  :
			case EV_AC_FUNCTION  :
			case EV_AC_GUARDTOUR_START  :
			case EV_AC_GUARDTOUR_STOP  :
			case EV_AC_GUARDTOUR_OK  :
			case EV_AC_GUARDTOUR_BADDOOR  :
			case EV_AC_GUARDTOUR_TIMEOUT  :
			case EV_AC_GUARDTOUR_FATAL  :
			case EV_AC_BURGLAR_SET_UNSET :
			case EV_AC_BURGLAR_RESET  :
			case EV_AC_REST_TOO_SHORT :
			case EV_AC_RESET_REST_TIME :
			case EV_AC_BADGE_LOST :
			case EV_AC_DINCLOCK_MISSION :
				return true;
			default:
				return false;
			}
		}

		/**
		 * Returns an access class rather than a boolean, and createEventText acts on it under task
		 * 1. Class 1 sets location from Text2 plus a side comment built from bit 0 of Field3.
		 * Class 2 sets location only. Class 0 does neither. EV_SYS_EMERGENCY is in class 2, so
		 * under task 1 it also gets a location.
		 */
		int isAccessEvent() { return isAccessEvent(this); }
		static int isAccessEvent(TYPE type) {
			switch (type) {
			case EV_AC_ALLOWED :
			case EV_AC_ALLOWED_AREA_ERR :
			case EV_AC_DENIED_DOOR :
			case EV_AC_DENIED_HOUR :
			case EV_AC_DENIED_DAY :
			case EV_AC_DENIED_HOL :
			case EV_AC_USER_DISABLED :
			case EV_AC_DISABLED_DINTALK :
			case EV_AC_OUT_VALIDITY_PERIOD :
			case EV_AC_BAD_COMBINATION  :
			case EV_AC_NEVER_OPENED  :
			case EV_AC_APB :
			case EV_AC_DOOR_CLOSED :
			case EV_AC_REQUEST_OPEN :
			case EV_AC_ALLOWED_PC :
			case EV_AC_DENIED_PC :
			case EV_AC_DENIED_CRISIS :
			case EV_AC_TOGGLE_ON :
			case EV_AC_TOGGLE_OFF :
			case EV_AC_NO_MORE_UNITS  :
			case EV_AC_MAX_UNITS  :
			case EV_AC_TIMED_APB  :
			case EV_AC_HOST_OFFLINE  :
			case EV_AC_FUNCTION  :
			case EV_AC_GUARDTOUR_OK  :
			case EV_AC_GUARDTOUR_BADDOOR  :

			case EV_AC_REST_TOO_SHORT :
			case EV_AC_BADGE_LOST :

			case EV_AC_UNKNOWN_CODE :
			case EV_AC_ALARM_UNKNOWN_CODE :
			case EV_AC_LB_ONLINE :
			case EV_AC_LB_OFFLINE :
			case EV_AC_ISO2_EXPIRED :
			case EV_AC_ISO2_FORMAT :
			case EV_AC_READER_TAMPER  :
			case EV_AC_LB_ERROR  :
				return 1;
			case EV_AC_NO_VEHICLE :
			case EV_AC_GUARDTOUR_TIMEOUT  :
			case EV_AC_GUARDTOUR_FATAL  :

			case EV_AC_DOOR_OPEN_TZ  :
			case EV_AC_BREAK_IN  :
			case EV_AC_BPSL  :
			case EV_AC_DOOR_TAMPER  :
			case EV_AC_OPEN_PC  :
			case EV_AC_DOOR_ONLINE  :
			case EV_AC_DOOR_OFFLINE  :
			case EV_AC_UNLOCK_PC  :
			case EV_AC_POTL :
			case EV_AC_DOOR_SUPPLY_FAIL  :
			case EV_AC_DOOR_MAINTENANCE :
			case EV_AC_COMM_ERR :
			case EV_AC_DOOR_RESET :

			case EV_SYS_EMERGENCY :
				return 2;
			default:
				return 0;
			}
		}

		/**
		 * Under task 1, burglar types get their location from Text2, whatever their access class.
		 */
		boolean isBurglarEvent() { return isBurglarEvent(this); }
		static boolean isBurglarEvent(TYPE type) {
			switch (type) {
				case EV_AC_BURGLAR_SET_UNSET :
				case EV_AC_BURGLAR_RESET  :
				case EV_AC_BURGLAR_DETECTION  :
				case EV_AC_BURGLAR_FAIL_TO_SET  :
				case EV_AC_DETECTOR_EXCLUDED  :
				case EV_AC_BURGLAR_ALARM_INTRUS  :
				case EV_AC_BURGLAR_ALARM_24H  :
				case EV_AC_BURGLAR_AGRESSION  :
				case EV_AC_BURGLAR_ALARM_END  :
				case EV_AC_DETECTOR_MAINTENANCE :
				case EV_AC_BURGLAR_MAINTENANCE :
				case EV_AC_BURGLAR_ENTRY :
					return true;
				default:
					return false;
			}
		}
	}

	/**
	 * Holds the reference passed to the constructor, so later changes to the caller's map show
	 * through getObject.
	 */
	EnumMap<RsEvent.COLUMN, Object> map;

	public Event(EnumMap<RsEvent.COLUMN, Object> map) {
		this.map = map;
		Object o = map.get(RsEvent.COLUMN.EvType);
		// getStyle and createEventText switch on type, which throws NullPointerException when
		// EvType is absent. Rows passed to them need an EvType value.
		type = o != null ? TYPE.get( getInt(o)) : null;
	}

	/**
	 * Kept out of JSON output; getTime supplies the serialized form instead.
	 */
	@JsonIgnore
	public Calendar getDateTime() {
		return getCalendar(RsEvent.COLUMN.EvDateTime);
	}

	/**
	 * Timestamp.toString yields "yyyy-mm-dd hh:mm:ss.f…". Characters 0–9 are the date and 11–18
	 * the time, joined with a "T". Fractional seconds are dropped, giving "yyyy-mm-ddThh:mm:ss".
	 */
	public String getTime() {
		Timestamp ts = (Timestamp) getObject(
				RsEvent.COLUMN.EvDateTime);
		String str = ts.toString();
		return str.substring(0,10) + "T" + str.substring(11, 19);
	}

	/**
	 * A missing Operator value gives an empty string rather than "null".
	 */
	public String getOperator() {
		Object o = map.get(RsEvent.COLUMN.Operator);
		if (o == null) return "";
		return o.toString();
	}

	/**
	 * Set only by createEventText: from Text1 for person events, or by getBurglarUser for burglar
	 * set/unset and reset.
	 */
	String user = null;
	public String getUser() {
		if (user != null) return user;
		return "";
	}

	/**
	 * When true, several task-1 branches print generic combined text instead of reading Field3,
	 * Text3 or the user. It defaults to false.
	 */
	boolean bDemo = false;

	TYPE getType() { return type; }

	public int getAlType() {
		return getInt(RsEvent.COLUMN.AlType);
	}

	public int getField3() {
		return getInt(RsEvent.COLUMN.Field3);
	}

	/**
	 * Override written by createEventText for failed or errored EV_AC_DINLINK_INFO rows; getStyle
	 * returns it before looking at the type.
	 */
	String style;

	/**
	 * Picks a colour by type. Green marks allowed and operator actions. Blue marks denials and
	 * several system events. Magenta marks status changes. Red with yellow text marks alarms,
	 * tampers and offline states. Unlisted types, such as EV_PC_OPEN_INSTALLATION, get "". For
	 * example, EV_AC_DENIED_DOOR gives blue and EV_AC_BREAK_IN gives red/yellow. An
	 * EV_AC_DINLINK_INFO failure shows magenta until createEventText has stored the red override.
	 */
	public String getStyle() {
		if (style != null) return style;
		switch (getType()) {
		case EV_AC_ALLOWED :
		case EV_AC_ALLOWED_AREA_ERR :
		case EV_AC_ALLOWED_PC :
		case EV_AC_TOGGLE_ON :
		case EV_AC_TOGGLE_OFF :
		case EV_AC_FUNCTION  :
		case EV_AC_GUARDTOUR_OK  :
		case EV_AC_BPSL  :
		case EV_AC_OPEN_PC  :
		case EV_UT_MESSAGE  :
		case EV_UT_SMSVAR_CHANGED  :
			return "style='color:green'" ;
		case EV_AC_DENIED_DOOR :
		case EV_AC_DENIED_HOUR :
		case EV_AC_DENIED_DAY :
		case EV_AC_DENIED_HOL :
		case EV_AC_USER_DISABLED :
		case EV_AC_DISABLED_DINTALK :
		case EV_AC_OUT_VALIDITY_PERIOD :
		case EV_AC_BAD_COMBINATION  :
		case EV_AC_NEVER_OPENED  :
		case EV_AC_APB :
		case EV_AC_DOOR_CLOSED :
		case EV_AC_DENIED_PC :
		case EV_AC_DENIED_CRISIS :
		case EV_AC_IN_TREATMENT :
		case EV_AC_NO_VEHICLE  :
		case EV_AC_NO_MORE_UNITS  :
		case EV_AC_MAX_UNITS  :
		case EV_AC_TIMED_APB  :
		case EV_AC_HOST_OFFLINE  :

		case EV_AC_REST_TOO_SHORT :

		case EV_AC_UNKNOWN_CODE :
		case EV_AC_ISO2_EXPIRED :
		case EV_AC_ISO2_FORMAT :
			return "style='color:blue'" ;
		case EV_AC_DISABLING_USER_DT :
		case EV_AC_SET_STATUS :
		case EV_AC_RESET_CNT  :
		case EV_AC_SET_CNT  :
		case EV_AC_GUARDTOUR_START  :
		case EV_AC_GUARDTOUR_STOP  :
		case EV_AC_BURGLAR_SET_UNSET :
		case EV_AC_BURGLAR_RESET  :

		case EV_AC_RESET_REST_TIME :
		case EV_AC_DINCLOCK_MISSION :

		case EV_AC_LB_ONLINE :
		case EV_AC_LB_ERROR  :
		case EV_AC_DOOR_OPEN_TZ  :
		case EV_AC_DOOR_ONLINE  :
		case EV_AC_UNLOCK_PC  :
		case EV_AC_DOOR_MAINTENANCE :
		case EV_AC_COMM_ERR :
		case EV_AC_DOOR_RESET :

		case EV_AC_BURGLAR_DETECTION  :
		case EV_AC_BURGLAR_FAIL_TO_SET  :
		case EV_AC_DETECTOR_EXCLUDED  :
		case EV_AC_BURGLAR_ALARM_END  :
		case EV_AC_DETECTOR_MAINTENANCE :
		case EV_AC_BURGLAR_MAINTENANCE :
		case EV_AC_BURGLAR_ENTRY :

		case EV_SYS_CONSOLE_ONLINE :

		case EV_AL_GLOBAL_ACK :
		case EV_AL_TEST_PROFILE :

		case EV_UT_MODULE_ONLINE :
		case EV_UT_RUN :
		case EV_UT_STOP :
		case EV_UT_MRSIO_EVENT :

		case EV_DC_COMM_ERROR :
		case EV_DC_DEVICE_ONLINE :
		case EV_DC_MAINT_IN :
		case EV_DC_MAINT_OUT :
		case EV_DC_INHIBIT :
		case EV_DC_PROTCONV_ONLINE :
		case EV_DC_MIPCONV_TAMPER :
		case EV_DC_TEST1:
		case EV_DC_TEMP_AL :
		case EV_DC_TEMP_AH :
		case EV_DC_TEMP_AHH :
		case EV_DC_AI_AL :
		case EV_DC_AI_AH :
		case EV_DC_DI_ALARM :
		case EV_DC_ALARM_SABOTAGE :
		case EV_DC_ALARM_DDX :

		case EV_AC_EVERYBODY_NEUTRAL:
		case EV_AC_GENERAL_APB:
		case EV_AC_CRISIS:
		case EV_AC_DINLINK_INFO:
			return "style='color:magenta'" ;

		case EV_AC_REQUEST_OPEN :
		case EV_PC_EVENTS_CLEARED :
			return "style='color:blue'";

		case EV_AC_GUARDTOUR_BADDOOR  :
		case EV_AC_GUARDTOUR_TIMEOUT  :
		case EV_AC_GUARDTOUR_FATAL  :

		case EV_AC_BADGE_LOST :

		case EV_AC_ALARM_UNKNOWN_CODE  :
		case EV_AC_LB_OFFLINE  :
		case EV_AC_READER_TAMPER  :
		case EV_AC_BREAK_IN  :
		case EV_AC_DOOR_TAMPER  :
		case EV_AC_DOOR_OFFLINE  :
		case EV_AC_POTL :
		case EV_AC_DOOR_SUPPLY_FAIL  :

		case EV_AC_BURGLAR_ALARM_INTRUS  :
		case EV_AC_BURGLAR_ALARM_24H  :
		case EV_AC_BURGLAR_AGRESSION  :

		case EV_PC_DBM5100_OFFLINE :
		case EV_PC_EVENTBUFOVERFLOW :
		case EV_PC_LOGIN_FAILED :
		case EV_SYS_SUPPLY_FAIL :
		case EV_SYS_BATTERY_FAIL :
		case EV_SYS_DBM5100_TAMPER :
		case EV_SYS_PC_OFFLINE :
		case EV_SYS_INTERNAL_ERROR :
		case EV_SYS_CONSOLE_OFFLINE  :
		case EV_PC_DINCLOCK_OFFLINE  :
		case EV_SYS_MODEM_ERROR  :

		case EV_UT_MODULE_OFFLINE :
		case EV_UT_ALARM :
		case EV_UT_ALARM_EXT :
		case EV_UT_DINERR :
		case EV_UT_LOG_FULL :

		case EV_DC_DEVICE_OFFLINE :
		case EV_DC_PROTCONV_OFFLINE :
			return "style='background-color:red;color:yellow'";

		case EV_SYS_EMERGENCY :
		case EV_SYS_POWER_ON :
		case EV_SYS_POWER_OFF :
		case EV_SYS_SET_CLOCK :
		case EV_SYS_CLEAR_MEMORY :
		case EV_SYS_TASK_STARTED :
			return "style='color:blue'" ;

		default:
			return "";
		}
	}

	/**
	 * Display texts filled by createEventText; a branch that does not set one leaves it null,
	 * which the getters turn into "".
	 */
	String description;
	String location;
	String comment;
	public String getDescription() { return description != null ? description : ""; }
	public String getLocation() { return location != null ? location : ""; }
	public String getComment() { return comment != null ? comment : ""; }

	/**
	 * Field1 values of EV_SYS_SET_CLOCK that choose the suffix: 0 and 1 give the RTC error text, 2
	 * the host text, and 3 and 4 daylight saving. Any other value adds no suffix.
	 */
	static final int SC_POWER_ON = 0;
	static final int SC_BIOS = 1;
	static final int SC_HOST = 2;
	static final int SC_SUMMER_WINTER = 3;
	static final int SC_WINTER_SUMMER = 4;

	/**
	 * Dispatches on the task column. Task 0 covers system and PC events, task 1 access events, and
	 * tasks 2 and 3 do a plain name lookup. Any other task value leaves all texts unset.
	 * Translation keys are mostly the constant's name, with IDS_ and other keys used where the
	 * text depends on a field.
	 */
	public void createEventText(Language lng) {

		// The translated fallback text is followed directly by the raw code. For example, EvType 8
		// yields the translation of EV_UNKNOW_EVENT_TYPE immediately followed by "8".
		if (type == TYPE.EV_UNKNOW_EVENT_TYPE) {
			description = lng.get(type.name()) + getInt(RsEvent.COLUMN.EvType);
			return;
		}

		// Task 0: system and PC events. Each case sets its texts and then returns, so the task-1
		// logic below never runs for these rows.
		if (getInt(RsEvent.COLUMN.task) == 0) {
			switch (type) {

			case EV_PC_DBM5100_OFFLINE :
			case EV_SYS_SUPPLY_FAIL :
			case EV_SYS_BATTERY_FAIL :
			case EV_SYS_DBM5100_TAMPER :
			case EV_SYS_PC_OFFLINE :
			case EV_SYS_POWER_ON :
			case EV_SYS_POWER_OFF :
				description = lng.get(type.name());
				// These events carry no location field, so a fixed label is used.
				location = "controller";
				break;

			// Any Field3 above zero means on; zero or negative means off.
			case EV_SYS_EMERGENCY :
				if (getInt(RsEvent.COLUMN.Field3) > 0)
					description = lng.get("EV_SYS_EMERGENCY_ON");
				else
					description = lng.get("EV_SYS_EMERGENCY_OFF");
				break;

			// Built from literal English, not translated. Field3 1 adds a queue-full note and
			// splits Field1 into two 16-bit halves: the low half is the task and the high half the
			// message. For example, Field1 0x00030005 gives "Task 5, msg 3". The unsigned shift
			// keeps the high half non-negative even when bit 31 is set.
			case EV_SYS_INTERNAL_ERROR :
				description = "Internal error";
				switch (getInt(RsEvent.COLUMN.Field3)) {
				case 1 :
					description += " (Queue FULL)";
					comment = String.format("Task %d, msg %d",
							getInt(RsEvent.COLUMN.Field1) & 0xFFFF,
							(getInt(RsEvent.COLUMN.Field1) & 0xFFFF0000) >>> 16);
					break;
				case 2 :
					description += " (MainBus OVERLOADED)";
					break;
				}
				break;

			// For these, Text2 holds the location. Rows written by storeEvent put the entity name
			// there, so log-in and log-out rows show it here.
			case EV_SYS_CONSOLE_OFFLINE  :
			case EV_SYS_CONSOLE_ONLINE :
			case EV_PC_LOG_IN :
			case EV_PC_LOG_OUT :
			case EV_PC_REBURNFLASH :
				description = lng.get(type.name());
				location = getText(RsEvent.COLUMN.Text2);
				break;

			case EV_PC_DINCLOCK_OFFLINE  :
			case EV_PC_DINCLOCK_ONLINE :
				description = lng.get(type.name());
				comment = getText(RsEvent.COLUMN.Text1);
				break;

			// A Field3 above zero means the clock change was requested rather than done. For
			// example, Field3 0 with Field1 3 gives the EV_SYS_SET_CLOCK text, a space, and the
			// daylight-saving text.
			case EV_SYS_SET_CLOCK :
				if (getInt(RsEvent.COLUMN.Field3) > 0)
					description = lng.get("EV_SYS_REQUEST_SET_CLOCK");
				else
					description = lng.get(type.name());
				switch (getInt(RsEvent.COLUMN.Field1)) {
				case SC_POWER_ON:
				case SC_BIOS:
					description += " " + lng.get("CLOCK_RTC_ERROR");
					break;
				case SC_HOST :
					description += " " + lng.get("CLOCK_HOST");
					break;
				case SC_SUMMER_WINTER:
				case SC_WINTER_SUMMER:
					description += " " + lng.get("CLOCK_DAYLIGHT_SAVING");
					break;
				}
				break;

			case EV_SYS_CLEAR_MEMORY :
			case EV_SYS_TASK_STARTED :
				description = lng.get(type.name());
				// Field3 0–3 name the subsystem; other values leave location unset.
				switch (getInt(RsEvent.COLUMN.Field3)) {
				case 0 :
					location = "system";
					break;
				case 1 :
					location = "DinAccess";
					break;
				case 2 :
					location = "DinTalk";
					break;
				case 3 :
					location = "DinCool";
					break;
				}
				break;

			// Uses the generic IDS_OFFLINE key rather than the constant's name, with Text1 as the
			// comment.
			case EV_SYS_DISPATCHING_OFFLINE :
				description = lng.get("IDS_OFFLINE");
				comment = getText(RsEvent.COLUMN.Text1);
				break;

			default:
				description = lng.get(type.name());
				break;

			}
			return;
		}

		// Task 1 runs in a fixed order. First it sets user, location and the side comment from the
		// type classes. Then the switch below sets description and may add to or replace comment
		// and location. Some cases use "comment +=" to append to the side comment set here, so
		// this block has to run before the switch.
		if (getInt(RsEvent.COLUMN.task) == 1) { //	DinAccess
			if (type.isPersonEvent())
				user = getText(RsEvent.COLUMN.Text1);
			int isAccess = type.isAccessEvent();
			if (isAccess > 0) {
				switch (isAccess) {
				case 1 :
					location = getText(RsEvent.COLUMN.Text2);
					// The IDS_AC_SIDE_D pattern gets Field3 bit 0, so Field3 5 prints side 1 and
					// Field3 4 prints side 0.
					comment = String.format(lng.get("IDS_AC_SIDE_D"),
							getInt(RsEvent.COLUMN.Field3) & 1);
					break;
				case 2 :
					location = getText(RsEvent.COLUMN.Text2);
					break;
				}
			}

			if (type.isBurglarEvent()) {
				location = getText(RsEvent.COLUMN.Text2);
			}

			// EV_AC_DINCLOCK_MISSION is a person event but in access class 0, so its location is
			// set here explicitly.
			if (type == TYPE.EV_AC_DINCLOCK_MISSION) {
				location = getText(RsEvent.COLUMN.Text2);
			}

			switch (type) {

			case EV_AC_DENIED_DOOR :
			case EV_AC_DENIED_HOUR :
			case EV_AC_DENIED_DAY :
			case EV_AC_DENIED_HOL :
			case EV_AC_USER_DISABLED :
			case EV_AC_OUT_VALIDITY_PERIOD :
			case EV_AC_BAD_COMBINATION  :
			case EV_AC_NEVER_OPENED  :
			case EV_AC_APB :
			case EV_AC_DOOR_CLOSED :
			case EV_AC_REQUEST_OPEN :
			case EV_AC_ALLOWED_PC :
			case EV_AC_DENIED_PC :
			case EV_AC_DENIED_CRISIS :
			case EV_AC_TOGGLE_ON :
			case EV_AC_TOGGLE_OFF :

			case EV_AC_NO_VEHICLE  :
			case EV_AC_NO_MORE_UNITS  :
			case EV_AC_MAX_UNITS  :
			case EV_AC_TIMED_APB  :
			case EV_AC_HOST_OFFLINE  :

			case EV_AC_GUARDTOUR_OK  :
			case EV_AC_GUARDTOUR_BADDOOR :
			case EV_AC_GUARDTOUR_TIMEOUT  :
			case EV_AC_GUARDTOUR_FATAL  :

			case EV_AC_RESET_REST_TIME :

			case EV_AC_BADGE_LOST  :

			case EV_AC_DINCLOCK_MISSION  :
			case EV_AC_ALARM_UNKNOWN_CODE  :
			case EV_AC_ISO2_EXPIRED  :
			case EV_AC_READER_TAMPER  :
			case EV_AC_BREAK_IN  :
			case EV_AC_BPSL  :
			case EV_AC_DOOR_TAMPER  :
			case EV_AC_DOOR_ONLINE  :
			case EV_AC_DOOR_OFFLINE :
			case EV_AC_POTL  :

			case EV_AC_DETECTOR_EXCLUDED  :
			case EV_AC_BURGLAR_ALARM_INTRUS  :
			case EV_AC_BURGLAR_ALARM_24H  :
			case EV_AC_BURGLAR_AGRESSION  :
			case EV_AC_BURGLAR_ALARM_END  :
			case EV_AC_BURGLAR_ENTRY :
				// These need no field decoding; the constant's name is the translation key.
				description = lng.get(type.name());
				break;

			// Reuses the user-disabled text, suffixed to show where the disabling came from.
			case EV_AC_DISABLED_DINTALK :
				description = lng.get(TYPE.EV_AC_USER_DISABLED.name());
				description += " (DinTalk)";
				break;

			case EV_AC_DISABLING_USER_DT :
			{
				// Field3 non-zero means disabled and zero means enabled; demo mode shows both
				// words.
				if (bDemo)
					description = lng.get("IDS_AC_ENABLED")
							+ '/' + lng.get("IDS_AC_DISABLED");
				else if (getInt(RsEvent.COLUMN.Field3) != 0)
					description = lng.get("IDS_AC_DISABLED");
				else
					description = lng.get("IDS_AC_ENABLED");
				description += " via DinTalk";
				break;
			}

			case EV_AC_IN_TREATMENT :
				description = lng.get(type.name());
				if (!bDemo)
					description += " ("
							+ getText(RsEvent.COLUMN.Text3) + ")";
				break;

			// The comment comes from Field3 through getViaName: 0–2 give IDS_AC_VIA_PC0..2 and
			// larger values give "???", which is still passed to lng.get.
			case EV_AC_SET_STATUS :
				description = lng.get(type.name());
				description += " : ";
				description += getText(RsEvent.COLUMN.Text2);
				comment = lng.get(getViaName(getInt(RsEvent.COLUMN.Field3)));
				break;

			case EV_AC_RESET_CNT :
			{
				// Bit 7 of Field3 selects the counter direction, so Field3 0x81 resets the up
				// counter and 0x01 the down counter.
				int FL_CNT_UP = 128;
				if ((getInt(RsEvent.COLUMN.Field3) & FL_CNT_UP) > 0)
					description = lng.get("IDS_AC_RESET_UP_CNT");
				else
					description = lng.get("IDS_AC_RESET_DOWN_CNT");
				comment = getText(RsEvent.COLUMN.Text2);
				break;
			}

			case EV_AC_SET_CNT  :
				description = lng.get(type.name());
				comment = getText(RsEvent.COLUMN.Text2);
				break;

			case EV_AC_FUNCTION :
				description = lng.get(type.name());
				description += ": ";
				description += (bDemo ? "DinTalk"
						: getText(RsEvent.COLUMN.Text3));
				break;

			case EV_AC_GUARDTOUR_START:
				description = lng.get(type.name());
				comment = getText(RsEvent.COLUMN.Text2);
				break;

			// Field3 1 means the tour completed; any other value means it was cancelled.
			case EV_AC_GUARDTOUR_STOP :
				description = lng.get(getInt(RsEvent.COLUMN.Field3) == 1
						? "IDS_AC_GUARDTOUR_COMPLETED"
						: "IDS_AC_GUARDTOUR_CANCELLED");
				comment = getText(RsEvent.COLUMN.Text2);
				break;

			case EV_AC_BURGLAR_SET_UNSET:
			{
				// Demo mode breaks out before getBurglarUser runs, so user stays unset.
				if (bDemo) {
					description = lng.get("IDS_AC_BURGLAR_SET")
							+ '/' + lng.get("IDS_AC_BURGLAR_UNSET");
					break;
				}
				final int SUB_UNSET = 0;
				final int SUB_ARMING = 1;
				final int SUB_SET = 2;
				final int SUB_PARTIAL = 3;
				final int SUB_CANCEL = 4;

				user = getBurglarUser(lng);
				// Field3 0–4 select unset, arming, set, partial or arming cancelled; any other
				// value shows "???".
				switch (getInt(RsEvent.COLUMN.Field3)) {
				case SUB_ARMING:
					description = lng.get("IDS_AC_ARMING");
					break;
				case SUB_CANCEL:
					description = lng.get("IDS_AC_ARMING_STOP");
					break;
				case SUB_SET:
					description = lng.get("IDS_AC_BURGLAR_SET");
					break;
				case SUB_UNSET:
					description = lng.get("IDS_AC_BURGLAR_UNSET");
					break;
				case SUB_PARTIAL:
					description = lng.get("IDS_AC_PARTIAL_SET");
					break;
				default:
					description = "???";
				}
				break;
			}

			case EV_AC_BURGLAR_RESET :
				user = getBurglarUser(lng);
				if (getInt(RsEvent.COLUMN.Field3) > 0)
					description = lng.get("IDS_AC_BURGLAR_RESET_TECH");
				else
					description = lng.get("IDS_AC_BURGLAR_RESET_MEM");
				break;

			case EV_AC_REST_TOO_SHORT  :
				description = lng.get(type.name());
				break;

			// Field3 bits 2–3 give the identifier type, because >> binds tighter than &. For
			// example, Field3 0x04 gives 1 and appends " (Badge)" to the side comment set above; 0
			// appends nothing.
			case EV_AC_UNKNOWN_CODE :
				comment += GetIdentifierType(lng, getInt(RsEvent.COLUMN.Field3) >> 2 & 0x3);
				description = lng.get(type.name());
				break;

			// Field1 picks the reader key through getLBReaderName; 0–2 map to
			// IDS_AC_LB_READER0..2.
			case EV_AC_LB_ONLINE :
				description = String.format(lng.get("IDS_AC_S_ONLINE"), lng.get(getLBReaderName(getInt(RsEvent.COLUMN.Field1))));
				break;

			case EV_AC_LB_OFFLINE  :
				description = String.format(lng.get("IDS_AC_S_OFFLINE"), lng.get(getLBReaderName(getInt(RsEvent.COLUMN.Field1))));
				break;

			// Field1 0 means a generic format error. Otherwise Field1 is the Wiegand bit count
			// read, so 26 gives "Wiegand error: 26 bits".
			case EV_AC_ISO2_FORMAT:
				if (getInt(RsEvent.COLUMN.Field1) == 0)
					description = lng.get(TYPE.EV_AC_ISO2_FORMAT.name());
				else
					description = String.format("Wiegand error: %d bits",
							getInt(RsEvent.COLUMN.Field1));
				break;

			case EV_AC_LB_ERROR  :
				description =
						lng.get(type.name())
						+ " (" + lng.get(getLBReaderName(getInt(RsEvent.COLUMN.Field1))) + ")";
				break;

			case EV_AC_DOOR_OPEN_TZ  :
				if (getInt(RsEvent.COLUMN.Field3) != 0)
					description = lng.get("IDS_AC_BEGIN_OPEN_TZ");
				else
					description = lng.get("IDS_AC_END_OPEN_TZ");
				break;

			case EV_AC_OPEN_PC :
				// Field1 1 and 2 name the source that opened the door; any other value is reported
				// as the operator.
				switch (getInt(RsEvent.COLUMN.Field1)) {
				case 1:
					description = lng.get("IDS_AC_OPEN_FROM")
							+ " DinTalk";
					break;
				case 2:
					description = lng.get("IDS_AC_OPEN_FROM")
							+ " Console";
					break;
				default:
					description = lng.get("IDS_AC_OPEN_FROM")
							+ " " + lng.get("operator");
				}
				break;

			case EV_AC_UNLOCK_PC :
				if (getInt(RsEvent.COLUMN.Field3) == 1)
					description = lng.get("IDS_AC_UNLOCK_PC");
				else
					description = lng.get("IDS_AC_RELOCK_PC");
				break;

			// Field1 0 means supply failure and any other value battery failure, as the enum
			// comment on this type notes.
			case EV_AC_DOOR_SUPPLY_FAIL  :
				description = lng.get(getInt(RsEvent.COLUMN.Field1) == 0
						? "IDS_SUPPLY_TOO_LOW" : "IDS_BATTERY_TOO_LOW");
				break;

			case EV_AC_DOOR_MAINTENANCE :
			case EV_AC_DETECTOR_MAINTENANCE :
			case EV_AC_BURGLAR_MAINTENANCE :
				description = lng.get("IDS_AC_MAINTENANCE");
				description += " "
						+ lng.get( (getInt(RsEvent.COLUMN.Field3) > 0) ? "ON" : "OFF");
				break;

			// Shows the failing function code in hex, so Field3 10 gives "Function 0x0A".
			case EV_AC_COMM_ERR :
				description = lng.get("IDS_COMM_ERROR");
				comment = String.format("Function 0x%02X",
						getInt(RsEvent.COLUMN.Field3));
				break;

			// Shown with the same text as a system power-on.
			case EV_AC_DOOR_RESET :
				description = lng.get(TYPE.EV_SYS_POWER_ON.name());
				break;

			// Reachable because EV_SYS_EMERGENCY is in access class 2. Here any non-zero Field3
			// counts as on, while the task-0 branch needs Field3 above zero.
			case EV_SYS_EMERGENCY :

				if (getInt(RsEvent.COLUMN.Field3) != 0)
					description = lng.get("EV_SYS_EMERGENCY_ON");
				else
					description = lng.get("EV_SYS_EMERGENCY_OFF");
				break;

			case EV_AC_BURGLAR_DETECTION  :
			{
				String uIDS;

				final int PASSING = 0;
				final int SABOTAGE = 1;
				final int DETECTION1 = 2;
				final int DETECTION2 = 3;
				final int DETECTION3 = 4;

				// PASSING (0) has no case of its own, so 0 and any value above 4 fall to the plain
				// detection text.
				switch (getInt(RsEvent.COLUMN.Field3)) {
				case SABOTAGE:
					uIDS = "IDS_AC_BURGLAR_SABOTAGE";
					break;
				case DETECTION1:
					uIDS = "IDS_AC_BURGLAR_DETECT_DBL1";
					break;
				case DETECTION2:
					uIDS = "IDS_AC_BURGLAR_DETECT_DBL2";
					break;
				case DETECTION3:
					uIDS = "IDS_AC_BURGLAR_DETECT_PAIR";
					break;
				default:
					uIDS = "IDS_AC_BURGLAR_DETECTION";
				}
				description = lng.get(uIDS);
				break;
			}

			case EV_AC_BURGLAR_FAIL_TO_SET  :
			{
				description = lng.get(type.name());

				final int FTS_DETECTION = 0;
				final int FTS_SUPPLY = 4000;
				final int FTS_BATTERY = 4001;
				// Field1 gives the reason the arming failed. Values other than 0, 4000 and 4001
				// leave comment unset.
				switch (getInt(RsEvent.COLUMN.Field1)) {
				case FTS_DETECTION:
					comment = lng.get("IDS_AC_DETECTIONS");
					break;
				case FTS_SUPPLY:
					comment = lng.get("IDS_AC_POWER_SUPPLY");
					break;
				case FTS_BATTERY:
					comment = lng.get("IDS_AC_BATTERY_LOW");
					break;
				}
				break;
			}

			// Field3 1 and 2 narrow the event to a category or an area named in Text1. Field1
			// picks the "via" comment through getViaName.
			case EV_AC_EVERYBODY_NEUTRAL:
				if (getInt(RsEvent.COLUMN.Field3) == 1)
					description = String.format(lng.get("IDS_AC_CATEGORY_NEUTRAL"), getText(RsEvent.COLUMN.Text1));
				else if (getInt(RsEvent.COLUMN.Field3) == 2)
					description = String.format(lng.get("IDS_AC_AREA_NEUTRAL"), getText(RsEvent.COLUMN.Text1));
				else
					description = lng.get(type.name());
				comment = lng.get(getViaName(getInt(RsEvent.COLUMN.Field1)));
				break;

			case EV_AC_GENERAL_APB:
				if (getInt(RsEvent.COLUMN.Field3) == 1)
					description = lng.get("IDS_AC_GENERAL_APB_ON");
				else
					description = lng.get("IDS_AC_GENERAL_APB_OFF");
				break;

			// The IDS_AC_CRISIS_D_S pattern gets the crisis number from Field1 and ON or OFF from
			// Field3.
			case EV_AC_CRISIS:
				description = String.format(lng.get("IDS_AC_CRISIS_D_S"),
						getInt(RsEvent.COLUMN.Field1),
						lng.get(getInt(RsEvent.COLUMN.Field3) > 0 ? "ON" : "OFF"));
				break;

			case EV_AC_DINLINK_INFO:	// Text2=name of running macro
				// Field3 2 and 3 also store a red style override, so getStyle shows these rows as
				// alarms instead of magenta. Values above 3 leave description unset.
				switch (getInt(RsEvent.COLUMN.Field3)) {
				case 0 :
					description = lng.get("IDS_AC_DINLINK_START");
					break;
				case 1 :
					description = lng.get("IDS_AC_DINLINK_SUCCEED");
					break;
				case 2 :
					description = lng.get("IDS_AC_DINLINK_FAIL");
					style = "style='background-color:red;color:yellow'";
					break;
				case 3 :
					description = lng.get("IDS_AC_DINLINK_ERROR");
					style = "style='background-color:red;color:yellow'";
					break;
				}
				comment = getText(RsEvent.COLUMN.Text2);
				break;

			// Unlisted types, such as EV_AC_ALLOWED, append up to two identifiers to the side
			// comment. The first is Field3 bits 2–4 and the second bits 8–10. For example, Field3
			// 0x20C gives (0x20C>>2)&7 = 3 and (0x20C>>8)&7 = 2, so " (badge2 + badge1)" is
			// appended.
			default:
				description = lng.get(type.name());
				comment += GetIdentifiers(lng, getInt(RsEvent.COLUMN.Field3) >> 2 & 0x7,
						getInt(RsEvent.COLUMN.Field3) >> 8 & 0x7);
				break;
			}

			return;
		} // task == 1

		// Tasks 2 and 3 use only the name lookup; every type goes through the default case.
		if (getInt(RsEvent.COLUMN.task) == 2) { //	DinTalk
			switch (type) {
			default:
				description = lng.get(type.name());
				break;
			}
			return;
		} else if (getInt(RsEvent.COLUMN.task) == 3) { //	DinCool
			switch (type) {
			default:
				description = lng.get(type.name());
				break;
			}
			return;
		}
	}

	/**
	 * Field1 values from 0xFFFFB to 0xFFFFF stand for a non-person actor and become a bracketed
	 * label; any other value means a real user, whose name is taken from Text1 unchanged. For
	 * example, 0xFFFFE gives "[" + translated IDS_AC_OPERATOR + "]".
	 */
	String getBurglarUser(Language lng) {

		final int USR_ZONE = 0xFFFFF;
		final int USR_OPERATOR = 0xFFFFE;
		final int USR_DINTALK = 0xFFFFD;
		final int USR_FUNCTION = 0xFFFFC;
		final int USR_KEY = 0xFFFFB;

		String uIDS = null, sUser = null;
		switch (getInt(RsEvent.COLUMN.Field1)) {
		case USR_KEY:
			uIDS = "IDS_AC_KEY";
			break;
		case USR_FUNCTION:
			uIDS = "IDS_AC_FUNCTION";
			break;
		case USR_DINTALK:
			sUser = "[DinTalk]";
			break;
		case USR_OPERATOR:
			uIDS = "IDS_AC_OPERATOR";
			break;
		case USR_ZONE:
			uIDS = "IDS_AC_ZONE";
			break;
		default:
			sUser = getText(RsEvent.COLUMN.Text1);
		}
		// Labels that need translating are bracketed here. The one sentinel with a fixed literal
		// already set sUser and skips this.
		if (uIDS != null)
			sUser = "[" + lng.get(uIDS) + "]";
		return sUser;
	}

	/**
	 * Returns a translation key, not text. Indexes 0–2 give IDS_AC_LB_READER0..2; 3 or more gives
	 * "???", which callers still pass to lng.get.
	 */
	static final String getLBReaderName(int uIndex) {
		if (uIndex < 3) return "IDS_AC_LB_READER" + uIndex;
		else return "???";
	}

	/**
	 * Same scheme as getLBReaderName, for the keys IDS_AC_VIA_PC0..2.
	 */
	static final String getViaName(int uIndex) {
		if (uIndex < 3) return "IDS_AC_VIA_PC" + uIndex;
		else return "???";
	}

	/**
	 * Code 1 is the keypad, 2–3 badge 1–2 and 4–6 fingerprint 1–3. Anything else, 0 and 7
	 * included, gives "???".
	 */
	static final String GetIdentifier(Language lng, int cIdent) {
		switch (cIdent) {
		case 1:
			// IDENT_KEYPAD
			return lng.get("Keypad");
		case 2:
		case 3:
			// IDENT_BADGE1/2
			return lng.get("badge") + (char) ('1' + cIdent - 2);
		case 4:
		case 5:
		case 6:
			// IDENT_FINGERPRINT1/2/3
			return lng.get("Fingerprint") + (char) ('1' + cIdent - 4);
		default:
			return "???";
		}
	}

	/**
	 * If cIdent1 is non-zero, both identifiers are printed as " (a + b)", and a zero cIdent2 then
	 * renders as "???". If only cIdent2 is set, it gives " (b)"; if both are zero, the result is
	 * "". Masking with 7 keeps each code in GetIdentifier's 0–7 range.
	 */
	static final String GetIdentifiers(Language lng, int cIdent1, int cIdent2) {
		StringBuilder sb = new StringBuilder(40);
		if (cIdent1 != 0)
			sb
				.append(" (")
				.append(GetIdentifier(lng, cIdent1 & 0x7))
				.append(" + ")
				.append(GetIdentifier(lng, cIdent2 & 0x7))
				.append(')');
		else if (cIdent2 != 0)
			sb.append(" (")
				.append(GetIdentifier(lng, cIdent2 & 0x7))
				.append(')');
		return sb.toString();
	}

	/**
	 * Codes are offset by one: 1 is badge, 2 keypad and 3 fingerprint. Zero gives "" and other
	 * values " (?)".
	 */
	static final String GetIdentifierType(Language lng, int cIdent) {
		if (cIdent == 0) return "";

		final int BADGE = 0;
		final int KEYPAD = 1;
		final int FINGERPRINT = 2;

		StringBuilder sb = new StringBuilder(32);
		sb.append(" (");
		switch (cIdent - 1) {
		case BADGE:
			sb.append(lng.get("Badge"));
			break;
		case KEYPAD:
			sb.append(lng.get("Keypad"));
			break;
		case FINGERPRINT:
			sb.append(lng.get("Fingerprint"));
			break;
		default:
			sb.append('?');
		}
		sb.append(')');
		return sb.toString();
	}

	/**
	 * Casts to RsEvent.COLUMN, so passing another DbColumn type throws ClassCastException.
	 */
	@Override
	public Object getObject(DbColumn c) {
		return map.get((RsEvent.COLUMN) c);
	}

	/**
	 * Rows are read-only; any attempt to set a value throws.
	 */
	@Override
	public void setObject(DbColumn c, Object value) {
		throw new UnsupportedOperationException("Not supported ");
	}

	/**
	 * Records a log-in for the given entity, timestamped with the current time.
	 */
	public static void storeLoginEvent(LoggedUser loggedUser, int entityId) throws SQLException {
		Event.storeEvent(loggedUser, G.getEntity(entityId), Event.TYPE.EV_PC_LOG_IN);
	}

	/**
	 * Writes one log-out row per recorded login entry, using its logout time if set and the
	 * current time otherwise. An SQLException ends the loop and is logged rather than rethrown, so
	 * later entries are not written. A null user writes nothing.
	 */
	public static void storeLogoutEvent(LoggedUser loggedUser) {
		if (loggedUser != null) {
			try {
				for (LoggedUser.LoginEvent ev : loggedUser.getLoginEvents())
					Event.storeEvent(loggedUser, G.getEntity(ev.entityId), Event.TYPE.EV_PC_LOG_OUT,
							ev.millisOut > 0 ? ev.millisOut : System.currentTimeMillis());
			} catch (SQLException ex) {
				LogManager.getLogger(LOG.STANDARD)
						.warn("Log out events recordng fails", ex);
			}
		}
	}

	/**
	 * Convenience form that timestamps the row with the current time.
	 */
	private static void storeEvent(LoggedUser loggedUser, Entity entity, Event.TYPE type) throws SQLException {
		storeEvent(loggedUser, entity, type, System.currentTimeMillis());
	}

	/**
	 * Inserts an operator event row into the Events table.
	 * @param loggedUser
	 * @param entity
	 * @param type
	 * @param millis
	 * @throws SQLException
	 */
	private static void storeEvent(LoggedUser loggedUser, Entity entity, Event.TYPE type, long millis) throws SQLException {

		// The connection is taken per user name and released in the finally block, even when
		// preparing or executing the statement fails.
		Connection con = G.getDB6000().getConnection(loggedUser.getName());
		// Eleven placeholders bound in column order through the col counter. Task is written as 0,
		// so createEventText reads these rows through its task-0 branch.
		try (PreparedStatement pstmt = con.prepareStatement("INSERT INTO Events ("
					+ "[EvDateTime],[Task],[EvType],[AlType],[Field1],[Field3],[GVarID],[Text1],[Text2],[Operator],[EvID]) VALUES( "
					+ "?,?,?,?,?,?,?,?,?,?,?)")) {

			// EvDateTime
			int col = 1;
			pstmt.setTimestamp(col++, new Timestamp(millis));
			// Task
			pstmt.setInt(col++, 0);
			// EvType
			pstmt.setInt(col++, type.type);
			// AlType
			pstmt.setInt(col++, 0);
			// Field1
			pstmt.setInt(col++, 0);
			// Field3
			pstmt.setInt(col++, 0);
			// GVarID
			if (entity != null) {
				// Stores the entity's GVarID and its name, abbreviated to 40 characters, in Text2.
				// The task-0 log-in and log-out case later reads Text2 back as the location.
				pstmt.setInt(col++, entity.getGVarId());
				// Text1
				pstmt.setString(col++, "");
				// Text2
				pstmt.setString(col++, StringUtils.abbreviate(entity.getName(),40));
			} else {
				// With no entity, GVarID is 0 and both texts are empty.
				pstmt.setInt(col++, 0);
				// Text1
				pstmt.setString(col++, "");
				// Text2
				pstmt.setString(col++, "");
			}
			// Operator
			pstmt.setString(col++, StringUtils.abbreviate(loggedUser.getName(), 30) + " (DINSIDE)");
			// EvID
			pstmt.setInt(col++, 0);

			// By this point the operator column holds the user name cut to 30 characters plus a
			// fixed suffix, and EvID is bound to 0.
			pstmt.executeUpdate();
		} finally {
			con.release();
		}
	}

}
