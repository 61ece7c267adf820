/*
 * Routes every /frac subcommand to a handler that checks its own permission node, validates
 * arguments, reads or changes plugin managers (alerts, logs, violations, client history,
 * exemptions) and replies through the message manager with colour codes applied. onCommand handles
 * execution and onTabComplete offers suggestions for the same argument positions. The two share
 * only the plugin reference and the subcommand names. Every path answers the sender itself and
 * returns true.
 */
package com.melnoria.frac.command;

import com.melnoria.frac.FRAC;
import com.melnoria.frac.check.Check;
import com.melnoria.frac.data.ClientInfo;
import com.melnoria.frac.data.PlayerData;
import com.melnoria.frac.data.ViolationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Main command handler for FRAC.
 * Handles all /frac subcommands.
 */
public class FRACCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion of the first argument; a new subcommand must also be added to
     * the switch in onCommand and to the text in sendUsage, or it will be suggested but not run,
     * or run but not suggested.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList(
            "alerts", "info", "logs", "reload", "version", "credits",
            "client", "history", "exempt", "verbose"
    );

    private final FRAC plugin;

    public FRACCommand(FRAC plugin) {
        this.plugin = plugin;
    }

    /**
     * The outer frac.command check gates every subcommand, and each handler then checks its own
     * node. Every branch returns true, so Bukkit never prints the plugin.yml usage message; bad
     * input is answered by sendUsage or the handler's own usage line instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("frac.command")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length == 0) {
            sendUsage(sender);
            return true;
        }

        // Lowercasing with Locale.ROOT makes "ALERTS" and "Alerts" select the same case regardless
        // of the server's default locale.
        String sub = args[0].toLowerCase(Locale.ROOT);
        return switch (sub) {
            case "alerts" -> handleAlerts(sender);
            case "verbose" -> handleVerbose(sender);
            case "reload" -> handleReload(sender);
            case "version" -> handleVersion(sender);
            case "credits" -> handleCredits(sender);
            case "logs" -> handleLogs(sender, args);
            case "info" -> handleInfo(sender, args);
            case "client" -> handleClient(sender, args);
            case "history" -> handleHistory(sender, args);
            case "exempt" -> handleExempt(sender, args);
            // Unknown subcommands fall back to the same usage text as an empty argument list.
            default -> { sendUsage(sender); yield true; }
        };
    }

    /**
     * The console is rejected before the permission check because the toggle is keyed by the
     * sender's player UUID.
     */
    private boolean handleAlerts(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can toggle alerts.");
            return true;
        }
        if (!sender.hasPermission("frac.alerts")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }
        // The alert manager flips the stored state and returns the new value, which picks the
        // enabled or disabled message.
        boolean enabled = plugin.getAlertManager().toggleAlerts(player.getUniqueId());
        sender.sendMessage(plugin.getMessageManager().get(
                enabled ? "alerts-enabled" : "alerts-disabled"));
        return true;
    }

    /**
     * Mirrors handleAlerts but uses the separate frac.alerts.verbose node and the verbose toggle.
     */
    private boolean handleVerbose(CommandSender sender) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Only players can toggle verbose alerts.");
            return true;
        }
        if (!sender.hasPermission("frac.alerts.verbose")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }
        boolean enabled = plugin.getAlertManager().toggleVerbose(player.getUniqueId());
        sender.sendMessage(plugin.getMessageManager().get(
                enabled ? "alerts-verbose-enabled" : "alerts-verbose-disabled"));
        return true;
    }

    /**
     * The plugin's own reload runs first, then the injection detection manager, the client
     * protection manager and the join log file are refreshed in that order.
     */
    private boolean handleReload(CommandSender sender) {
        if (!sender.hasPermission("frac.reload")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }
        try {
            plugin.reload();
            plugin.getInjectionDetectionManager().reload();
            plugin.getClientProtectionManager().reload();
            plugin.getJoinLogManager().refreshLogFile();
            sender.sendMessage(plugin.getMessageManager().get("config-reloaded"));
        } catch (Exception e) {
            sender.sendMessage(plugin.getMessageManager().get("config-reload-failed",
                    "%error%", e.getMessage()));
        }
        return true;
    }

    private boolean handleVersion(CommandSender sender) {
        sender.sendMessage(plugin.getMessageManager().get("version-info",
                "%version%", plugin.getDescription().getVersion()));
        return true;
    }

    /**
     * Header and footer come from string lists and can have any number of lines; the four lines
     * between them are single message keys, each colourised before sending.
     */
    private boolean handleCredits(CommandSender sender) {
        for (String line : plugin.getMessageManager().getStringList("credits-header")) {
            sender.sendMessage(FRAC.colorize(line));
        }
        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().get("credits-title")));
        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().get("credits-version",
                "%version%", plugin.getDescription().getVersion())));
        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().get("credits-author")));
        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().get("credits-description")));
        for (String line : plugin.getMessageManager().getStringList("credits-footer")) {
            sender.sendMessage(FRAC.colorize(line));
        }
        return true;
    }

    /**
     * With no second argument, ten recent entries are shown.
     */
    private boolean handleLogs(CommandSender sender, String[] args) {
        if (!sender.hasPermission("frac.logs")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        // "clear" is checked before number parsing, so it never reaches the numeric branch.
        if (args.length >= 2 && args[1].equalsIgnoreCase("clear")) {
            plugin.getLogManager().clearLogs();
            sender.sendMessage(plugin.getMessageManager().get("logs-cleared"));
            return true;
        }

        int count = 10;
        if (args.length >= 2) {
            try {
                // The count is clamped to 1..100: "500" gives 100, "0" or "-5" gives 1, and
                // non-numeric text such as "abc" leaves the default of 10.
                count = Math.min(100, Math.max(1, Integer.parseInt(args[1])));
            } catch (NumberFormatException ignored) { }
        }

        // An empty array means no entries and gets its own message instead of a bare header.
        String[] lines = plugin.getLogManager().getRecentLogs(count);
        if (lines.length == 0) {
            sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix() + "&7No log entries found."));
            return true;
        }

        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix() + "&7Recent violations:"));
        for (String line : lines) {
            sender.sendMessage(FRAC.colorize("&8" + line));
        }
        return true;
    }

    /**
     * Needs an online player; an offline name fails at the exact-name lookup.
     */
    private boolean handleInfo(CommandSender sender, String[] args) {
        if (!sender.hasPermission("frac.info")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(FRAC.colorize(
                    plugin.getMessageManager().getPrefix() + "&7Usage: /frac info <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-not-found",
                    "%player%", args[1]));
            return true;
        }

        // A player who is online but has no tracked data gets the no-data message, and nothing
        // after this point runs.
        PlayerData data = plugin.getPlayerDataManager().getPlayerData(target);
        if (data == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-info-no-data",
                    "%player%", target.getName()));
            return true;
        }

        sender.sendMessage(plugin.getMessageManager().get("player-info-header",
                "%player%", target.getName()));
        Map<String, ViolationData> violations = plugin.getViolationManager()
                .getPlayerViolations(target.getUniqueId());
        // Checks whose violation level is 0 or below are skipped, so only checks with a positive
        // level are listed, each formatted to one decimal (3.46 prints as "3.5").
        for (Map.Entry<String, ViolationData> entry : violations.entrySet()) {
            if (entry.getValue().getViolationLevel() > 0) {
                sender.sendMessage(plugin.getMessageManager().get("player-info-vl",
                        "%check%", entry.getKey(),
                        "%vl%", String.format("%.1f", entry.getValue().getViolationLevel())));
            }
        }
        sender.sendMessage(plugin.getMessageManager().get("player-info-ping",
                "%ping%", String.valueOf(data.getTransactionPing())));
        sender.sendMessage(plugin.getMessageManager().get("player-info-brand",
                "%brand%", data.getClientBrand()));

        // The total comes from the violation manager, not from summing the listed entries, and is
        // also formatted to one decimal.
        double totalVl = plugin.getViolationManager().getTotalViolationLevel(target.getUniqueId());
        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                + "&7Total VL: &c" + String.format("%.1f", totalVl)));

        return true;
    }

    /**
     * Shares the frac.info node with info and history, and shows the stored detailed lines of the
     * player's current client entry.
     */
    private boolean handleClient(CommandSender sender, String[] args) {
        if (!sender.hasPermission("frac.info")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(FRAC.colorize(
                    plugin.getMessageManager().getPrefix() + "&7Usage: /frac client <player>"));
            return true;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-not-found",
                    "%player%", args[1]));
            return true;
        }

        // A null current entry is reported with the same no-data message handleInfo uses.
        ClientInfo info = plugin.getClientHistoryManager().getCurrent(target.getUniqueId());
        if (info == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-info-no-data",
                    "%player%", target.getName()));
            return true;
        }
        for (String line : info.getDetailedInfo()) {
            sender.sendMessage(FRAC.colorize(line));
        }
        return true;
    }

    /**
     * Unlike info and client, the name goes through resolveUuid, which adds a case-insensitive
     * match against online players.
     */
    private boolean handleHistory(CommandSender sender, String[] args) {
        if (!sender.hasPermission("frac.info")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 2) {
            sender.sendMessage(FRAC.colorize(
                    plugin.getMessageManager().getPrefix() + "&7Usage: /frac history <player>"));
            return true;
        }

        // resolveUuid only searches online players, so a name that is not online gives
        // player-not-found even if history exists for it.
        UUID uuid = resolveUuid(args[1]);
        if (uuid == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-not-found",
                    "%player%", args[1]));
            return true;
        }

        List<ClientInfo> history = plugin.getClientHistoryManager().getHistory(uuid);
        // The header echoes the name as typed and the number of stored sessions; each session is
        // one summary line.
        if (history.isEmpty()) {
            sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                    + "&7No client history for &e" + args[1]));
            return true;
        }

        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                + "&7Client history for &e" + args[1] + " &7(" + history.size()
                + " sessions):"));
        for (ClientInfo entry : history) {
            sender.sendMessage(FRAC.colorize("&8- &7" + entry.getSummary()));
        }
        return true;
    }

    /**
     * All three actions need a player name, so "list" also requires at least three arguments.
     */
    private boolean handleExempt(CommandSender sender, String[] args) {
        if (!sender.hasPermission("frac.exempt")) {
            sender.sendMessage(plugin.getMessageManager().get("no-permission"));
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                    + "&7Usage: /frac exempt <add|remove|list> <player> [check]"));
            return true;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        // The target is looked up before the action is checked, so an unknown action with an
        // offline name reports player-not-found, not the unknown-action message.
        Player target = Bukkit.getPlayerExact(args[2]);
        if (target == null) {
            sender.sendMessage(plugin.getMessageManager().get("player-not-found",
                    "%player%", args[2]));
            return true;
        }

        UUID uuid = target.getUniqueId();
        switch (action) {
            case "add" -> {
                // Without a fourth argument the exemption is stored under "*", and remove uses the
                // same default, so "/frac exempt remove Steve" undoes "/frac exempt add Steve".
                String check = args.length >= 4 ? args[3] : "*";
                plugin.getExemptionManager().addExemption(uuid, check);
                sender.sendMessage(plugin.getMessageManager().get("player-exempted",
                        "%player%", target.getName(), "%check%", check));
            }
            case "remove" -> {
                String check = args.length >= 4 ? args[3] : "*";
                plugin.getExemptionManager().removeExemption(uuid, check);
                sender.sendMessage(plugin.getMessageManager().get("player-unexempted",
                        "%player%", target.getName(), "%check%", check));
            }
            // An empty set prints "none"; otherwise names are joined with commas in the set's
            // iteration order.
            case "list" -> {
                Set<String> exemptions = plugin.getExemptionManager().getExemptions(uuid);
                sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                        + "&7Exemptions for &e" + target.getName() + "&7: &f"
                        + (exemptions.isEmpty() ? "none" : String.join(", ", exemptions))));
            }
            default -> sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                    + "&7Unknown action. Use add, remove, or list."));
        }
        return true;
    }

    /**
     * Tries the exact-name lookup first, then a case-insensitive scan of online players, and
     * returns null when neither matches.
     */
    private UUID resolveUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) {
            return online.getUniqueId();
        }
        for (Player p : Bukkit.getOnlinePlayers()) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p.getUniqueId();
            }
        }
        return null;
    }

    /**
     * The listed names are typed out here separately from SUBCOMMANDS, so both need updating
     * together.
     */
    private void sendUsage(CommandSender sender) {
        sender.sendMessage(FRAC.colorize(plugin.getMessageManager().getPrefix()
                + "&7/frac &8<alerts|verbose|info|client|history|logs|exempt|reload|version|credits>"));
    }

    /**
     * Suggestions follow the argument being typed: args.length 1 is the subcommand, 2 depends on
     * it, 3 and 4 only apply to exempt.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command,
                                      String alias, String[] args) {
        if (!sender.hasPermission("frac.command")) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            return filter(SUBCOMMANDS, args[0]);
        }

        // Player-name suggestions for info, client and history come from online players only,
        // matching what those handlers can resolve.
        if (args.length == 2) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            if (sub.equals("exempt")) {
                return filter(Arrays.asList("add", "remove", "list"), args[1]);
            }
            if (sub.equals("info") || sub.equals("client") || sub.equals("history")) {
                return filter(Bukkit.getOnlinePlayers().stream()
                        .map(Player::getName)
                        .collect(Collectors.toList()), args[1]);
            }
            if (sub.equals("logs")) {
                // The numeric suggestions for logs are just examples; any value is accepted and
                // clamped in handleLogs.
                return filter(Arrays.asList("clear", "10", "25", "50"), args[1]);
            }
        }

        // Player names are offered whatever the action in args[1], since all exempt actions take a
        // player next.
        if (args.length == 3 && args[0].equalsIgnoreCase("exempt")) {
            return filter(Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .collect(Collectors.toList()), args[2]);
        }

        // Check names are offered only for add; remove and list get nothing at this position.
        if (args.length == 4 && args[0].equalsIgnoreCase("exempt")
                && args[1].equalsIgnoreCase("add")) {
            List<String> checks = plugin.getCheckManager().getAllChecks().stream()
                    .map(Check::getName)
                    .collect(Collectors.toList());
            // "*" is offered with the check names because it is the value add stores when no check
            // is given.
            checks.add("*");
            return filter(checks, args[3]);
        }

        return Collections.emptyList();
    }

    /**
     * Keeps options whose lowercase form starts with the lowercase prefix, keeping the original
     * casing and order; an empty prefix keeps every option, so "Al" matches "alerts".
     */
    private List<String> filter(List<String> options, String prefix) {
        String lower = prefix.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(lower)) {
                result.add(option);
            }
        }
        return result;
    }
}
