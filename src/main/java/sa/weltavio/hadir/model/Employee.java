package sa.weltavio.hadir.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A model containing employee's information.
 * 
 */
public class Employee implements Serializable {
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = -8381982903425385242L;
	private String calendar;
	private String departmentName;
	private String email;
	private String fullName;
	private String id;
	/**
	 * A boxed Boolean, so it may be null. Testing isActive() directly in a condition then throws
	 * NullPointerException on unboxing.
	 */
	private Boolean isActive;
	private String locale;
	private String mobile;
	/**
	 * The constructor never sets this map, so it stays null until setPriveliges is called.
	 */
	private HashMap<String, Boolean> priveliges;

	/**
	 * Creates an instance that can hold employee's data.
	 * 
	 * @param id The employee's ID.
	 * @param fullName Employee's full name.
	 * @param email Employee's email.
	 * @param mobile Employee's mobile number.
	 * @param departmentName Employee's department name.
	 * @param isActive Employee status (active or not).
	 * @param locale Employee's locale prefernces.
	 * @param calendar Employee's hijri|g calendar preferences.
	 */
	public Employee(String id, String fullName, String email, String mobile,
			String departmentName, Boolean isActive, String locale,
			String calendar) {
		this.id = id;
		this.fullName = fullName;
		this.email = email;
		this.mobile = mobile;
		this.departmentName = departmentName;
		this.isActive = isActive;
		this.locale = locale;
		this.calendar = calendar;
	}

	public String getCalendar() {
		return calendar;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public String getEmail() {
		return email;
	}

	public String getFullName() {
		return fullName;
	}

	public String getId() {
		return id;
	}

	public String getLocale() {
		return locale;
	}

	public String getMobile() {
		return mobile;
	}

	/**
	 * Returns the stored map itself, so changes made by the caller change this employee's
	 * privileges.
	 */
	public HashMap<String, Boolean> getPriveliges() {
		return priveliges;
	}

	public Boolean isActive() {
		return isActive;
	}

	public void setCalendar(String calendar) {
		this.calendar = calendar;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	public void setLocale(String locale) {
		this.locale = locale;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	/**
	 * Keeps the caller's map reference as given.
	 */
	public void setPriveliges(HashMap<String, Boolean> priveliges) {
		this.priveliges = priveliges;
	}

}
