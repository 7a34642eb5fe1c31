/*
 * Holds one resource pack as its name, download URL and hash; load fills these from the pack's
 * config section under the given name, and Lombok adds getters and equality over all three fields.
 */
package ixririo.plugins.forine.packs.data;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;
import net.md_5.bungee.config.Configuration;

import ixririo.plugins.forine.packs.ForineResourcepacks;

@Getter
@ToString
@EqualsAndHashCode
public class Pack {

	private String name;
	private String url;
	private String hash;

	public void load(String name, Configuration config) {
		this.name = name;

		url = config.getString("url");
		hash = config.getString("hash");
	}

	/**
	 * The loaded pack named vanilla, or null when the config has none.
	 */
	public static Pack getVanilla() {
		return ForineResourcepacks.getInstance().getPacks().get("vanilla");
	}

}
