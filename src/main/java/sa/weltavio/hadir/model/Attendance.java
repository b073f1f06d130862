/*
 * Holds one attendance record as plain fields with a getter and setter for each, and no other
 * logic. Times, durations and the work date are kept as strings exactly as set, and the four
 * day-status flags are stored independently of one another.
 */
package sa.weltavio.hadir.model;

public class Attendance {
	private String In;
	private String Out;
	private String dayType;
	private String dutyTime;
	private String excuseTime;
	private String holidayName;
	private String name;
	/**
	 * overTime, shortageTime, excuseTime and dutyTime are not parsed or checked here, so callers
	 * decide their format.
	 */
	private String overTime;
	private String shortageTime;
	private String workDate;
	/**
	 * Nothing here keeps the four flags consistent, so any combination can be stored, including
	 * all false, which is the default for an unset boolean.
	 */
	private boolean isAbsent;
	private boolean isHoliday;
	private boolean isPresent;
	private boolean isVacation;

	public String getDayType() {
		return dayType;
	}

	public String getDutyTime() {
		return dutyTime;
	}

	public String getExcuseTime() {
		return excuseTime;
	}

	public String getHolidayName() {
		return holidayName;
	}

	public String getIn() {
		return In;
	}

	public String getName() {
		return name;
	}

	public String getOut() {
		return Out;
	}

	public String getOverTime() {
		return overTime;
	}

	public String getShortageTime() {
		return shortageTime;
	}

	public String getWorkDate() {
		return workDate;
	}

	public boolean isAbsent() {
		return isAbsent;
	}

	public boolean isHoliday() {
		return isHoliday;
	}

	public boolean isPresent() {
		return isPresent;
	}

	public boolean isVacation() {
		return isVacation;
	}

	public void setAbsent(boolean isAbsent) {
		this.isAbsent = isAbsent;
	}

	public void setDayType(String dayType) {
		this.dayType = dayType;
	}

	public void setDutyTime(String dutyTime) {
		this.dutyTime = dutyTime;
	}

	public void setExcuseTime(String excuseTime) {
		this.excuseTime = excuseTime;
	}

	public void setHoliday(boolean isHoliday) {
		this.isHoliday = isHoliday;
	}

	public void setHolidayName(String holidayName) {
		this.holidayName = holidayName;
	}

	public void setIn(String in) {
		// The parameter in differs in case from the field In, so this plain assignment targets the
		// field without a this qualifier.
		In = in;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOut(String out) {
		Out = out;
	}

	public void setOverTime(String overTime) {
		this.overTime = overTime;
	}

	public void setPresent(boolean isPresent) {
		this.isPresent = isPresent;
	}
	
	public void setShortageTime(String shortageTime) {
		this.shortageTime = shortageTime;
	}

	public void setVacation(boolean isVacation) {
		this.isVacation = isVacation;
	}

	public void setWorkDate(String workDate) {
		this.workDate = workDate;
	}

}
