/*
 * Carries one employee request record as plain string fields with a getter and setter for each,
 * and no behaviour of its own. Every field, including the dates, duration and status, is a String
 * that is stored and returned unchanged, so any parsing or checking happens outside this class.
 */
package sa.weltavio.hadir.model;

public class EmployeesRequest {
	/**
	 * A new instance has every field null until its setter is called, and the setters accept null
	 * and empty strings without complaint.
	 */
	private String createdOn;
	private String duration;
	private String employeeId;
	private String employeeName;
	private String endDate;
	/**
	 * requestId, employeeId and vacId are independent strings, and nothing here links them.
	 */
	private String requestId;
	private String shortageType;
	private String startDate;
	private String status;
	private String type;
	private String vacId;

	public String getCreatedOn() {
		return createdOn;
	}

	public String getDuration() {
		return duration;
	}

	public String getEmployeeId() {
		return employeeId;
	}

	public String getEmployeeName() {
		return employeeName;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getShortageType() {
		return shortageType;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getStatus() {
		return status;
	}

	public String getType() {
		return type;
	}

	public String getVacId() {
		return vacId;
	}

	public void setCreatedOn(String createdOn) {
		this.createdOn = createdOn;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public void setEmployeeName(String employeeName) {
		this.employeeName = employeeName;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setShortageType(String shortageType) {
		this.shortageType = shortageType;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setVacId(String vacId) {
		this.vacId = vacId;
	}

}
