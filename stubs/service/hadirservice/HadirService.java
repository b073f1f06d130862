/*
 * Stand-in for the Hadir web service (hadirservices.svc), which can't be had
 * here: a small HTTPS server answering GET /services/hadirservices.svc/<Method>
 * from a JSON data file (see hadir-data.json beside this folder), keeping its
 * state in memory. The app reaches it through the JVM's https.proxyHost and
 * https.proxyPort settings: the port is a proxy that tunnels each CONNECT to
 * the server, whose certificate, made by keytool for the service's host name,
 * the client trusts through tls().
 */
package hadirservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.chrono.ChronoLocalDate;
import java.time.chrono.HijrahDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HadirService {
	private static final String PATH = "/services/hadirservices.svc/";
	private static final String HOST = "attendance-portal.example";
	private static SSLContext tls;

	private final HttpsServer server;
	private final ServerSocket proxy;
	private final JSONArray employees;
	private final JSONArray attendance;
	private final JSONArray requests;
	private final Map<String, JSONArray> vacationTypes = new HashMap<>();
	private final Map<String, String> pushIds = new HashMap<>();

	private HadirService(HttpsServer server, ServerSocket proxy, JSONObject data) throws JSONException {
		this.server = server;
		this.proxy = proxy;
		employees = data.getJSONArray("employees");
		attendance = data.getJSONArray("attendance");
		requests = data.getJSONArray("requests");
		vacationTypes.put("V", data.getJSONArray("vacations"));
		vacationTypes.put("JV", data.getJSONArray("jobVacations"));
	}

	/** Starts the service on the loopback address, its proxy on that port; port 0 takes any free port. */
	public static HadirService start(int port, File data) throws IOException {
		HadirService service;
		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls()));
		ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		try {
			service = new HadirService(server, proxy, new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			proxy.close();
			throw new IOException(data + ": " + e.getMessage(), e);
		}
		server.createContext(PATH, service::handle);
		server.start();
		daemon(service::tunnel);
		return service;
	}

	public static void main(String[] args) throws IOException {
		HadirService service = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Hadir service for https://" + HOST + " through the proxy on port " + service.port());
	}

	/** The proxy's port. */
	public int port() {
		return proxy.getLocalPort();
	}

	public void stop() {
		try {
			proxy.close();
		} catch (IOException e) {
			// closed already
		}
		server.stop(0);
	}

	/** The TLS of the service and its clients: a key and certificate for its host, made once by the JDK's keytool. */
	public static synchronized SSLContext tls() throws IOException {
		if (tls != null)
			return tls;
		char[] password = "hadir-service".toCharArray();
		File store = new File(Files.createTempDirectory("hadir-service").toFile(), "service.p12");
		store.deleteOnExit();
		try {
			int exit = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
					"-alias", "service", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + HOST,
					"-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12", "-keystore", store.getPath(),
					"-storepass", new String(password), "-keypass", new String(password)).inheritIO().start().waitFor();
			if (exit != 0)
				throw new IOException("keytool exited with " + exit);
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(store)) {
				keys.load(in, password);
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keys, password);
			TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagers.init(keys);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
			return tls = context;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	/** Takes each CONNECT that comes to the proxy, and carries its bytes to the server and back. */
	private void tunnel() {
		while (!proxy.isClosed()) {
			try {
				Socket client = proxy.accept();
				InputStream in = client.getInputStream();
				// the CONNECT's head runs to its empty line
				for (int last4 = 0, c; last4 != 0x0d0a0d0a && (c = in.read()) != -1;)
					last4 = last4 << 8 | c;
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				daemon(() -> carry(client, target));
				daemon(() -> carry(target, client));
			} catch (IOException e) {
				// the proxy closed, or one client went away
			}
		}
	}

	private static void carry(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
			to.shutdownOutput();
		} catch (IOException e) {
			// either side closed
		}
	}

	private static void daemon(Runnable work) {
		Thread thread = new Thread(work, "hadir-service");
		thread.setDaemon(true);
		thread.start();
	}

	/** The push ids registered now, each with its employee's id. */
	public synchronized Map<String, String> pushIds() {
		return new HashMap<>(pushIds);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String method = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
		Map<String, String> query = new HashMap<>();
		if (uri.getRawQuery() != null) {
			for (String pair : uri.getRawQuery().split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int status;
		String body;
		try {
			Object result = answer(method, query);
			status = result == null ? 404 : 200;
			body = result == null ? "unknown method " + method
					: new JSONObject().put(Character.toUpperCase(method.charAt(0)) + method.substring(1) + "Result", result).toString();
		} catch (JSONException | RuntimeException e) {
			status = 400;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private Object answer(String method, Map<String, String> q) throws JSONException {
		switch (method) {
		case "login": {
			JSONObject employee = find(employees, "UserName", q.get("UserName"));
			if (employee == null || !employee.getString("Password").equals(q.get("Password")))
				return JSONObject.NULL;
			JSONObject result = new JSONObject(employee.toString());
			result.remove("UserName");
			result.remove("Password");
			result.remove("Managers");
			return result;
		}
		case "GetAttendace": {
			JSONObject employee = employee(q.get("EmployeeID"));
			ChronoLocalDate first = date(employee, q.get("y"), q.get("m"), "1");
			LocalDate from = LocalDate.from(first);
			LocalDate to = from.plusDays(first.lengthOfMonth() - 1);
			JSONArray result = new JSONArray();
			for (JSONObject day : each(attendance)) {
				LocalDate workDate = LocalDate.parse(day.getString("WorkDate"));
				if (day.getString("EmployeeID").equals(employee.getString("EmployeeID"))
						&& !workDate.isBefore(from) && !workDate.isAfter(to))
					result.put(day(day));
			}
			return result;
		}
		case "GetEmployeesAttendace": {
			JSONObject manager = employee(q.get("ManagerID"));
			String workDate = LocalDate.from(date(manager, q.get("y"), q.get("m"), q.get("d"))).toString();
			JSONArray result = new JSONArray();
			for (JSONObject employee : each(employees)) {
				if (!manages(manager.getString("EmployeeID"), employee))
					continue;
				for (JSONObject day : each(attendance)) {
					if (day.getString("EmployeeID").equals(employee.getString("EmployeeID"))
							&& day.getString("WorkDate").equals(workDate))
						result.put(day(day).put("EmployeeName", employee.getString("Fullname")));
				}
			}
			return result;
		}
		case "GetRequests":
		case "GetEmployeesRequests": {
			boolean own = method.equals("GetRequests");
			JSONArray result = new JSONArray();
			for (JSONObject request : each(requests)) {
				if (request.getString("Type").equals(q.get("Type")) && (own
						? request.getString("EmployeeID").equals(q.get("EmployeeID"))
						: request.getString("ManagerID").equals(q.get("ManagerID"))
								&& request.getString("Status").equals(q.get("Status"))))
					result.put(request(request));
			}
			return result;
		}
		case "CreateRequest":
			return create(q);
		case "UpdateRequest": {
			JSONObject request = find(requests, "RequestID", q.get("RequestID"));
			String status = q.get("Status");
			if (request == null || !request.getString("ManagerID").equals(q.get("ManagerID"))
					|| !("A".equals(status) || "D".equals(status)))
				return false;
			request.put("Status", status);
			return true;
		}
		case "DeleteRequest": {
			for (int i = 0; i < requests.length(); i++) {
				JSONObject request = requests.getJSONObject(i);
				if (request.getString("RequestID").equals(q.get("RequestID")) && request.getString("Status").equals("W")) {
					requests.remove(i);
					return true;
				}
			}
			return false;
		}
		case "GetManagers": {
			JSONArray result = new JSONArray();
			JSONArray ids = employee(q.get("EmployeeID")).getJSONObject("Managers").optJSONArray(q.get("Type"));
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject manager = employee(ids.getString(i));
				result.put(new JSONObject().put("EmployeeID", manager.getString("EmployeeID"))
						.put("Fullname", manager.getString("Fullname")));
			}
			return result;
		}
		case "GetVacations":
		case "GetJobVacations":
			employee(q.get("EmployeeID"));
			return vacationTypes.get(method.equals("GetVacations") ? "V" : "JV");
		case "RegisterPN":
			if (find(employees, "EmployeeID", q.get("EmployeeID")) == null || q.get("OneSignalID") == null)
				return false;
			pushIds.put(q.get("OneSignalID"), q.get("EmployeeID"));
			return true;
		case "Logoff":
			return q.get("OneSignalID") != null && pushIds.remove(q.get("OneSignalID")) != null;
		default:
			return null;
		}
	}

	private boolean create(Map<String, String> q) throws JSONException {
		JSONObject employee = find(employees, "EmployeeID", q.get("EmployeeID"));
		String type = q.get("Type");
		if (employee == null || type == null)
			return false;
		JSONArray managers = employee.getJSONObject("Managers").optJSONArray(type);
		if (managers == null || !contains(managers, q.get("ManagerID")))
			return false;
		boolean vacation = vacationTypes.containsKey(type);
		if (vacation && find(vacationTypes.get(type), "VacationID", q.get("VacationID")) == null)
			return false;
		LocalDate start, end;
		try {
			start = LocalDate.from(date(employee, q.get("SDate").split("-")));
			end = LocalDate.from(date(employee, q.get("EDate").split("-")));
			if (!vacation)
				duration(q.get("Duration"));
		} catch (RuntimeException e) {
			return false;
		}
		if (start.isAfter(end))
			return false;
		int id = 0;
		for (JSONObject request : each(requests))
			id = Math.max(id, request.getInt("RequestID"));
		JSONObject request = new JSONObject().put("RequestID", id + 1).put("EmployeeID", employee.getString("EmployeeID"))
				.put("Type", type).put("StartDate", start.toString()).put("EndDate", end.toString())
				.put("CreatedOn", LocalDateTime.now().withNano(0).toString()).put("Status", q.get("Status"))
				.put("ManagerID", q.get("ManagerID")).put("Notes", q.get("Notes"));
		if (vacation)
			request.put("VacationID", q.get("VacationID"));
		else
			request.put("Duration", q.get("Duration")).put("ShortageType", q.get("ShortageType"));
		requests.put(request);
		return true;
	}

	/** A day of the attendance in the service's own shape. */
	private static JSONObject day(JSONObject day) throws JSONException {
		LocalDate date = LocalDate.parse(day.getString("WorkDate"));
		JSONObject result = new JSONObject().put("WorkDate", date(date.atStartOfDay()));
		for (String punch : new String[] { "In", "Out" })
			result.put("S1" + punch, day.isNull(punch) ? JSONObject.NULL : date(date.atTime(LocalTime.parse(day.getString(punch)))));
		for (String field : new String[] { "DayType", "IsAbsent", "IsHoliday", "IsPresent", "IsVacation", "HolidayName" })
			result.put(field, day.opt(field) == null ? JSONObject.NULL : day.get(field));
		return result.put("S1Excuse", Duration.ofMinutes(day.optInt("Excuse")).toString())
				.put("S1Duty", Duration.ofMinutes(day.optInt("Duty")).toString())
				.put("HRShortage", Duration.ofMinutes(day.optInt("Shortage")).toString())
				.put("HROvertime", Duration.ofMinutes(day.optInt("Overtime")).toString());
	}

	/** A request in the service's own shape. */
	private JSONObject request(JSONObject request) throws JSONException {
		String createdOn = request.getString("CreatedOn");
		JSONArray types = vacationTypes.get(request.getString("Type"));
		JSONObject vacation = types == null ? null : find(types, "VacationID", request.optString("VacationID"));
		return new JSONObject().put("RequestID", request.getInt("RequestID"))
				.put("EmployeeID", request.getString("EmployeeID"))
				.put("Employee", new JSONObject().put("Fullname", employee(request.getString("EmployeeID")).getString("Fullname")))
				.put("StartDate", date(LocalDate.parse(request.getString("StartDate")).atStartOfDay()))
				.put("EndDate", date(LocalDate.parse(request.getString("EndDate")).atStartOfDay()))
				.put("CreatedOn", date(createdOn.length() > 10 ? LocalDateTime.parse(createdOn) : LocalDate.parse(createdOn).atStartOfDay()))
				.put("Duration", request.isNull("Duration") ? JSONObject.NULL : duration(request.getString("Duration")).toString())
				.put("ShortageType", request.isNull("ShortageType") ? JSONObject.NULL : request.getString("ShortageType"))
				.put("VacationID", request.isNull("VacationID") ? JSONObject.NULL : request.getString("VacationID"))
				.put("Vacation", vacation == null ? JSONObject.NULL : new JSONObject().put("Name", vacation.getString("Name")))
				.put("Status", request.getString("Status"));
	}

	/** /Date(ms+hhmm)/ for a time in the JVM's default zone. */
	private static String date(LocalDateTime time) {
		int offset = time.atZone(ZoneId.systemDefault()).getOffset().getTotalSeconds() / 60;
		return String.format("/Date(%d%s%02d%02d)/", time.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(),
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60);
	}

	/** HH:mm:ss as a duration. */
	private static Duration duration(String hms) {
		String[] parts = hms.split(":");
		return Duration.ofHours(Integer.parseInt(parts[0])).plusMinutes(Integer.parseInt(parts[1]))
				.plusSeconds(Integer.parseInt(parts[2]));
	}

	/** A date given as year, month and day in the employee's calendar. */
	private static ChronoLocalDate date(JSONObject employee, String... ymd) throws JSONException {
		int y = Integer.parseInt(ymd[0]), m = Integer.parseInt(ymd[1]), d = Integer.parseInt(ymd[2]);
		return "h".equals(employee.getString("Calendar")) ? HijrahDate.of(y, m, d) : LocalDate.of(y, m, d);
	}

	private static boolean manages(String managerId, JSONObject employee) throws JSONException {
		JSONObject managers = employee.getJSONObject("Managers");
		for (String type : new String[] { "E", "D", "V", "JV" }) {
			JSONArray ids = managers.optJSONArray(type);
			if (ids != null && contains(ids, managerId))
				return true;
		}
		return false;
	}

	private JSONObject employee(String id) throws JSONException {
		JSONObject employee = find(employees, "EmployeeID", id);
		if (employee == null)
			throw new IllegalArgumentException("no employee " + id);
		return employee;
	}

	private static boolean contains(JSONArray values, String value) throws JSONException {
		for (int i = 0; i < values.length(); i++)
			if (values.getString(i).equals(value))
				return true;
		return false;
	}

	private static JSONObject find(JSONArray records, String field, String value) throws JSONException {
		for (JSONObject record : each(records))
			if (record.optString(field).equals(value))
				return record;
		return null;
	}

	private static Iterable<JSONObject> each(JSONArray records) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < records.length(); i++)
			list.add(records.getJSONObject(i));
		return list;
	}
}
