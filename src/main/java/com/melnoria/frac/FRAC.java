/*
 * Bootstraps the anti-cheat plugin: onEnable verifies PacketEvents, detects Folia, builds the
 * config and message layers and then every manager, registers the packet listener, the player
 * listener and the frac command, and starts two repeating tasks. The plugin object is the hub:
 * each manager is built with it, and checks reach the managers through its getters. The static
 * instance set in onLoad lets code without a reference find it. Shutdown flushes logs, saves
 * client history, clears player data and unregisters the packet listener, while reload re-reads
 * configuration in the config, message, check and optional managers.
 */
package com.melnoria.frac;

import com.melnoria.frac.command.FRACCommand;
import com.melnoria.frac.config.ConfigManager;
import com.melnoria.frac.config.MessageManager;
import com.melnoria.frac.listener.PlayerListener;
import com.melnoria.frac.manager.AlertManager;
import com.melnoria.frac.manager.CheckManager;
import com.melnoria.frac.manager.ClientHistoryManager;
import com.melnoria.frac.manager.ClientProtectionManager;
import com.melnoria.frac.manager.ExemptionManager;
import com.melnoria.frac.manager.InjectionDetectionManager;
import com.melnoria.frac.manager.JoinLogManager;
import com.melnoria.frac.manager.LogManager;
import com.melnoria.frac.manager.PlayerDataManager;
import com.melnoria.frac.manager.PunishmentManager;
import com.melnoria.frac.manager.SchedulerManager;
import com.melnoria.frac.manager.ViolationManager;
import com.melnoria.frac.network.PacketManager;
import com.github.retrooper.packetevents.PacketEvents;
import com.github.retrooper.packetevents.PacketEventsAPI;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class FRAC extends JavaPlugin {
    
    /**
     * Set in onLoad, which the server calls before onEnable, so getInstance returns this plugin
     * even while the manager fields are still null.
     */
    private static FRAC instance;
    
    private ConfigManager configManager;
    private MessageManager messageManager;
    private PlayerDataManager playerDataManager;
    private CheckManager checkManager;
    private ViolationManager violationManager;
    private PunishmentManager punishmentManager;
    private AlertManager alertManager;
    private ExemptionManager exemptionManager;
    private LogManager logManager;
    private ClientHistoryManager clientHistoryManager;
    private JoinLogManager joinLogManager;
    private InjectionDetectionManager injectionDetectionManager;
    private ClientProtectionManager clientProtectionManager;
    private PacketManager packetManager;
    private SchedulerManager schedulerManager;
    
    /**
     * Captured once at enable and passed to the SchedulerManager constructor, so it must be set
     * before that manager is built; isFoliaDetected reports the same value afterwards.
     */
    private boolean foliaDetected;
    
    @Override
    public void onLoad() {
        instance = this;
    }
    
    @Override
    public void onEnable() {
        // Bails out before any manager is built, so every manager field stays null on this path;
        // the disable call then runs onDisable, which is why onDisable null-checks each field it
        // touches.
        if (!packetEventsReady()) {
            getLogger().severe("PacketEvents is required and is not bundled (GPL-3.0). "
                    + "https://github.com/retrooper/packetevents/releases");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        long startTime = System.currentTimeMillis();
        
        foliaDetected = detectFolia();
        
        // Config and messages come first because printBanner reads from the message manager, and
        // every Check constructor reads its settings through getConfigManager.
        configManager = new ConfigManager(this);
        messageManager = new MessageManager(this);
        
        printBanner();
        
        schedulerManager = new SchedulerManager(this, foliaDetected);
        logManager = new LogManager(this);
        playerDataManager = new PlayerDataManager(this);
        clientHistoryManager = new ClientHistoryManager(this);
        joinLogManager = new JoinLogManager(this);
        exemptionManager = new ExemptionManager(this);
        violationManager = new ViolationManager(this);

        punishmentManager = new PunishmentManager(this);
        alertManager = new AlertManager(this);
        injectionDetectionManager = new InjectionDetectionManager(this);
        clientProtectionManager = new ClientProtectionManager(this);
        checkManager = new CheckManager(this);

        // Registered only after all the other managers are assigned, so a handled packet finds
        // this plugin's getters non-null.
        packetManager = new PacketManager(this);
        PacketEvents.getAPI().getEventManager().registerListener(packetManager);
        
        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        
        FRACCommand fracCommand = new FRACCommand(this);
        getCommand("frac").setExecutor(fracCommand);
        getCommand("frac").setTabCompleter(fracCommand);
        
        // Both task bodies read manager fields, so the tasks are scheduled only after every
        // manager is built.
        startDecayTask();
        startTransactionTask();
        
        long loadTime = System.currentTimeMillis() - startTime;
        getLogger().info("FRAC enabled successfully in " + loadTime + "ms");
        getLogger().info("Folia mode: " + (foliaDetected ? "enabled" : "disabled"));
        getLogger().info("Loaded " + checkManager.getCheckCount() + " checks");
    }
    
    @Override
    public void onDisable() {
        // Any of these managers may be null if enable stopped at the PacketEvents check.
        if (logManager != null) {
            logManager.flush();
        }
        if (clientHistoryManager != null) {
            clientHistoryManager.saveAll();
        }
        if (playerDataManager != null) {
            playerDataManager.clearAll();
        }
        // PacketEvents outlives this plugin, so a listener left registered would keep handling
        // packets after a disable and pile up with the next enable's.
        if (packetManager != null) {
            PacketEvents.getAPI().getEventManager().unregisterListener(packetManager);
        }
        getLogger().info("FRAC disabled. Created by ExampleDev.");
    }

    /**
     * True when the PacketEvents plugin is present and its API is initialized.
     */
    private boolean packetEventsReady() {
        // The plugin lookup comes first so PacketEvents classes are only touched when the plugin
        // exists; the Throwable catch also covers a missing class, since NoClassDefFoundError is
        // an Error rather than an Exception.
        if (getServer().getPluginManager().getPlugin("packetevents") == null) {
            return false;
        }
        try {
            PacketEventsAPI<?> api = PacketEvents.getAPI();
            // A null API counts as not ready, and so does one that is present but not yet
            // initialized.
            return api != null && api.isInitialized();
        } catch (Throwable missing) {
            return false;
        }
    }
    
    private void printBanner() {
        // Each banner line has %version% replaced with the version from the plugin description
        // before it is colorized; an empty list prints nothing.
        for (String line : messageManager.getStringList("startup-banner")) {
            String formatted = line.replace("%version%", getDescription().getVersion());
            Bukkit.getConsoleSender().sendMessage(colorize(formatted));
        }
    }
    
    private boolean detectFolia() {
        try {
            // The class belongs to Folia's regionized threading, so its presence alone decides the
            // mode, and loading it by name needs no compile-time dependency.
            Class.forName("io.papermc.paper.threadedregions.RegionizedServer");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
    
    private void startDecayTask() {
        // The configured interval, 100 by default, serves as both the initial delay and the
        // period, so the first decay comes one full interval after enable; it is scheduled through
        // the async timer.
        int decayInterval = configManager.getInt("violations.decay-interval", 100);
        
        schedulerManager.runTaskTimerAsync(() -> {
            violationManager.decayAll();
        }, decayInterval, decayInterval);
    }
    
    private void startTransactionTask() {
        // Runs with a delay of 1 and a period of 1. The fields are read each time the body runs,
        // and the null checks skip any manager that is not assigned.
        schedulerManager.runTaskTimer(() -> {
            if (packetManager != null) {
                packetManager.tickTransactions();
                packetManager.getTransactionTracker().purgeTimedOut();
            }
            if (injectionDetectionManager != null) {
                injectionDetectionManager.clearChannelBursts();
            }
        }, 1L, 1L);
    }
    
    public void reload() {
        // The config is reloaded first so the later reloads, including each Check.reload, read the
        // new values.
        configManager.reload();
        messageManager.reload();
        checkManager.reloadChecks();
        if (injectionDetectionManager != null) {
            injectionDetectionManager.reload();
        }
        if (clientProtectionManager != null) {
            clientProtectionManager.reload();
        }
        if (joinLogManager != null) {
            joinLogManager.refreshLogFile();
        }
        getLogger().info("Configuration reloaded");
    }
    
    /**
     * Turns hex and ampersand color codes into section-sign codes. Example: &#ff0000 first becomes
     * §x§ff0000, the second pass spreads the six digits into §x§f§f§0§0§0§0, and the final replace
     * turns every remaining &, such as in &l, into §. A null message yields an empty string.
     */
    public static String colorize(String message) {
        if (message == null) return "";
        message = message.replaceAll("&#([A-Fa-f0-9]{6})", "\u00a7" + "x" + "\u00a7$1");
        message = message.replaceAll("\u00a7" + "x" + "\u00a7([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])([A-Fa-f0-9])", 
            "\u00a7" + "x" + "\u00a7$1\u00a7$2\u00a7$3\u00a7$4\u00a7$5\u00a7$6");
        return message.replace("&", "\u00a7");
    }
    
    public static FRAC getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public MessageManager getMessageManager() {
        return messageManager;
    }
    
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
    
    public CheckManager getCheckManager() {
        return checkManager;
    }
    
    public ViolationManager getViolationManager() {
        return violationManager;
    }
    
    public PunishmentManager getPunishmentManager() {
        return punishmentManager;
    }
    
    public AlertManager getAlertManager() {
        return alertManager;
    }
    
    public ExemptionManager getExemptionManager() {
        return exemptionManager;
    }
    
    public LogManager getLogManager() {
        return logManager;
    }
    
    public PacketManager getPacketManager() {
        return packetManager;
    }
    
    public ClientHistoryManager getClientHistoryManager() {
        return clientHistoryManager;
    }
    
    public JoinLogManager getJoinLogManager() {
        return joinLogManager;
    }
    
    public InjectionDetectionManager getInjectionDetectionManager() {
        return injectionDetectionManager;
    }
    
    public ClientProtectionManager getClientProtectionManager() {
        return clientProtectionManager;
    }
    
    public SchedulerManager getSchedulerManager() {
        return schedulerManager;
    }
    
    public boolean isFoliaDetected() {
        return foliaDetected;
    }
}
