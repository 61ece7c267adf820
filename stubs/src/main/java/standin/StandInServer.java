// Stand-in for a Paper server with PacketEvents: loads FRAC and drives it from console lines (PLAN.md section 3).
package standin;

import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;
import com.github.retrooper.packetevents.event.PacketReceiveEvent;
import com.github.retrooper.packetevents.protocol.packettype.PacketType;
import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon;
import com.github.retrooper.packetevents.protocol.player.DiggingAction;
import com.github.retrooper.packetevents.protocol.player.User;
import com.github.retrooper.packetevents.util.Vector3i;
import com.github.retrooper.packetevents.wrapper.PacketWrapper;
import com.github.retrooper.packetevents.wrapper.play.client.*;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPing;
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPluginMessage;
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.logging.*;
import java.util.logging.Formatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Boat;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.*;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.util.Vector;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

/**
 * Does what Paper does for the plug-in: registers PacketEvents (unless told not to), reads
 * plugin.yml from the class path, loads and enables the main class, runs console lines, disables it.
 * Start: {@code main([--no-packetevents] [dataFolder])} with lines on standard input, or in a test
 * {@code new StandInServer(folder, true, out)}, {@code start()}, {@code run(line)}..., {@code stop()},
 * or {@code StandInServer.run(folder, true, lines...)} which returns everything printed.
 * Time is real; the server ticks only during {@code wait}, once per 50 ms.
 */
public final class StandInServer implements Server {

    /** A problem with a console line, printed as "[server] message". */
    private static final class LineError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        LineError(String message) {
            super(message);
        }
    }

    private record Pong(StandInPlayer player, int id, long tick, long time) {
    }

    private static final Pattern COLOUR = Pattern.compile("\u00a7.", Pattern.DOTALL);
    /** Payload text "x*20000" stands for 20000 copies of "x". */
    private static final Pattern REPEAT = Pattern.compile("(.)\\*(\\d+)", Pattern.DOTALL);
    private static final int TPS_SAMPLES = 15 * 60 * 20;

    private final File dataFolder;
    private final boolean withPacketEvents;
    private final PrintStream out;
    private final PluginManager pluginManager = new PluginManager(this::printError);
    private final StandInScheduler scheduler = new StandInScheduler(this::printError);
    private final ConsoleCommandSender console = new Console();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<String, StandInPlayer> players = new LinkedHashMap<>();
    private final Map<String, Entity> entities = new HashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, Map<?, ?>> permissions = new HashMap<>();
    private final List<Pong> pongs = new ArrayList<>();
    private final Deque<Long> tickIntervals = new ArrayDeque<>();
    /** The tick grid: when the next tick is due, and when the last one ran (System.nanoTime). */
    private long nextTick;
    private long lastTick;
    private PacketEventsAPI<Plugin> packetEvents;
    private JavaPlugin plugin;
    private int nextEntityId = 1;
    private boolean started;
    private boolean stopped;

    public StandInServer(File dataFolder, boolean withPacketEvents, PrintStream out) {
        this.dataFolder = dataFolder;
        this.withPacketEvents = withPacketEvents;
        this.out = out;
    }

    public static void main(String[] args) throws IOException {
        boolean withPacketEvents = true;
        File dataFolder = new File("plugins/FRAC");
        for (String arg : args) {
            if (arg.equals("--no-packetevents")) {
                withPacketEvents = false;
            } else {
                dataFolder = new File(arg);
            }
        }
        StandInServer server = new StandInServer(dataFolder, withPacketEvents, System.out);
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.stopped && (line = in.readLine()) != null) {
            server.run(line);
        }
        server.stop();
    }

    /** Starts a server, runs the lines, stops it and returns everything it printed. */
    public static String run(File dataFolder, boolean withPacketEvents, String... lines) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StandInServer server = new StandInServer(dataFolder, withPacketEvents,
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        server.start();
        for (String line : lines) {
            server.run(line);
        }
        server.stop();
        return bytes.toString(StandardCharsets.UTF_8);
    }

    /** Replaces the Bukkit and PacketEvents statics with this server's, then loads and enables the plug-in. */
    public void start() {
        if (started) {
            return;
        }
        started = true;
        Bukkit.setServer(this);
        if (withPacketEvents) {
            packetEvents = new PacketEventsAPI<>(this::printError);
            packetEvents.init();
            pluginManager.addPlugin(new PacketEventsPlugin());
        }
        PacketEvents.setAPI(packetEvents);
        try {
            loadPlugin();
        } catch (LineError e) {
            print("[server] " + e.getMessage());
        } catch (Throwable t) {
            printError(t);
        }
    }

    /** Disables the plug-in if it is still enabled; later lines are refused. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        if (plugin != null && plugin.isEnabled()) {
            try {
                pluginManager.disablePlugin(plugin);
            } catch (Throwable t) {
                printError(t);
            }
        }
        out.flush();
    }

    /** Runs one console line; a problem prints "[server] ..." and never throws. */
    public void run(String line) {
        if (!started) {
            start();
        }
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        if (stopped) {
            print("[server] the server has stopped");
            return;
        }
        try {
            execute(line, text, text.split("\\s+"));
        } catch (LineError e) {
            print("[server] " + e.getMessage());
        } catch (Throwable t) {
            printError(t);
        }
    }

    private void execute(String line, String text, String[] w) {
        switch (w[0]) {
            case "stop" -> stop();
            case "join" -> join(w);
            case "quit" -> {
                need(w, 2, "quit <player>");
                quit(player(w[1]));
            }
            case "move" -> move(w);
            case "look" -> look(w);
            case "attack" -> attack(w);
            case "packet" -> packet(text, w);
            case "send" -> {
                need(w, 3, "send <player> <ENTITY_METADATA|ENTITY_EQUIPMENT>");
                StandInPlayer player = player(w[1]);
                if (player.user == null) {
                    throw new LineError("PacketEvents is not running");
                }
                player.user.sendPacket(bare(constant(PacketType.Play.Server.class, w[2])));
            }
            case "spawn" -> spawn(w);
            case "block" -> {
                need(w, 5, "block <x> <y> <z> <MATERIAL>");
                world("world").getBlockAt(integer(w[1]), integer(w[2]), integer(w[3]))
                        .setType(constant(Material.class, w[4]));
            }
            case "set" -> set(w);
            case "effect" -> {
                need(w, 4, "effect <player> <TYPE> <amplifier>");
                player(w[1]).addPotionEffect(new PotionEffect(field(PotionEffectType.class, w[2]),
                        Integer.MAX_VALUE, integer(w[3])));
            }
            case "perm" -> {
                need(w, 3, "perm <player> <node>");
                player(w[1]).granted.add(lower(w[2]));
            }
            case "velocity" -> {
                need(w, 5, "velocity <player> <x> <y> <z>");
                pluginManager.callEvent(new PlayerVelocityEvent(player(w[1]),
                        new Vector(number(w[2]), number(w[3]), number(w[4]))));
            }
            case "teleport" -> {
                need(w, 5, "teleport <player> <x> <y> <z>");
                StandInPlayer player = player(w[1]);
                Location from = player.getLocation();
                Location to = new Location(from.getWorld(), number(w[2]), number(w[3]), number(w[4]),
                        from.getYaw(), from.getPitch());
                // A handler cannot cancel or redirect the teleport here; on Paper the event is
                // cancellable and its destination can be changed.
                pluginManager.callEvent(new PlayerTeleportEvent(player, from, to.clone()));
                player.teleport(to);
            }
            case "damage" -> {
                need(w, 3, "damage <player> <CAUSE>");
                pluginManager.callEvent(new EntityDamageEvent(player(w[1]),
                        constant(EntityDamageEvent.DamageCause.class, w[2])));
            }
            case "respawn" -> {
                need(w, 2, "respawn <player>");
                pluginManager.callEvent(new PlayerRespawnEvent(player(w[1])));
            }
            case "world" -> {
                need(w, 3, "world <player> <name>");
                StandInPlayer player = player(w[1]);
                Location at = player.getLocation();
                // Changes world without a PlayerTeleportEvent; on Paper a teleport to another
                // world fires one before PlayerChangedWorldEvent.
                player.teleport(new Location(world(w[2]), at.getX(), at.getY(), at.getZ(), at.getYaw(), at.getPitch()));
                pluginManager.callEvent(new PlayerChangedWorldEvent(player));
            }
            case "inventory" -> {
                need(w, 3, "inventory <player> open|close");
                StandInPlayer player = player(w[1]);
                switch (w[2]) {
                    case "open" -> pluginManager.callEvent(new InventoryOpenEvent(player));
                    case "close" -> pluginManager.callEvent(new InventoryCloseEvent(player));
                    default -> throw new LineError("usage: inventory <player> open|close");
                }
            }
            case "break" -> {
                need(w, 5, "break <player> <x> <y> <z>");
                StandInPlayer player = player(w[1]);
                Block block = player.getWorld().getBlockAt(integer(w[2]), integer(w[3]), integer(w[4]));
                pluginManager.callEvent(new BlockBreakEvent(block, player));
                // The block is removed whatever the handlers did; Paper's BlockBreakEvent is
                // cancellable, and a cancelled break keeps the block.
                block.setType(Material.AIR);
            }
            case "fish" -> {
                need(w, 2, "fish <player>");
                pluginManager.callEvent(new PlayerFishEvent(player(w[1]), PlayerFishEvent.State.FISHING));
            }
            case "wait" -> {
                need(w, 2, "wait <ms>");
                waitFor(integer(w[1]));
            }
            case "as" -> {
                need(w, 3, "as <player> <command line>");
                command(player(w[1]), rest(text, 2, "as <player> <command line>"));
            }
            case "tab" -> {
                need(w, 3, "tab <player> <command line>");
                tab(player(w[1]), rest(line, 2, "tab <player> <command line>"));
            }
            default -> command(console, text);
        }
    }

    // ---- console lines ----

    private void join(String[] w) {
        need(w, 2, "join <player> [op]");
        String name = w[1];
        if (players.containsKey(lower(name)) || entities.containsKey(lower(name))) {
            throw new LineError(name + " is already in the world");
        }
        boolean op = optionalWord(w, 2, "op", "join <player> [op]");
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInPlayer player = new StandInPlayer(this, name, uuid, nextEntityId++,
                new Location(world("world"), 0.5, 64, 0.5), op);
        if (packetEvents != null) {
            player.user = new User(uuid, packet -> deliver(player, packet));
            packetEvents.getPlayerManager().addUser(player.user);
        }
        players.put(lower(name), player);
        // Only PlayerJoinEvent is called here; Paper calls the pre-login and login events first.
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    /** PlayerQuitEvent, then the player and its PacketEvents user are gone. */
    private void quit(StandInPlayer player) {
        if (!player.online) {
            return;
        }
        try {
            pluginManager.callEvent(new PlayerQuitEvent(player));
        } finally {
            player.online = false;
            player.leaveVehicle();
            players.remove(lower(player.getName()));
            pongs.removeIf(pong -> pong.player() == player);
            if (packetEvents != null) {
                packetEvents.getPlayerManager().removeUser(player.getUniqueId());
            }
        }
    }

    void kick(StandInPlayer player, String reason) {
        if (player.online) {
            print("[kick] " + player.getName() + ": " + strip(reason));
            // No PlayerKickEvent is called here; on Paper a kick calls it first, and a handler can
            // cancel the kick.
            quit(player);
        }
    }

    private void move(String[] w) {
        String usage = "move <player> <x> <y> <z> [ground]";
        need(w, 5, usage);
        StandInPlayer player = player(w[1]);
        boolean ground = optionalWord(w, 5, "ground", usage);
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), number(w[2]), number(w[3]), number(w[4]),
                from.getYaw(), from.getPitch());
        if (!receive(player, new WrapperPlayClientPlayerPosition(packetLocation(to), ground))) {
            return;
        }
        player.teleport(to);
        player.onGround = ground;
        // Fired for every move and look line here; Paper skips PlayerMoveEvent when the player
        // moved less than 1/16 block and turned less than 10 degrees.
        pluginManager.callEvent(new PlayerMoveEvent(player, from, to.clone()));
    }

    private void look(String[] w) {
        need(w, 4, "look <player> <yaw> <pitch>");
        StandInPlayer player = player(w[1]);
        float yaw = (float) number(w[2]);
        float pitch = (float) number(w[3]);
        Location from = player.getLocation();
        Location to = new Location(from.getWorld(), from.getX(), from.getY(), from.getZ(), yaw, pitch);
        if (!receive(player, new WrapperPlayClientPlayerRotation(yaw, pitch, player.onGround))) {
            return;
        }
        player.teleport(to);
        pluginManager.callEvent(new PlayerMoveEvent(player, from, to.clone()));
    }

    private void attack(String[] w) {
        need(w, 3, "attack <player> <entity>");
        StandInPlayer player = player(w[1]);
        Entity target = target(w[2]);
        boolean attacked = receive(player, new WrapperPlayClientInteractEntity(target.getEntityId(),
                WrapperPlayClientInteractEntity.InteractAction.ATTACK));
        if (player.online) {
            receive(player, bare(PacketType.Play.Client.ANIMATION));
        }
        if (attacked && player.online) {
            pluginManager.callEvent(new EntityDamageByEntityEvent(player, target,
                    EntityDamageEvent.DamageCause.ENTITY_ATTACK));
        }
    }

    private void packet(String text, String[] w) {
        need(w, 3, "packet <player> <TYPE> [args]");
        StandInPlayer player = player(w[1]);
        switch (w[2].toUpperCase(Locale.ROOT)) {
            case "ENTITY_ACTION" -> {
                need(w, 4, "packet <player> ENTITY_ACTION <action>");
                WrapperPlayClientEntityAction.Action action = constant(WrapperPlayClientEntityAction.Action.class, w[3]);
                if (receive(player, new WrapperPlayClientEntityAction(action))) {
                    switch (action) {
                        case START_SPRINTING, STOP_SPRINTING ->
                                player.setSprinting(action == WrapperPlayClientEntityAction.Action.START_SPRINTING);
                        case START_SNEAKING, STOP_SNEAKING ->
                                player.setSneaking(action == WrapperPlayClientEntityAction.Action.START_SNEAKING);
                        default -> { }
                    }
                }
            }
            case "CLICK_WINDOW" -> {
                need(w, 5, "packet <player> CLICK_WINDOW <window> <slot>");
                receive(player, new WrapperPlayClientClickWindow(integer(w[3]), integer(w[4])));
            }
            case "PLUGIN_MESSAGE" -> {
                need(w, 4, "packet <player> PLUGIN_MESSAGE <channel> [text]");
                String[] parts = text.split("\\s+", 5);
                receive(player, new WrapperPlayClientPluginMessage(parts[3],
                        payload(parts[3], parts.length > 4 ? parts[4] : "")));
            }
            case "PLAYER_DIGGING" -> {
                need(w, 7, "packet <player> PLAYER_DIGGING <action> <x> <y> <z>");
                receive(player, new WrapperPlayClientPlayerDigging(constant(DiggingAction.class, w[3]),
                        new Vector3i(integer(w[4]), integer(w[5]), integer(w[6]))));
            }
            case "PLAYER_BLOCK_PLACEMENT" -> {
                need(w, 6, "packet <player> PLAYER_BLOCK_PLACEMENT <x> <y> <z>");
                receive(player, new WrapperPlayClientPlayerBlockPlacement(
                        new Vector3i(integer(w[3]), integer(w[4]), integer(w[5]))));
            }
            case "USE_ITEM" -> receive(player, bare(PacketType.Play.Client.USE_ITEM));
            case "ANIMATION" -> receive(player, bare(PacketType.Play.Client.ANIMATION));
            case "PLAYER_ROTATION" -> {
                need(w, 5, "packet <player> PLAYER_ROTATION <yaw> <pitch>");
                receive(player, new WrapperPlayClientPlayerRotation((float) number(w[3]), (float) number(w[4]),
                        player.onGround));
            }
            default -> throw new LineError("unknown packet type " + w[2] + " (ENTITY_ACTION, CLICK_WINDOW, "
                    + "PLUGIN_MESSAGE, PLAYER_DIGGING, PLAYER_BLOCK_PLACEMENT, USE_ITEM, ANIMATION, PLAYER_ROTATION)");
        }
    }

    private void spawn(String[] w) {
        need(w, 6, "spawn <name> <zombie|boat> <x> <y> <z>");
        String name = w[1];
        if (players.containsKey(lower(name)) || entities.containsKey(lower(name))) {
            throw new LineError(name + " is already in the world");
        }
        Location at = new Location(world("world"), number(w[3]), number(w[4]), number(w[5]));
        Entity entity = switch (lower(w[2])) {
            case "zombie" -> new LivingEntity(UUID.randomUUID(), nextEntityId++, at);
            case "boat" -> new Boat(UUID.randomUUID(), nextEntityId++, at);
            default -> throw new LineError("usage: spawn <name> <zombie|boat> <x> <y> <z>");
        };
        entities.put(lower(name), entity);
    }

    private void set(String[] w) {
        String usage = "set <player> <gamemode|allowflight|flying|gliding|swimming|riptiding|blocking"
                + "|hand|boots|vehicle|ping> <value...>";
        need(w, 4, usage);
        StandInPlayer player = player(w[1]);
        switch (lower(w[2])) {
            case "gamemode" -> player.setGameMode(constant(GameMode.class, w[3]));
            case "allowflight" -> player.setAllowFlight(bool(w[3]));
            case "flying" -> player.setFlying(bool(w[3]));
            case "gliding" -> player.setGliding(bool(w[3]));
            case "swimming" -> player.setSwimming(bool(w[3]));
            case "riptiding" -> player.riptiding = bool(w[3]);
            case "blocking" -> player.blocking = bool(w[3]);
            case "hand" -> player.getInventory().setItemInMainHand(item(w));
            case "boots" -> {
                ItemStack boots = item(w);
                player.getInventory().setBoots(boots.getType().isAir() ? null : boots);
            }
            case "vehicle" -> {
                Entity vehicle = w[3].equalsIgnoreCase("none") ? null : entity(w[3]);
                player.leaveVehicle();
                if (vehicle != null) {
                    vehicle.addPassenger(player);
                }
            }
            case "ping" -> player.ping = integer(w[3]);
            default -> throw new LineError("usage: " + usage);
        }
    }

    /** "set p hand|boots MATERIAL [ENCHANTMENT level]"; "none" is an empty slot. */
    private static ItemStack item(String[] w) {
        if (w.length == 5) {
            throw new LineError("usage: set <player> " + w[2] + " <MATERIAL> [ENCHANTMENT level]");
        }
        ItemStack item = new ItemStack(w[3].equalsIgnoreCase("none") ? Material.AIR : constant(Material.class, w[3]));
        if (w.length > 5) {
            item.addUnsafeEnchantment(field(Enchantment.class, w[4]), integer(w[5]));
        }
        return item;
    }

    /**
     * Runs ms / 50 ticks on a fixed 50 ms grid, as a server does, so lines between two waits do not
     * stretch the tick; a grid more than a tick behind (a server that stood still) restarts one tick from now.
     */
    private void waitFor(long ms) {
        if (ms < 50) {
            sleepUntil(System.nanoTime() + ms * 1_000_000L);
        }
        for (long i = 1; i <= ms / 50; i++) {
            long now = System.nanoTime();
            boolean idle = nextTick < now - 50_000_000L;
            if (idle) {
                nextTick = now + 50_000_000L;
            }
            sleepUntil(nextTick);
            long ticked = System.nanoTime();
            // The time the server stood still between waits does not count towards the TPS.
            if (!idle) {
                tickIntervals.addLast(ticked - lastTick);
                if (tickIntervals.size() > TPS_SAMPLES) {
                    tickIntervals.removeFirst();
                }
            }
            lastTick = ticked;
            nextTick += 50_000_000L;
            tick();
        }
    }

    private static void sleepUntil(long nanoTime) {
        long delay = nanoTime - System.nanoTime();
        if (delay > 0) {
            try {
                Thread.sleep(delay / 1_000_000, (int) (delay % 1_000_000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Delivers the PONGs that are due, then runs the scheduler's tasks. */
    private void tick() {
        long now = System.currentTimeMillis();
        long next = scheduler.currentTick() + 1;
        for (Pong pong : List.copyOf(pongs)) {
            if (next >= pong.tick() && now >= pong.time()) {
                pongs.remove(pong);
                if (pong.player().online) {
                    receive(pong.player(), new WrapperPlayClientPong(pong.id()));
                }
            }
        }
        scheduler.tick();
    }

    // ---- commands ----

    private void command(CommandSender sender, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ");
        PluginCommand command = pluginCommand(parts[0]);
        // The result of onCommand is ignored here; Bukkit checks a permission set on the command
        // first and sends the command's usage message when onCommand returns false.
        command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Prints the completions on one line; a line ending in a space has a trailing empty argument. */
    private void tab(StandInPlayer player, String commandLine) {
        String line = commandLine.startsWith("/") ? commandLine.substring(1) : commandLine;
        String[] parts = line.split(" ", -1);
        PluginCommand command = pluginCommand(parts[0]);
        // No completer, or null from it, gives an empty list here; Bukkit then offers the names of
        // online players.
        List<String> completions = parts.length == 1 || command.getTabCompleter() == null ? null
                : command.getTabCompleter().onTabComplete(player, command, parts[0],
                        Arrays.copyOfRange(parts, 1, parts.length));
        print(("[tab] " + String.join(", ", completions == null ? List.of() : completions)).strip());
    }

    private PluginCommand pluginCommand(String label) {
        PluginCommand command = commands.get(lower(label));
        if (command == null) {
            throw new LineError("unknown command: " + label);
        }
        if (!command.getPlugin().isEnabled()) {
            throw new LineError("plug-in " + command.getPlugin().getName() + " is disabled");
        }
        if (command.getExecutor() == null) {
            throw new LineError("command " + command.getName() + " has no executor");
        }
        return command;
    }

    /** Granted by name, else the plugin.yml default: true, false, op or not op; undeclared is op-only. */
    boolean hasPermission(StandInPlayer player, String name) {
        String node = lower(name);
        // Only an exact grant counts here; Bukkit also grants the children declared under a
        // granted permission.
        if (player.granted.contains(node)) {
            return true;
        }
        Object value = permissions.getOrDefault(node, Map.of()).get("default");
        String def = value == null ? "op" : lower(value).replaceAll("[\\s_]", "");
        return switch (def) {
            case "true" -> true;
            case "false" -> false;
            // "!admin" and "notadmin" fall to the op default here, while Bukkit reads them as not
            // op.
            case "notop", "!op", "notoperator", "!operator" -> !player.op;
            default -> player.op;
        };
    }

    // ---- packets ----

    /** Hands a client packet to the packet listeners; false when cancelled or the player has left. */
    private boolean receive(StandInPlayer player, PacketWrapper<?> packet) {
        if (player.user != null) {
            PacketReceiveEvent event = new PacketReceiveEvent(player.user, packet);
            packetEvents.getEventManager().callEvent(event);
            if (event.isCancelled()) {
                return false;
            }
        }
        return player.online;
    }

    /** A packet that reached the client: a PING is answered later, a plug-in message is printed. */
    private void deliver(StandInPlayer player, PacketWrapper<?> packet) {
        if (packet instanceof WrapperPlayServerPing ping) {
            pongs.add(new Pong(player, ping.getId(), scheduler.currentTick() + 1,
                    System.currentTimeMillis() + player.ping));
        } else if (packet instanceof WrapperPlayServerPluginMessage message) {
            print(("[packet] " + player.getName() + " " + message.getChannelName() + " "
                    + describe(message.getData())).strip());
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static PacketWrapper<?> bare(PacketTypeCommon type) {
        return new PacketWrapper(type);
    }

    private static com.github.retrooper.packetevents.protocol.world.Location packetLocation(Location at) {
        return new com.github.retrooper.packetevents.protocol.world.Location(at.getX(), at.getY(), at.getZ(),
                at.getYaw(), at.getPitch());
    }

    /** UTF-8 text ("x*20000" is 20000 x's); a minecraft:brand payload gets its VarInt length prefix. */
    private static byte[] payload(String channel, String text) {
        Matcher repeat = REPEAT.matcher(text);
        byte[] body = (repeat.matches() ? repeat.group(1).repeat(integer(repeat.group(2))) : text)
                .getBytes(StandardCharsets.UTF_8);
        if (!channel.equalsIgnoreCase("minecraft:brand")) {
            return body;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int length = body.length;
        while ((length & ~0x7F) != 0) {
            bytes.write((length & 0x7F) | 0x80);
            length >>>= 7;
        }
        bytes.write(length);
        bytes.writeBytes(body);
        return bytes.toByteArray();
    }

    /** Printable UTF-8 text as it is, anything else as a byte list such as [1]. */
    private static String describe(byte[] data) {
        try {
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            if (text.chars().noneMatch(Character::isISOControl)) {
                return text;
            }
        } catch (CharacterCodingException ignored) {
            // not text
        }
        return Arrays.toString(data);
    }

    // ---- loading ----

    private void loadPlugin() throws ReflectiveOperationException, IOException {
        ClassLoader loader = StandInServer.class.getClassLoader();
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new LineError("plugin.yml is not on the class path");
            }
            yml = (Map<?, ?>) new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
        }
        String name = String.valueOf(yml.get("name"));
        JavaPlugin created = Class.forName(String.valueOf(yml.get("main")), true, loader)
                .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        created.init(this, new PluginDescriptionFile(name, String.valueOf(yml.get("version"))), dataFolder,
                logger(name));
        plugin = created;
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((node, info) -> permissions.put(lower(node), info instanceof Map<?, ?> m ? m : Map.of()));
        }
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            // Only the declared names become commands here; Bukkit also registers each command's
            // aliases and a label prefixed with the plug-in name.
            declared.keySet().forEach(label -> commands.put(lower(label), new PluginCommand(String.valueOf(label), created)));
        }
        pluginManager.addPlugin(created);
        created.onLoad();
        try {
            pluginManager.enablePlugin(created);
        } catch (Throwable t) {
            printError(t);
            pluginManager.disablePlugin(created);
        }
    }

    /** An anonymous logger printing "[FRAC] LEVEL message" at every level. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.ALL);
        Formatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[" + name + "] " + record.getLevel().getName() + " " + strip(formatter.formatMessage(record)));
                if (record.getThrown() != null) {
                    printError(record.getThrown());
                }
            }

            @Override
            public void flush() {
                out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- output ----

    void print(String line) {
        out.println(line);
    }

    static String strip(String text) {
        return COLOUR.matcher(String.valueOf(text)).replaceAll("");
    }

    /** "[server] error: ..." and the first lines of the stack trace. */
    private void printError(Throwable error) {
        Throwable t = error instanceof InvocationTargetException && error.getCause() != null ? error.getCause() : error;
        print("[server] error: " + t);
        StackTraceElement[] trace = t.getStackTrace();
        for (int i = 0; i < Math.min(6, trace.length); i++) {
            print("    at " + trace[i]);
        }
        if (t.getCause() != null) {
            print("    caused by: " + t.getCause());
        }
    }

    // ---- line parsing ----

    private static void need(String[] w, int count, String usage) {
        if (w.length < count) {
            throw new LineError("usage: " + usage);
        }
    }

    private static boolean optionalWord(String[] w, int index, String word, String usage) {
        if (w.length <= index) {
            return false;
        }
        if (!w[index].equalsIgnoreCase(word) || w.length > index + 1) {
            throw new LineError("usage: " + usage);
        }
        return true;
    }

    /** The text after the first words, kept as typed (trailing spaces included). */
    private static String rest(String line, int words, String usage) {
        Matcher m = Pattern.compile("^\\s*(?:\\S+\\s+){" + words + "}").matcher(line);
        if (!m.find() || m.end() == line.length()) {
            throw new LineError("usage: " + usage);
        }
        return line.substring(m.end());
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = players.get(lower(name));
        if (player == null) {
            throw new LineError("unknown player: " + name);
        }
        return player;
    }

    private Entity entity(String name) {
        Entity entity = entities.get(lower(name));
        if (entity == null) {
            throw new LineError("unknown entity: " + name);
        }
        return entity;
    }

    private Entity target(String name) {
        StandInPlayer player = players.get(lower(name));
        return player != null ? player : entity(name);
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, World::new);
    }

    private static String lower(Object text) {
        return String.valueOf(text).toLowerCase(Locale.ROOT);
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            throw new LineError("not a number: " + text);
        }
    }

    private static int integer(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new LineError("not a whole number: " + text);
        }
    }

    private static boolean bool(String text) {
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        throw new LineError("not true or false: " + text);
    }

    private static <E extends Enum<E>> E constant(Class<E> type, String name) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            throw new LineError("unknown " + type.getSimpleName() + ": " + name);
        }
    }

    /** A public static constant of the class, such as PotionEffectType.SPEED. */
    private static <T> T field(Class<T> type, String name) {
        try {
            Field field = type.getField(name.toUpperCase(Locale.ROOT));
            if (field.getType() == type && Modifier.isStatic(field.getModifiers())) {
                return type.cast(field.get(null));
            }
        } catch (ReflectiveOperationException ignored) {
            // reported below
        }
        throw new LineError("unknown " + type.getSimpleName() + ": " + name);
    }

    // ---- Server ----

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public double[] getTPS() {
        // Plain means of the latest 1200, 6000 and 18000 tick intervals here, that is one, five
        // and fifteen minutes at 20 ticks a second; Paper keeps rolling averages instead.
        return new double[] {tps(1200), tps(6000), tps(TPS_SAMPLES)};
    }

    /** From the intervals between the latest ticks; 20 before any tick. */
    private double tps(int samples) {
        long total = 0;
        int count = 0;
        for (Iterator<Long> it = tickIntervals.descendingIterator(); it.hasNext() && count < samples; count++) {
            total += it.next();
        }
        return total <= 0 ? 20.0 : Math.min(20.0, count * 1e9 / total);
    }

    @Override
    public String getBukkitVersion() {
        // Fixed here; a real server reports the version it runs.
        return "1.21.1-R0.1-SNAPSHOT";
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // A snapshot here; CraftBukkit returns an unmodifiable live view of its player list.
        return List.copyOf(players.values());
    }

    @Override
    public Player getPlayer(UUID id) {
        for (StandInPlayer player : players.values()) {
            if (player.getUniqueId().equals(id)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        return players.get(lower(name));
    }

    /** Prints "[dispatch] command"; the stand-in runs no vanilla commands. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        print("[dispatch] " + strip(commandLine));
        return true;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(lower(name));
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return scheduler;
    }

    @Override
    public AsyncScheduler getAsyncScheduler() {
        return scheduler;
    }

    private final class Console implements ConsoleCommandSender {
        @Override
        public void sendMessage(String message) {
            print("[to console] " + strip(message));
        }

        @Override
        public boolean hasPermission(String name) {
            // Every permission holds for the console here; on Bukkit the console is an operator,
            // so a node whose default is false is still denied.
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    /** The PacketEvents plug-in, always enabled while this server runs with it. */
    private static final class PacketEventsPlugin implements Plugin {
        @Override
        public String getName() {
            return "packetevents";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void onLoad() {
        }

        @Override
        public void onEnable() {
        }

        @Override
        public void onDisable() {
        }
    }
}
