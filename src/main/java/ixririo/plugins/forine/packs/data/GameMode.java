/*
 * Holds one game mode's lobby server names, game server names and pack, all filled from a config
 * section by load. Because load looks the pack up by name in the plugin's pack map, that map must
 * be filled before load runs. HUB is a fixed instance with a null name. Its getters are overridden
 * to return the vanilla pack and empty server sets, so it works without load.
 */
package ixririo.plugins.forine.packs.data;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.config.Configuration;

import ixririo.plugins.forine.packs.ForineResourcepacks;

@Getter
@EqualsAndHashCode
@RequiredArgsConstructor
public class GameMode {

	public static final GameMode HUB = new GameMode(null) {

		@Override
		public Pack getPack() {
			return Pack.getVanilla();
		}

		@Override
		public Set<String> getLobbys() {
			return Collections.emptySet();
		}

		@Override
		public Set<String> getServers() {
			return Collections.emptySet();
		}

	};

	private final String name;

	private Set<String> lobbys;
	private Set<String> servers;
	private Pack pack;
	
	public void load(Configuration config) {
		lobbys = new HashSet<>(config.getStringList("lobby"));
		servers = new HashSet<>(config.getStringList("game"));

		pack = ForineResourcepacks.getInstance().getPacks().get(config.getString("pack"));

		if (pack == null) {
			throw new IllegalArgumentException("Pack '" + config.getString("pack") + "' for '" + name + "' not found");
		}
	}
	
}
