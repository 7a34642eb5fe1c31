/*
 * Stand-in for the proxy program, which is not served: the host's part that the plugin needs and no more.
 * It is compiled with the plugin and left out of the plugin jar.
 */
package net.md_5.bungee;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.*;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.protocol.DefinedPacket;

@Getter
@RequiredArgsConstructor
public class BungeeCord extends ProxyServer {

    private final Logger logger = Logger.getAnonymousLogger();
    private final PluginManager pluginManager = new PluginManager(this);
    private final File pluginsFolder;
    /**
     * No command is ever disabled here; BungeeCord takes this list from its config.yml.
     */
    private final Collection<String> disabledCommands = Collections.emptySet();
    private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
    private final Map<String, ServerInfo> servers = new ConcurrentHashMap<>();
    @Getter(AccessLevel.NONE)
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, BungeeCord::daemon);

    private final CommandSender console = standIn(CommandSender.class, (self, method, args) -> {
        switch (method.getName()) {
            case "hasPermission":
                return true;
            case "sendMessage":
                System.out.println("CONSOLE: " + args[0]);
                return null;
            // Any other member of the console, getName included, throws here, whereas BungeeCord's
            // console answers them.
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    });

    private final ProxyConfig config = standIn(ProxyConfig.class, (self, method, args) -> {
        // isLogCommands is fixed at false and every other member throws, where BungeeCord reads
        // these settings from its config.yml.
        if (method.getName().equals("isLogCommands"))
            return false;
        throw new UnsupportedOperationException(method.getName());
    });

    /** Tasks run after their delay, or at once for runAsync, on daemon threads. */
    private final TaskScheduler scheduler = standIn(TaskScheduler.class, (self, method, args) -> {
        if (method.getName().equals("runAsync"))
            daemon((Runnable) args[1]).start();
        else if (method.getName().equals("schedule") && args.length == 4)
            executor.schedule((Runnable) args[1], (Long) args[2], (TimeUnit) args[3]);
        else
            throw new UnsupportedOperationException(method.getName());
        return null;
    });

    public static BungeeCord getInstance() {
        return (BungeeCord) ProxyServer.getInstance();
    }

    /** An API interface answered by the handler. */
    public static <T> T standIn(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(BungeeCord.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    /** Becomes the proxy, then loads and enables every plugin jar of the plugins folder. */
    public void start() {
        // Unlike BungeeCord's start, no config is read and no listener bound: only the plugins are
        // loaded and enabled.
        ProxyServer.setInstance(this);
        pluginsFolder.mkdirs();
        pluginManager.detectPlugins(pluginsFolder);
        pluginManager.loadPlugins();
        pluginManager.enablePlugins();
    }

    /** A client of the given protocol version logs in and is sent to the server. */
    public UserConnection join(String name, int protocolVersion, String server) {
        UserConnection player = new UserConnection(name, protocolVersion);
        players.put(name, player);
        player.connect(getServerInfo(server));
        return player;
    }

    /** The player's client answers the pack prompt: id, up to version 200 a hash, then the status. */
    public static void answer(UserConnection player, int status) throws Exception {
        ByteBuf frame = Unpooled.buffer();
        DefinedPacket.writeVarInt(22, frame);
        if (player.getProtocolVersion() <= 200)
            DefinedPacket.writeString("", frame);
        DefinedPacket.writeVarInt(status, frame);
        player.getUpstreamBridge().receive(frame);
    }

    public static void main(String[] args) throws Exception {
        BungeeCord proxy = new BungeeCord(new File("plugins"));
        proxy.start();

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null; ) {
            try {
                if (!line.trim().isEmpty())
                    proxy.execute(line.trim());
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    private void execute(String line) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join":
                join(words[1], Integer.parseInt(words[2]), words[3]);
                break;
            case "chat":
                String text = line.split("\\s+", 3)[2];
                if (!text.startsWith("/") || !pluginManager.dispatchCommand(player(words[1]), text.substring(1)))
                    throw new IllegalArgumentException("no proxy command: " + text);
                break;
            case "status":
                answer(player(words[1]), Integer.parseInt(words[2]));
                break;
            case "perm":
                player(words[1]).setPermission(words[2], true);
                break;
            case "quit":
                pluginManager.callEvent(new PlayerDisconnectEvent(players.remove(player(words[1]).getName())));
                break;
            default:
                if (!pluginManager.dispatchCommand(console, line))
                    throw new IllegalArgumentException("no proxy command: " + line);
        }
    }

    private UserConnection player(String name) {
        UserConnection player = (UserConnection) players.get(name);
        if (player == null)
            throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        return players.values();
    }

    /** Any name stands for a backend server, made on first use; no server is run. */
    @Override
    public ServerInfo getServerInfo(String name) {
        // An unknown name makes a new server here, whereas BungeeCord returns null for a name not
        // in its config.
        return servers.computeIfAbsent(name, key -> standIn(ServerInfo.class, (self, method, args) -> {
            if (method.getName().equals("getName"))
                return key;
            throw new UnsupportedOperationException(method.getName());
        }));
    }

    private static <T> T unsupported() {
        throw new UnsupportedOperationException();
    }

    /**
     * These throw here, where BungeeCord answers each of them.
     */
    public String getName() { return unsupported(); }
    public String getVersion() { return unsupported(); }
    public String getTranslation(String name, Object... args) { return unsupported(); }
    public ProxiedPlayer getPlayer(String name) { return unsupported(); }
    public ProxiedPlayer getPlayer(UUID uuid) { return unsupported(); }
    public ConfigurationAdapter getConfigurationAdapter() { return unsupported(); }
    public void setConfigurationAdapter(ConfigurationAdapter adapter) { unsupported(); }
    public ReconnectHandler getReconnectHandler() { return unsupported(); }
    public void setReconnectHandler(ReconnectHandler handler) { unsupported(); }
    public void stop() { unsupported(); }
    public void stop(String reason) { unsupported(); }
    public void registerChannel(String channel) { unsupported(); }
    public void unregisterChannel(String channel) { unsupported(); }
    public Collection<String> getChannels() { return unsupported(); }
    public String getGameVersion() { return unsupported(); }
    public int getProtocolVersion() { return unsupported(); }
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { return unsupported(); }
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { return unsupported(); }
    public int getOnlineCount() { return unsupported(); }
    public void broadcast(String message) { unsupported(); }
    public void broadcast(BaseComponent... message) { unsupported(); }
    public void broadcast(BaseComponent message) { unsupported(); }
    public Collection<ProxiedPlayer> matchPlayer(String match) { return unsupported(); }
    public Title createTitle() { return unsupported(); }
}
