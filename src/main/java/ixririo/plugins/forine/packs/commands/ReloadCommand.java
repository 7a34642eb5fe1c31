/*
 * Registers the proxy command packs-reload: a sender with the forine.packs permission makes the
 * plugin rerun loadConfig and gets a confirmation. Any other sender gets a denial message, and
 * nothing is reloaded.
 */
package ixririo.plugins.forine.packs.commands;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.plugin.Command;

import ixririo.plugins.forine.packs.ForineResourcepacks;

public class ReloadCommand extends Command {

	private final ForineResourcepacks plugin;
	
	public ReloadCommand(ForineResourcepacks plugin) {
		super("packs-reload");
		
		this.plugin = plugin;
	}
	
	@Override
	public void execute(CommandSender sender, String[] args) {
		if (!sender.hasPermission("forine.packs")) {
			sender.sendMessage("§cНет прав");
			
			return;
		}

		plugin.loadConfig();
		
		sender.sendMessage("§aПлагин перезагружен");
	}

}
