/*
 * Runs as a BungeeCord proxy plugin that sends each player a resource pack based on the server
 * they join, and keeps them off servers whose pack they refused. loadConfig builds the pack map
 * and a list of game modes, each naming game servers and lobby servers. onServerConnected matches
 * the joined server against these modes and, after a delay, calls setPack when the recorded pack
 * differs. setPack sends the packet and parks a status callback in statusWaitingTasks;
 * onResourcepackStatus removes and runs it when the client reports back, which updates the players
 * and declined state. onPlayerDisconnect clears every per-player collection.
 */
package ixririo.plugins.forine.packs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import lombok.NonNull;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import net.md_5.bungee.event.EventHandler;

import ixririo.plugins.forine.packs.commands.ReloadCommand;
import ixririo.plugins.forine.packs.data.GameMode;
import ixririo.plugins.forine.packs.data.Pack;
import ixririo.plugins.forine.packs.network.BungeePacketsInjector;
import ixririo.plugins.forine.packs.network.packets.ResourcePackSendPacket;

public class ForineResourcepacks extends Plugin implements Listener {

    /**
     * Set in onEnable; null until the proxy enables the plugin.
     */
    private static ForineResourcepacks instance;

    /**
     * Keyed by the section name under packs in the config.
     */
    private final Map<String, Pack> packs = new HashMap<>();
    private final Set<String> hubs = new HashSet<>();
    /**
     * Searched in list order, so if a server name appears in several modes, the first mode wins.
     */
    private final List<GameMode> gameModes = new ArrayList<>();
    /**
     * Pack each player has confirmed as loaded, keyed by player name. getPlayerPack treats a
     * missing entry as vanilla.
     */
    private final Map<String, Pack> players = new ConcurrentHashMap<>();
    /**
     * Players whose last prompt was answered with status 1. A player is removed once a later send
     * is accepted and loads.
     */
    private final Set<ProxiedPlayer> declined = ConcurrentHashMap.newKeySet();
    /**
     * Players whose first server connection since login has already been scheduled. add returning
     * true marks that first connection.
     */
    private final Set<ProxiedPlayer> delayed = ConcurrentHashMap.newKeySet();

    /**
     * Holds at most one pending status handler per player. A newer setPack call replaces it, and
     * each handler is removed before it runs.
     */
    private final Map<ProxiedPlayer, Consumer<Integer>> statusWaitingTasks = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        instance = this;

        // Runs before any command or listener is registered, so nothing can send
        // ResourcePackSendPacket before this call.
        BungeePacketsInjector.injectPackets();

        loadConfig();

        BungeeCord.getInstance().getPluginManager().registerCommand(this, new ReloadCommand(this));
        BungeeCord.getInstance().getPluginManager().registerListener(this, this);

        BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command("pack") {
            @Override
            public void execute(final CommandSender sender, final String[] args) {
                if (args.length == 1 && sender instanceof ProxiedPlayer) {
                    final String name = sender.getName();
                    // Sends only for a known pack that differs, by reference, from the one
                    // recorded for this player. With no record the left side is null, so any known
                    // pack is sent.
                    if (packs.containsKey(args[0]) && players.get(name) != packs.get(args[0]))
                        setPack((ProxiedPlayer) sender, packs.get(args[0]));
                }
            }
        });

        BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command("res") {
            @Override
            public void execute(final CommandSender sender, final String[] args) {
                if (!(sender instanceof ProxiedPlayer)) {
                    sender.sendMessage("§cNot a player");
                    return;
                }

                if (args.length > 0)
                    switch (args[0]) {
                        case "help":
                            sender.sendMessage("§aЕсли у вас не загружаются текстуры сервера - убедитесь что они включены в настройках сервера в списке серверов.\n" +
                                    "§7Инструкция: §bhttp://images.example/res-help.jpg");
                            break;
                        default:
                            sender.sendMessage("§c/res [help]");
                            break;
                    }
                else {
                    final ProxiedPlayer player = (ProxiedPlayer) sender;

                    player.sendMessage("§cПерезагружаю пак...");

                    // Re-sends the recorded pack, or vanilla when none is recorded, even if the
                    // client already has it loaded.
                    setPack(player, getPlayerPack(player));
                }
            }
        });

        // With exactly one argument it connects to that server if it exists; otherwise it reports
        // the name of the current server.
        BungeeCord.getInstance().getPluginManager().registerCommand(this, new Command("server") {
            @Override
            public void execute(final CommandSender sender, final String[] args) {
                if (sender instanceof ProxiedPlayer) {
                    if (args.length == 1) {
                        final ServerInfo target = BungeeCord.getInstance().getServerInfo(args[0]);

                        if (target != null)
                            ((ProxiedPlayer) sender).connect(target);
                        else
                            sender.sendMessage("§cunknown server");
                    } else
                        sender.sendMessage("§a" + ((ProxiedPlayer) sender).getServer().getInfo().getName());
                } else
                    sender.sendMessage("§cnot a player");
            }
        });

        // When the config has no vanilla pack, an endless async task prints a warning every 500 ms
        // for as long as the proxy runs.
        if (Pack.getVanilla() == null) {
            BungeeCord.getInstance().getScheduler().runAsync(this, () -> {
                for (; ; ) {
                    try {
                        Thread.sleep(500L);
                    } catch (final InterruptedException e) {
                        e.printStackTrace();
                    }

                    System.out.println("ПАК vanilla НЕ НАЙДЕН В КОНФИГЕ!");
                }
            });
        }
    }

    /**
     * Synchronized so two calls never interleave while the collections are being cleared and
     * refilled.
     */
    public synchronized void loadConfig() {
        if (!this.getDataFolder().exists())
            if (!this.getDataFolder().mkdir())
                throw new RuntimeException("Can't create data folder!");

        final File file = new File(this.getDataFolder(), "config.yml");

        final ConfigurationProvider provider = ConfigurationProvider.getProvider(YamlConfiguration.class);
        final Configuration config;

        // A missing config.yml is created from the bundled default. A failed save is only printed,
        // and the loaded defaults are still used.
        if (file.exists())
            try {
                config = provider.load(file);
            } catch (final IOException e) {
                throw new RuntimeException(e);
            }
        else {
            config = provider.load(this.getResourceAsStream("config.yml"));

            try {
                provider.save(config, file);
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        // Each collection is cleared just before it is refilled from the config, so a reload
        // replaces entries rather than merging them.
        packs.clear();

        for (final String key : config.getSection("packs").getKeys()) {
            final Pack pack = new Pack();

            pack.load(key, config.getSection("packs." + key));

            packs.put(key, pack);
        }

        hubs.clear();

        hubs.addAll(config.getStringList("hubs"));

        gameModes.clear();

        for (final String key : config.getSection("servers").getKeys()) {
            final GameMode mode = new GameMode(key);

            mode.load(config.getSection("servers." + key));

            gameModes.add(mode);
        }
    }

    /**
     * Runs the handler that setPack parked for this player, if any. A status that arrives with
     * nothing pending is dropped.
     */
    public void onResourcepackStatus(final ProxiedPlayer player, final int status) {
        final Consumer<Integer> task = statusWaitingTasks.remove(player);

        if (task != null)
            task.accept(status);
    }

    /**
     * Clears every per-player entry, so a rejoin starts with vanilla, the 10-second
     * first-connection delay and no pending handler.
     */
    @EventHandler
    public void onPlayerDisconnect(final PlayerDisconnectEvent e) {
        players.remove(e.getPlayer().getName());

        this.declined.remove(e.getPlayer());
        this.delayed.remove(e.getPlayer());
        this.statusWaitingTasks.remove(e.getPlayer());
    }

    /**
     * Stops a player who refused their last pack from moving to a server whose mode needs a
     * different pack. A server in no mode falls back to GameMode.HUB.
     */
    @EventHandler
    public void onServerConnect(final ServerConnectEvent e) {
        final ServerInfo server = e.getTarget();
        final ProxiedPlayer player = e.getPlayer();

        final Pack currentPack = getPlayerPack(player);

        final String targetName = server.getName();

        GameMode targetMode = GameMode.HUB;

        for (final GameMode mode : gameModes) {
            if (mode.getServers().contains(targetName)) {
                targetMode = mode;

                break;
            } else if (mode.getLobbys().contains(targetName)) {
                targetMode = mode;

                break;
            }
        }

        // Uses equals here, unlike the reference check in the pack command.
        if (!currentPack.equals(targetMode.getPack()))
            if (this.declined.contains(e.getPlayer())) {
                this.sendNoTexturesMessage(player);

                e.setCancelled(true);
            }
    }

    public void sendNoTexturesMessage(final ProxiedPlayer player) {
        player.sendMessage("§cБез текстур играть нельзя! §7Введите §f/res help§7, чтобы получить помощь по текстурам.");
    }

    @EventHandler
    public void onServerConnected(final ServerConnectedEvent e) {
        final ServerInfo server = e.getServer().getInfo();
        final ProxiedPlayer player = e.getPlayer();

        final Pack currentPack = getPlayerPack(player);

        final String targetName = server.getName();

        // For example, a name listed in a mode's lobbys gives GAME_HUB with that mode, while a
        // name in no mode stays HUB and later gets vanilla.
        ServerType targetType = ServerType.HUB;
        GameMode targetMode = GameMode.HUB;

        for (final GameMode mode : gameModes)
            if (mode.getServers().contains(targetName)) {
                targetType = ServerType.GAME;
                targetMode = mode;

                break;
            } else if (mode.getLobbys().contains(targetName)) {
                targetType = ServerType.GAME_HUB;
                targetMode = mode;

                break;
            }

        final ServerType finalTargetType = targetType;
        final GameMode finalTargetMode = targetMode;

        // currentPack is captured now, so a pack confirmed during the delay is not seen.
        // delayed.add is true only on the first connection since login, which makes the wait 10
        // seconds; later switches wait 10 ms.
        BungeeCord.getInstance().getScheduler().schedule(this, () -> {
            switch (finalTargetType) {
                // Uses Pack.getVanilla() rather than the pack of GameMode.HUB.
                case HUB:
                    if (!currentPack.equals(Pack.getVanilla()))
                        setPack(player, Pack.getVanilla());

                    break;
                case GAME_HUB:
                    if (!currentPack.equals(finalTargetMode.getPack()))
                        setPack(player, finalTargetMode.getPack());

                    break;
                case GAME:
                    if (!currentPack.equals(finalTargetMode.getPack()))
                        setPack(player, finalTargetMode.getPack());

                    break;
                default:
                    throw new IllegalStateException(finalTargetType.toString());
            }
        }, 10L, this.delayed.add(player) ? TimeUnit.SECONDS : TimeUnit.MILLISECONDS); //Для только что зашедшего игрока - 10 секунд, иначе 10 мс
    }

    /**
     * Sends the pack and registers a handler for the client's reply. Status 1 marks the player as
     * declined and warns them. Status 3 swaps in a second handler that waits for the follow-up: on
     * 2 it resends the whole pack, otherwise it records the pack and clears declined. A first
     * reply of 0 is only logged. Any other status throws from inside onResourcepackStatus.
     */
    private void setPack(final ProxiedPlayer player, final Pack pack) {
        getLogger().info("PACK SEND " + player.getName() + " < " + pack);

        player.unsafe().sendPacket(new ResourcePackSendPacket(pack.getUrl(), pack.getHash()));

        statusWaitingTasks.put(player, status -> {
            switch (status) {
                case 0:
                    getLogger().warning("Player " + player.getName() + " send status 0 instantly");
                    break;
                case 1:
                case 3:
                    if (status == 3)
                        statusWaitingTasks.put(player, nextStatus -> {
                            if (nextStatus == 2) {
                                player.sendMessage("§eПроизошла ошибка при загрузке пака, пробуем ещё раз...");

                                // Retries with the same pack each time 2 follows an acceptance,
                                // and each retry installs a fresh handler.
                                setPack(player, pack);
                            } else {
                                players.put(player.getName(), pack);
                                declined.remove(player);
                            }
                        });
                    else {
                        declined.add(player);

                        sendNoTexturesMessage(player);
                    }

                    break;
                default:
                    throw new IllegalArgumentException("Player " + player.getName() + " sent invalid pack status " + status);
            }
        });
    }

    /**
     * Builds a chat line whose middle part runs /pack with this pack's name when clicked, so the
     * click goes through the pack command registered in onEnable.
     */
    public void sendTexturesCommand(final ProxiedPlayer player, final Pack pack) {
        final TextComponent message = new TextComponent("§eУ вас не установлены текстуры.\nНажмите ");
        final TextComponent action = new TextComponent("§7[§6сюда§7]");

        final String command = "/pack " + pack.getName();

        action.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command));

        final TextComponent secondPart = new TextComponent("§e, чтобы установить текстуры");

        message.addExtra(action);
        message.addExtra(secondPart);

        player.sendMessage(ChatMessageType.CHAT, message);
    }

    /**
     * Players with no recorded pack are treated as having vanilla, which is itself null when the
     * config has no vanilla pack.
     */
    @NonNull
    private Pack getPlayerPack(final ProxiedPlayer player) {
        final Pack pack = players.get(player.getName());

        return pack != null ? pack : Pack.getVanilla();
    }

    public static ForineResourcepacks getInstance() {
        return instance;
    }

    /**
     * Returns the live map, which loadConfig clears and refills.
     */
    public Map<String, Pack> getPacks() {
        return packs;
    }
}
