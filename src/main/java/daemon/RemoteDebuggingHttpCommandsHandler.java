/*
 * Serves HTTP commands that start, monitor and stop per-device remote debugging sessions and
 * manage the iOS DeviceSupport symbol folders on macOS. handle reads the case-insensitive
 * "command" query parameter and dispatches to a handler that returns null on success or an error
 * text; it then maps that text to a status and writes the body. Sessions live in a concurrent map
 * keyed by udid. Starting a session begins forwarding through the iOS or Android forwarder
 * singleton and launches a monitor thread; STOP and that thread each stop forwarding, signal the
 * thread and remove the map entry. The symbol commands run macOS shell tools and check target
 * paths against the Xcode iOS DeviceSupport folder.
 */
package daemon;

import com.dd.plist.NSDictionary;
import com.dd.plist.PropertyListParser;
import com.experitest.commons.os.OsType;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import daemon.android.ADBForwarderHandler;
import daemon.ios.forwarder.netty.IosNettyForwarder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

import altavio.RemoteDebugSession;
import altavio.RemoteDebuggingRequests;
import altavio.RemoteDebuggingResponse;
import altavio.RemoteDebuggingResponseStatus;
import altavio.RemoteDebuggingSessionWithToken;

import utils.ShellExecution;
import utils.Utils;

/**
 * The <code>RemoteDebuggingHttpCommandsHandler</code> handles HTTP commands sent to the daemon.
 */
public class RemoteDebuggingHttpCommandsHandler implements HttpHandler {

	private static Logger _log = Logger.getLogger(RemoteDebuggingHttpCommandsHandler.class);
	/**
	 * Milliseconds allowed between heartbeats; the monitor thread compares it with the current
	 * time minus the session's last heartbeat time.
	 */
	private static final long MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT = 20000L;
	private static final Gson gson = new Gson();

	/**
	 * Keyed by udid. It is concurrent because monitor threads remove entries while HTTP requests
	 * read and write the map.
	 */
	private Map<String, RemoteDebugSession> deviceRemoteDebuggingSessionsMap = null;
	/**
	 * Used only for sessions built by handleStartCommand; handleStartRemoteDebugging takes its own
	 * isSecure from the query instead.
	 */
	private final boolean isSecure;

	public static final String IOS_SYMBOLS__BASIC_PATH = "/Library/Developer/Xcode/iOS DeviceSupport";
	private static final String IOS_ARCH_ARM64E_SUFFIX = "arm64e";
	/**
	 * The home folder of the user running the daemon plus the DeviceSupport suffix. It is the
	 * default destination for the generate, copy and delete symbol commands.
	 */
	public static final String IOS_SYMBOLS_PATH = System.getProperty("user.home") + IOS_SYMBOLS__BASIC_PATH;
	/**
	 * Returned for IS_ALIVE. handle exempts it, like the version string, from the 400 status given
	 * to other non-null responses.
	 */
	public static final String ALIVE = "ALIVE";

	// Commands and responses
	public static enum Command {
		/**
		 * getCommandFromRequest picks a value from the lowercased "command" parameter and falls
		 * back to UNKNOWN. START_RDB and START_REMOTE_DEBUGGING both route to
		 * handleStartRemoteDebugging.
		 */
		START, HEARTBEAT, STOP, TEST, UNKNOWN, CHECK_IF_DEVICE_RUNNING, CHECK_IOS_SYMBOLS, GENERATE_IOS_SYMBOLS, DELETE_IOS_SYMBOLS, COPY_IOS_SYMBOLS, GET_VERSION, IS_ALIVE, STOP_RDB, START_RDB, START_REMOTE_DEBUGGING
	}

	public RemoteDebuggingHttpCommandsHandler(boolean isSecure) {
		_log.info("Starting RemoteDebuggingHttpCommandsHandler");

		deviceRemoteDebuggingSessionsMap = new ConcurrentHashMap<>();
		this.isSecure = isSecure;
	}

	@Override
	public void handle(HttpExchange httpExchange) throws IOException {
		// The regex masks any token value in the log line, so "token=abc&udid=1" is logged as
		// "token=***&udid=1".
		_log.info("Got HTTP request: " + httpExchange.getRequestURI().toString().replaceAll("(?i)(token=)[^&]*", "$1***"));

		String response = null;
		int returnCode = 200;
		// Records the command time on every request, including unknown ones, before dispatch.
		RDBLastAccessMonitor.getInstance().updateLastCommandTime();
		switch (this.getCommandFromRequest(httpExchange)) {
		case START:
			response = this.handleStartCommand(httpExchange);
			break;
		case HEARTBEAT:
			response = this.handleHeartbeatCommand(httpExchange);
			break;
		case STOP:
			response = this.handleStopCommand(httpExchange);
			break;
		case TEST:
			response = "test";
			break;
		case CHECK_IF_DEVICE_RUNNING:
			response = this.handleCheckIfDeviceRunningCommand(httpExchange);
			break;
		case CHECK_IOS_SYMBOLS:
			response = this.handleCheckIOSSymbolsCommand(httpExchange);
			break;
		case GENERATE_IOS_SYMBOLS:
			response = this.handleGenerateSymbolsCommand(httpExchange);
			break;
		case DELETE_IOS_SYMBOLS:
			response = this.handleDeleteSymbolsCommand(httpExchange);
			break;
		case COPY_IOS_SYMBOLS:
			response = this.handleCopyIOSSymbolsCommand(httpExchange);
			break;
		case GET_VERSION:
			response = Daemon.getVersion();
			break;
		case IS_ALIVE:
			response = ALIVE;
			break;
		case STOP_RDB:
			_log.debug("Got request to stop daemon");
			// The process ends here, so no response is written for this command.
			System.exit(0);
		case START_RDB:
		case START_REMOTE_DEBUGGING:
			response = this.handleStartRemoteDebugging(httpExchange);
			break;
		default:
			response = "Unknown Command";
			break;
		}

		// Handlers return null on success, which gives an empty body with status 200. Any other
		// text except the version string and ALIVE is treated as an error and gets 400. For
		// example, "Unknown Command" gets 400, while "test" is swapped for the approval message
		// and keeps 200.
		if (response == null) {
			response = "";
		} else if (response.equals("test")) {
			response = "Connection to website is now approved in your browser!";
		} else if (!response.equals(Daemon.getVersion()) && !response.equals(ALIVE)) {
			returnCode = 400;
		}
		httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");

		byte[] responseBytes = response.getBytes();
		// headers may already have been sent by the command handler
		if (100 > httpExchange.getResponseCode()) {
			httpExchange.sendResponseHeaders(returnCode, responseBytes.length);
		}

		OutputStream os = httpExchange.getResponseBody();
		os.write(responseBytes);
		os.close();
	}

	/**
	 * Splits the query on "&" and then on "=", and returns the URL-decoded value of the first
	 * parameter whose name matches ignoring case. For "command=START&udid=a%20b", asking for
	 * "UDID" gives "a b". A parameter written as "udid=" splits to one fragment, so it is skipped
	 * and can lead to null.
	 */
	String getQueryParameterValueIgnoreCase(String query, String parameterName) {
		if (query == null) {
			return null;
		}
		String[] paramsAndValues = query.split("&");
		for (String paramAndValue : paramsAndValues) {
			String[] fragments = paramAndValue.split("=");
			if (fragments[0] != null && fragments[0].equalsIgnoreCase(parameterName) && fragments.length > 1) {
				try {
					return URLDecoder.decode(fragments[1], "UTF-8");
				} catch (UnsupportedEncodingException e) {
					_log.error("Failed to decode: " + fragments[1], e);
					return null;
				}
			}
		}
		return null;
	}

	/**
	 * Returns UNKNOWN when there is no command parameter. Matching is case-insensitive because the
	 * value is lowercased first.
	 */
	Command getCommandFromRequest(HttpExchange httpExchange) {
		String commandValue = this.getQueryParameterValueIgnoreCase(httpExchange.getRequestURI().getQuery(), "command");
		if (commandValue == null) {
			return Command.UNKNOWN;
		}
		switch (commandValue.toLowerCase()) {
		case "start":
			return Command.START;
		case "stop":
			return Command.STOP;
		case "heartbeat":
			return Command.HEARTBEAT;
		case "test":
			return Command.TEST;
		case "check_if_device_running":
			return Command.CHECK_IF_DEVICE_RUNNING;
		case "check_symbols":
			return Command.CHECK_IOS_SYMBOLS;
		case "generate_symbols":
			return Command.GENERATE_IOS_SYMBOLS;
		case "delete_symbols":
			return Command.DELETE_IOS_SYMBOLS;
		case "upload_symbols":
			return Command.COPY_IOS_SYMBOLS;
		case "get_version":
			return Command.GET_VERSION;
		case "is_alive":
			return Command.IS_ALIVE;
		case "stop_rdb":
			return Command.STOP_RDB;
		case "start_rdb":
			return Command.START_RDB;
		default:
			return Command.UNKNOWN;
		}
	}

	boolean isRemoteDebuggingRunning(String deviceId) {
		return deviceRemoteDebuggingSessionsMap.containsKey(deviceId);
	}

	/**
	 * Reserves the device on the server named by url, using accessKey, before anything local is
	 * started. The session takes its agent URL and token from the reservation response, its port
	 * from the server URI (-1 when the URI has none) and its security flag from the field.
	 */
	String handleStartCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String deviceType = this.getQueryParameterValueIgnoreCase(query, "type");
		String deviceId = this.getQueryParameterValueIgnoreCase(query, "udid");
		String serverUrl = this.getQueryParameterValueIgnoreCase(query, "url");
		String accessKey = this.getQueryParameterValueIgnoreCase(query, "accessKey");
		String response = null;

		if (deviceType == null || serverUrl == null || deviceId == null) {
			response = "Missing parameter in START command";
			_log.error(response);
			return response;
		}
		if (!deviceType.equalsIgnoreCase("android") && !deviceType.equalsIgnoreCase("ios")) {
			response = "Unsupported device type in START command";
			_log.error(response);
			return response;
		}
		if (deviceType.equalsIgnoreCase("ios") && !SystemUtils.IS_OS_MAC) {
			response = "iOS remote debugging is only supported on Mac machine";
			_log.error(response);
			return response;
		}
		// iOS is exempt from this check, so a second start for an iOS udid replaces the stored
		// session.
		if (!deviceType.equalsIgnoreCase("ios") && this.isRemoteDebuggingRunning(deviceId)) {
			response = "START command is invalid as remote debugging is already running";
			_log.error(response);
			return response;
		}

		try {
			URI serverAddress = new URI(serverUrl);

			//reserve device for debug
			Pair<RemoteDebuggingResponseStatus, RemoteDebuggingResponse> responsePair = RemoteDebuggingRequests.
					reserveDevice(serverAddress, deviceId, OsType.current(), accessKey);

			if (responsePair.getLeft().isReservationSuccess()) {
				RemoteDebuggingResponse rdbResponse = responsePair.getRight();
				RemoteDebuggingSessionWithToken session = new RemoteDebuggingSessionWithToken(
						deviceType, serverUrl, serverAddress.getPort(), rdbResponse.getUrl(),
						deviceId, rdbResponse.getToken(), isSecure);
				// Forwarding starts before the session is stored. If it throws, nothing is
				// registered and the exception message becomes the 400 body.
				this.startForwarding(session);
				this.startHeartbeatMonitoringThread(session);
				// put returns the session this one replaced, if any. That session's monitor thread
				// is told to stop so it cannot later remove the new entry.
				Optional.ofNullable(deviceRemoteDebuggingSessionsMap.put(deviceId, session)).ifPresent(this::stopHeartbeatMonitoringThread);
				_log.info("START command for device " + session.getDeviceId());
			} else {
				_log.error("Failed to reserve device for debugging");
				_log.error(responsePair.getLeft().getFailureString());
				return "Failed to reserve device for debugging";
			}


		} catch (Exception e) {
			_log.error("Error starting forwarding for rdb session ", e);
			return e.getMessage();
		}

		return null;
	}

	/**
	 * Like handleStartCommand, but makes no server reservation: the caller supplies host, agent
	 * port, agent URL, token and isSecure directly. host, agentPort and token may be missing; a
	 * missing agentPort becomes -1.
	 */
	String handleStartRemoteDebugging(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String deviceType = this.getQueryParameterValueIgnoreCase(query, "type");
		String host = this.getQueryParameterValueIgnoreCase(query, "host");
		String agentPortString = this.getQueryParameterValueIgnoreCase(query, "agentPort");
		String token= this.getQueryParameterValueIgnoreCase(query, "token");
		String deviceId = this.getQueryParameterValueIgnoreCase(query, "udid");
		String agentUrl = this.getQueryParameterValueIgnoreCase(query, "agentUrl");
		String isSecure = this.getQueryParameterValueIgnoreCase(query, "isSecure");
		String response = null;

		if (deviceType == null || agentUrl == null || deviceId == null) {
			response = "Missing parameter in START remote debugging command";
			_log.error(response);
			return response;
		}
		if (!deviceType.equalsIgnoreCase("android") && !deviceType.equalsIgnoreCase("ios")) {
			response = "Unsupported device type in START command";
			_log.error(response);
			return response;
		}
		if (deviceType.equalsIgnoreCase("ios") && !SystemUtils.IS_OS_MAC) {
			response = "iOS remote debugging is only supported on Mac machine";
			_log.error(response);
			return response;
		}

		int port;
		try {
			if (agentPortString == null) {
				port = -1;
			} else {
				port = Integer.parseInt(agentPortString);
			}
		} catch (NumberFormatException e) {
			response = "Invalid port parameter in START command";
			_log.error(response);
			return response;
		}

		if (!deviceType.equalsIgnoreCase("ios") && this.isRemoteDebuggingRunning(deviceId)) {
			response = "START command is invalid as remote debugging is already running";
			_log.error(response);
			return response;
		}

		RemoteDebuggingSessionWithToken session = new RemoteDebuggingSessionWithToken(
				deviceType, host, port, agentUrl, deviceId, token, Boolean.parseBoolean(isSecure));
		try {
			this.startForwarding(session);
			this.startHeartbeatMonitoringThread(session);
			Optional.ofNullable(deviceRemoteDebuggingSessionsMap.put(deviceId, session)).ifPresent(this::stopHeartbeatMonitoringThread);
			_log.info("START command for device " + session.getDeviceId());
		} catch (Exception e) {
			_log.error("Error starting forwarding for rdb session " + session, e);
			return e.getMessage();
		}

		return null;
	}

	String handleHeartbeatCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String deviceId = this.getQueryParameterValueIgnoreCase(query, "udid");
		String response = null;

		if (deviceId == null) {
			response = "Missing deviceId parameter in HEARTBEAT command";
			_log.error(response);
			return response;
		}

		RemoteDebugSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
		if (session == null) {
			response = "Invalid HEARTBEAT command: Remote debugging session has not started yet for device " + deviceId;
			_log.error(response);
			return response;
		}

		// Update the last heartbeat time for this device
		session.setLastHeartbeatTime(System.currentTimeMillis());
		return null;
	}

	/**
	 * The teardown order matches the monitor thread's: stop forwarding, signal the thread, then
	 * remove the entry. An exception leaves the entry in the map and returns its message.
	 */
	String handleStopCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String deviceId = this.getQueryParameterValueIgnoreCase(query, "udid");
		String response = null;

		if (deviceId == null) {
			response = "Missing deviceId parameter in STOP command";
			_log.error(response);
			return response;
		}

		RemoteDebugSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
		if (session == null) {
			response = "Invalid STOP command: No remote debugging session running for device " + deviceId;
			_log.error(response);
			return response;
		}

		try {
			this.stopForwarding(session);
			this.stopHeartbeatMonitoringThread(session);
			deviceRemoteDebuggingSessionsMap.remove(deviceId);
			_log.info("STOP command for device " + session.getDeviceId());
		} catch (Exception e) {
			_log.error("Error starting forwarding for rdb session " + session, e);
			return e.getMessage();
		}

		return null;
	}

	/**
	 * Returns null, and so status 200, only when a session exists for the udid. Otherwise the
	 * message produces 400.
	 */
	String handleCheckIfDeviceRunningCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String deviceId = this.getQueryParameterValueIgnoreCase(query, "udid");
		String response = null;

		if (deviceId == null) {
			response = "Missing deviceId parameter in CHECK_IF_DEVICE_RUNNING command";
			_log.error(response);
			return response;
		}
		_log.info("CHECK_IF_DEVICE_RUNNING command for device " + deviceId);

		RemoteDebugSession session = deviceRemoteDebuggingSessionsMap.get(deviceId);
		if (session == null) {
			response = "CHECK_IF_DEVICE_RUNNING: No remote debugging session running for device " + deviceId;
			_log.info(response);
			return response;
		}

		return null;
	}

	@VisibleForTesting
	String getCurrentConsoleOwner() throws IOException {
		// stat prints the uid and user name of /dev/console's owner, and cut keeps the name field.
		return ShellExecution.runMacCommand("stat -f '%u %Su' /dev/console | cut -d\" \" -f2").trim();
	}

	/**
	 * Takes the first field of each "logged in" line from last, trims it, drops duplicates and
	 * blanks, and sorts the console owner first. For lines bob, alice, bob with owner alice, the
	 * result is alice, bob.
	 */
	@VisibleForTesting
	Stream<String> getLoggedInUsers() throws IOException {
		String consoleOwner = getCurrentConsoleOwner();
		String loggedInUsers = ShellExecution.runMacCommand("last | grep \"logged in\" | cut -f 1 -d \" \"");
		return Arrays.stream(loggedInUsers.split(System.lineSeparator()))
			.map(String::trim)
			.distinct()
			.filter(un -> !un.isEmpty())
			.sorted((a, b) -> consoleOwner.equals(b) ? 1 : consoleOwner.equals(a) ? -1 : 0);
	}

	@VisibleForTesting
	Stream<String> getLoggedInUsersOrdered() throws IOException {
		String consoleOwner = getCurrentConsoleOwner();
		return getLoggedInUsers()
			.distinct()
			.sorted((a, b) -> consoleOwner.equals(b) ? 1 : consoleOwner.equals(a) ? -1 : 0);
	}

	@VisibleForTesting
	String getUserHomeFolder(String userName) throws IOException {
		// dscacheutil prints a "dir: /Users/name" line; cutting at ":" and trimming leaves
		// "/Users/name".
		String path = ShellExecution.runMacCommand("dscacheutil -q user -a name " + userName + " | grep ^dir | cut -d\":\" -f2");
		return path.trim();
	}

	/**
	 * Builds one result per logged-in user whose home can be resolved and is a directory. Each
	 * result pairs <home>/Library/Developer/Xcode/iOS DeviceSupport with whether
	 * <that>/<version>/.finalized exists. Users whose lookup throws are logged and dropped.
	 */
	private List<PathExistsResult> checkSymbolsForVersionExistsForAllUsers(String version) throws IOException {		
		return getLoggedInUsersOrdered()
			.map(n -> { try { return getUserHomeFolder(n); } catch (IOException e) { _log.warn("Cannot get user home folder for " + n, e); return null; }})
			.filter(Objects::nonNull)
			.filter(p -> new File(p).isDirectory())
			.map(userHomePath -> Paths.get(userHomePath, IOS_SYMBOLS__BASIC_PATH).toAbsolutePath())
			.map(path -> new PathExistsResult(path.toFile().toString(), Paths.get(path.toString(), version, ".finalized").toFile().exists()))
			.collect(Collectors.toList());
	}

	/**
	 * Walks from the normalized absolute path up through its parents and accepts it if any
	 * ancestor, or the path itself, ends with Library/Developer/Xcode/iOS DeviceSupport.
	 * "/Users/x/Library/Developer/Xcode/iOS DeviceSupport/17.2" passes, and so does the folder
	 * itself. "/tmp/17.2" fails. Normalizing first means ".." segments are resolved before
	 * matching.
	 */
	private static boolean isInsideSymbolsPath(File file) {
		Path base = Paths.get(IOS_SYMBOLS__BASIC_PATH);
		// On Unix the base has root "/", so the relative form "Library/Developer/Xcode/iOS
		// DeviceSupport" is what endsWith compares.
		Path relativeBase = base.getRoot() == null ? base : base.getRoot().relativize(base);
		for (Path p = file.toPath().toAbsolutePath().normalize(); p != null; p = p.getParent()) {
			if (p.endsWith(relativeBase)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * ("17.2", "arm64e") gives "17.2 arm64e". Any other arch, including null, gives just "17.2".
	 */
	String getExpectedDirName(String version, String arch) {
		if (IOS_ARCH_ARM64E_SUFFIX.equals(arch)) {
			return version + " " + arch;
		}
		return version;
	}

	/**
	 * With no path, it reports every user's DeviceSupport folder as JSON, checking the .finalized
	 * marker under the arch-adjusted directory name. With a path, it only checks that
	 * <path>/<version> exists. This method sends the status headers itself: 200, or 400 or 542 on
	 * errors.
	 */
	String handleCheckIOSSymbolsCommand(HttpExchange httpExchange) throws IOException {
		String query = httpExchange.getRequestURI().getQuery();
		String path = this.getQueryParameterValueIgnoreCase(query, "path");
		String version = this.getQueryParameterValueIgnoreCase(query, "version");
		String arch = this.getQueryParameterValueIgnoreCase(query, "arch");
		String iosVersionDirectory = getExpectedDirName(version, arch);
		String response;


		if (version == null) {
			response = "Missing parameter in CHECK_IOS_SYMBOLS command";
			_log.error(response);
			httpExchange.sendResponseHeaders(400, response.length());
			return response;
		}
		if (path == null || path.trim().isEmpty()) {
			// verify if the path exists on all user folders
			try {
				_log.info("CHECK_IOS_SYMBOLS command in all users folders. iOS version: " + iosVersionDirectory);
				response = gson.toJson(checkSymbolsForVersionExistsForAllUsers(iosVersionDirectory));
			} catch (IOException e) {
				response = "CHECK_IOS_SYMBOLS command - unable to find user home directory";
				_log.error(response);
				httpExchange.sendResponseHeaders(542, response.length());
				return response;
			}
		} else {
			_log.info("CHECK_IOS_SYMBOLS command at path:" + path + " version: " + version);
			response = gson.toJson(new PathExistsResult(path, new File(path, version).exists()));
		}

		httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
		httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST");
		httpExchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
		httpExchange.sendResponseHeaders(200, response.getBytes().length);
		return response;
	}

	/**
	 * Builds a DeviceSupport entry for the iOS version from the bundled template, stamping the
	 * Xcode version into its Info.plist. xcodeVersion defaults to the installed Xcode and dest
	 * defaults to IOS_SYMBOLS_PATH. The target is <dest>/<version dir>, so "17.2" with "arm64e"
	 * writes to ".../17.2 arm64e".
	 */
	String handleGenerateSymbolsCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String dir = this.getQueryParameterValueIgnoreCase(query, "dest");
		String version = this.getQueryParameterValueIgnoreCase(query, "version");
		String xcodeVersion = this.getQueryParameterValueIgnoreCase(query, "xcodeVersion");
		String arch = this.getQueryParameterValueIgnoreCase(query, "arch");
		String iosVersionDirectory = getExpectedDirName(version, arch);
		String response = null;

		if (version == null) {
			response = "Missing deviceId parameter in GENERATE_IOS_SYMBOLS command";
			_log.error(response);
			return response;
		}

		if (xcodeVersion == null || xcodeVersion.trim().isEmpty()) {
			try {
				xcodeVersion = getXcodeVersion();
				_log.info("Using Xcode version " + xcodeVersion);
			} catch (IOException e) {
				response = "GENERATE_IOS_SYMBOLS: can't find Xcode installation. Request rejected.";
				_log.error(response);
				return response;
			}
		}

		if (dir == null || dir.trim().isEmpty()) {
			dir = IOS_SYMBOLS_PATH;
		}
		File directory = new File(dir, iosVersionDirectory);

		if (!isInsideSymbolsPath(directory)) {
			response = "GENERATE_IOS_SYMBOLS : Failed with exception: " + new Exception("Destination path is not valid: " + dir);
			_log.error(response);
			return response;
		}

		boolean exist = directory.exists();
		// A folder with a .finalized marker is left alone and an error-status message is returned.
		// A folder without the marker is deleted so the template can be copied in fresh.
		if (exist) {
			boolean finalized = new File(directory, ".finalized").exists();
			if (finalized) {
				response = "GENERATE_IOS_SYMBOLS: symbols already exist at path:" + dir + " - didn't generate symbols";
				return response;
			} else {
				try {
					FileUtils.deleteDirectory(directory);
				} catch (IOException e) {
					_log.debug("GENERATE_IOS_SYMBOLS: un-finalised dir exists, failed to delete it", e);
					response = "GENERATE_IOS_SYMBOLS: partially downloaded symbols already exist at path:" + dir + " and cannot be deleted - didn't generate symbols";
					return response;
				}
			}
		}

		File temp = null;
		try {
			temp = Files.createTempDirectory("seetest-remote-debugging-daemon").toFile();
			File folder = new File(temp, "ios-symbols-template");
			Utils.unzipArchive(new File("./bin/native/ios-symbols-template.zip"), folder);

			// The version is appended with no separator, so the folder becomes
			// ".../ios-symbols-template17.2". The next line points folder at that new name.
			folder.renameTo(new File(folder.getAbsoluteFile() + version));
			folder = new File(folder.getAbsoluteFile() + version);
			changeVersionAtInfoPlist(folder, xcodeVersion);

			FileUtils.copyDirectory(folder, directory);
			chmod777(directory);

			_log.info("GENERATE_IOS_SYMBOLS command at path:" + dir + " version: " + iosVersionDirectory);
		} catch (Exception e) {
			response = "GENERATE_IOS_SYMBOLS : Failed with exception: " + e;
			_log.error(response);
			return response;
		} finally {
			// Runs on success and on failure, so the temporary unzip folder is always removed.
			// deleteQuietly ignores a null temp.
			FileUtils.deleteQuietly(temp);
		}

		return null;
	}

	@VisibleForTesting
	void chmod777(File destDir) throws IOException {
		// escape single quotes so the path stays a single shell argument
		String quotedPath = destDir.getAbsolutePath().replace("'", "'\\''");
		ShellExecution.runMacCommandThrows("chmod -R 777 '" + quotedPath + "'");
	}

	@VisibleForTesting
	String getXcodeVersion() throws IOException {
		// The first line of xcodebuild -version reads like "Xcode 15.0", and cut keeps "15.0".
		return ShellExecution.runMacCommand("xcodebuild -version | grep ^Xcode | cut -d' ' -f2").trim();
	}

	/**
	 * Overwrites the root dictionary's Version entry and saves Info.plist as XML. A missing file
	 * or a parse or cast failure becomes a RuntimeException, which handleGenerateSymbolsCommand
	 * turns into its error response.
	 */
	private void changeVersionAtInfoPlist(File folder, String version) {
		File infoPlist = new File(folder, "Info.plist");
		if (!infoPlist.exists()) {
			throw new RuntimeException("Failed to identify Info.plist");
		}
		NSDictionary rootDict = null;
		try {
			rootDict = (NSDictionary) PropertyListParser.parse(infoPlist);
			rootDict.put("Version", version);
			PropertyListParser.saveAsXML(rootDict, infoPlist);
		} catch (Exception e) {
			throw new RuntimeException("Could not parse " + infoPlist.getName(), e);
		}
	}

	String handleCopyIOSSymbolsCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String src = this.getQueryParameterValueIgnoreCase(query, "src");
		String dest = this.getQueryParameterValueIgnoreCase(query, "dest");
		String response = null;

		if (src == null) {
			response = "Missing parameter in COPY_IOS_SYMBOLS command";
			_log.error(response);
			return response;
		}

		try {
			// src must be an existing directory. A non-empty dest must pass isInsideSymbolsPath,
			// while the default dest is used without that check. copyDirectory merges the contents
			// of src into dest.
			if (!new File(src).isDirectory()) {
				throw new Exception("Source path is not directory: " + src);
			}
			if (dest == null || dest.trim().isEmpty()) {
				dest = IOS_SYMBOLS_PATH;
			} else if (!isInsideSymbolsPath(new File(dest))) {
				throw new Exception("Destination path is not valid: " + dest);
			}
			FileUtils.copyDirectory(new File(src), new File(dest));

			_log.info("COPY_IOS_SYMBOLS command from:" + src + " to: " + dest);
		} catch (Exception e) {
			response = "COPY_IOS_SYMBOLS : Failed to copy from: " + src + " to: " + dest + " with exception: " + e;
			_log.error(response);
			return response;
		}

		return null;
	}

	/**
	 * Deletes <dir>/<version>, with dir defaulting to IOS_SYMBOLS_PATH. It is deleted only if it
	 * is an existing directory inside the DeviceSupport path. version is used as given, with no
	 * arch suffix.
	 */
	String handleDeleteSymbolsCommand(HttpExchange httpExchange) {
		String query = httpExchange.getRequestURI().getQuery();
		String dir = this.getQueryParameterValueIgnoreCase(query, "dir");
		String version = this.getQueryParameterValueIgnoreCase(query, "version");
		String response = null;

		if (version == null) {
			response = "Missing parameter in DELETE_IOS_SYMBOLS command";
			_log.error(response);
			return response;
		}

		File f = null;
		try {
			if (dir == null || dir.trim().isEmpty()) {
				dir = IOS_SYMBOLS_PATH;
			}
			f = new File(dir, version);
			if (!f.isDirectory() || !isInsideSymbolsPath(f)) {
				throw new Exception("delete path is not valid: " + f.getPath());
			}
			FileUtils.deleteDirectory(f);
			_log.info("DELETE_IOS_SYMBOLS at path:" + f);
		} catch (Exception e) {
			response = "DELETE_IOS_SYMBOLS : Failed to delete: " + f + " with exception: " + e;
			_log.error(response);
			return response;
		}

		return null;
	}

	/**
	 * The flag is cleared before the thread starts, so a reused session object runs again. The
	 * thread sleeps 10 seconds and re-checks the flag after each sleep. If the last heartbeat was
	 * when monitoring began, the checks at about 10 s and 20 s are not over 20000 ms, and the one
	 * at about 30 s tears the session down.
	 */
	private void startHeartbeatMonitoringThread(final RemoteDebugSession session) {
		// Start a separate monitoring thread to check the last heartbeat time and close the session accordingly
		session.setStopHeartbeatThread(false);
		new Thread("Remote Debugging Heartbeat Monitoring Thread for device " + session.getDeviceId()) {
			@Override
			public void run() {
				while (!session.shouldStopHeartbeatThread()) {
					try {
						Thread.sleep(10000L);
					} catch (InterruptedException e) {
					}

					if (session.shouldStopHeartbeatThread()) {
						return;
					}

					if (System.currentTimeMillis() - session.getLastHeartbeatTime() > MAX_ALLOWED_TIME_WITH_NO_HEARTBEAT) {
						_log.info("Stopping remote debugging session as no heartbeat received for device " + session.getDeviceId());
						stopForwarding(session);
						stopHeartbeatMonitoringThread(session);
						// Removes by udid. If a later start replaced this session, its put already
						// signalled this thread to stop, and the flag check above returns first.
						deviceRemoteDebuggingSessionsMap.remove(session.getDeviceId());
						return;
					}
				}
			}
		}.start();

	}

	/**
	 * Only sets a flag, so the monitor thread exits after its current sleep of up to 10 seconds,
	 * not at once.
	 */
	private void stopHeartbeatMonitoringThread(RemoteDebugSession session) {
		session.setStopHeartbeatThread(true);
	}

	/**
	 * iOS sessions go to the iOS netty forwarder and every other type goes to the ADB forwarder.
	 * The agent URL, security flag and token are passed through.
	 */
	private void startForwarding(RemoteDebuggingSessionWithToken session) {
		if (session.getDeviceType().equalsIgnoreCase("ios")) {
			IosNettyForwarder.getInstance().start(session.getDeviceId(), 27015,
					session.getAgentUrl(), session.isSecured(), session.getToken());
		} else {
			ADBForwarderHandler.getInstance().start(session.getDeviceId(), 5037,
					session.getAgentUrl(), session.isSecured(), session.getToken());
		}
	}

	private void stopForwarding(RemoteDebugSession session) {
		if (session.getDeviceType().equalsIgnoreCase("android")) {
			// When this is the only forwarded Android device, the whole ADB forwarder is stopped;
			// otherwise only this device is removed. iOS devices are always removed one at a time.
			if (ADBForwarderHandler.getInstance().getmState().getDevicesCount() == 1) {
				ADBForwarderHandler.getInstance().stop();
			} else {
				ADBForwarderHandler.getInstance().removeDevice(session.getDeviceId());
			}
		} else {
			IosNettyForwarder.getInstance().removeDevice(session.getDeviceId());
		}
	}
}
