/*
 * Part of the backend stand-in (not the real server): sessions and the app update check.
 */
package stub;

import java.util.concurrent.locks.LockSupport;

import org.codehaus.jackson.node.ObjectNode;

class BaseRoutes {
	static void register(final StubServer s) {
		// An anonymous session for the device.
		s.route("POST", "first", request -> {
			s.newSession(request, request.param("device"));
			return s.object();
		});

		s.route("GET", "android/update", request -> {
			ObjectNode newest = (ObjectNode) s.data.get("newestApp");
			// A test may hold the answer back, as a slow network does.
			LockSupport.parkNanos(newest.path("delayMillis").asLong() * 1000000L);
			String version = request.param("v");
			ObjectNode info = s.object();
			String state;
			if (compareVersions(version, newest.get("version").asText()) >= 0) {
				state = "NEWEST";
			} else if (compareVersions(version, newest.get("minimumVersion").asText()) < 0) {
				state = "MUST_UPDATE";
			} else {
				state = "SUPPORT";
			}
			info.put("versionState", state);
			info.put("newestVersion", newest.get("version").asText());
			info.put("releaseNote", newest.get("releaseNote").asText());
			info.put("downloadUrl", s.url() + newest.get("downloadPath").asText());
			ObjectNode result = s.object();
			result.put("mobileAppUpdateInfo", info);
			return result;
		});
	}

	/** Compares dotted version numbers part by part; a missing version counts as the oldest. */
	static int compareVersions(String a, String b) {
		if (a == null || a.isEmpty()) {
			return -1;
		}
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int p = i < x.length ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length ? Integer.parseInt(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}
}
