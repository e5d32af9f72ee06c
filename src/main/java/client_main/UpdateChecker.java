package client_main;

import client.Message;
import client.Version;

import java.util.List;
import java.util.Optional;

/**
 * Fetches the game list (via LoginService.getGameList) and decides whether the
 * launcher itself has a newer version than the current one.
 * It does not perform the update.
 */
final class UpdateChecker {
	private UpdateChecker() {}

	record LauncherUpdate(String version, String url) {}

	static Optional<LauncherUpdate> checkLauncherUpdate(String ip, String currentVersion) {
		try {
			List<String> gameList = new LoginService().getGameList(ip);
			return parseLauncherUpdate(gameList, currentVersion);
		} catch(Throwable t) {
			Message.printInfo("UpdateChecker: skip (check failed): %s", t.getMessage());
			return Optional.empty();
		}
	}

	static Optional<LauncherUpdate> parseLauncherUpdate(List<String> gameList, String currentVersion) {
		if(gameList == null) return Optional.empty();
		for(String entry : gameList) {
			String[] parts = entry.split(",");
			if(parts.length < 3) continue;
			if(!"CG".equals(parts[0])) continue;
			String latest = parts[1];
			String url = parts[2];
			try {
				if(new Version(latest).compareTo(new Version(currentVersion)) > 0) {
					Message.printInfo("UpdateChecker: launcher update available %s -> %s", currentVersion, latest);
					return Optional.of(new LauncherUpdate(latest, url));
				}
			} catch(IllegalArgumentException e) {
				Message.printInfo("UpdateChecker: invalid version (%s / %s), skip", latest, currentVersion);
			}
			// only handle the first CG entry
			return Optional.empty();
		}
		return Optional.empty();
	}
}
