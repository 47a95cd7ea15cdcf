/*
 * Runs a server-wide race in which players earn money by stepping onto new blocks and spend it on
 * upgrades from a recurring three-item shop, until one player's balance reaches a settable goal.
 * The /stepshop command starts, stops and resets the race, opens one extra shop per cycle and
 * reads or sets the goal. While a race runs, a repeating task counts down each player's shop
 * timer, opens the shop when it reaches zero, and redraws the balance and timer displays. Move
 * events price each newly entered block, add the owned upgrades' bonuses and random extras, credit
 * the balance and check for a win. Click and close events on the shop inventory handle purchases
 * and restart the countdown, and all of these handlers share the per-player maps keyed by UUID.
 */
package com.melrirex;

import static org.bukkit.Material.*;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Acts as both the plugin and its own event listener, so one instance holds all race state and
 * receives every registered event.
 */
public class MelriRex extends JavaPlugin implements Listener {

    /**
     * Winning balance. It can be changed at runtime by /stepshop threshold, which only accepts
     * values above zero.
     */
    private long goal = 1_000_000L;
    /**
     * 1,200 ticks, which is 60 seconds at 20 ticks per second. The HUD task subtracts 5 per run,
     * so a full countdown takes 240 runs.
     */
    private static final int SHOP_INTERVAL_TICKS = 20 * 60;
    private static final long JACKPOT_PAYOUT = 5_000L;
    private static final long MEGA_JACKPOT_PAYOUT = 20_000L;
    /**
     * US grouping, so 1000000 prints as 1,000,000 in every message and lore line.
     */
    private static final NumberFormat FMT = NumberFormat.getInstance(Locale.US);

    /**
     * Gates move handling and the manual shop command. HUD ticks only run while the scheduled task
     * exists, which start and stop keep in step with this flag.
     */
    private boolean active = false;
    private BukkitTask hudTask;

    /**
     * Ticks left until each player's next automatic shop. A missing entry means a full interval,
     * and closing a shop writes the full interval back.
     */
    private final Map<UUID, Integer> shopCountdown = new HashMap<>();
    private final Map<UUID, Long> balances = new HashMap<>();
    /**
     * Last block coordinates seen per player, so only moves into a different block can earn money.
     */
    private final Map<UUID, long[]> lastBlockPos = new HashMap<>();
    /**
     * Last earning message per player and how many ticks it stays in the action bar. The HUD
     * lowers the tick count by 5 on each run.
     */
    private final Map<UUID, String> stepHint = new HashMap<>();
    private final Map<UUID, Integer> stepHintTicks = new HashMap<>();
    private final Map<UUID, Set<Upgrade>> owned = new HashMap<>();
    /**
     * Shop inventory currently open per player. Its presence pauses that player's countdown and
     * marks the boss bar as open.
     */
    private final Map<UUID, Inventory> openShops = new HashMap<>();
    /**
     * Upgrades on offer, in the same order as shop slots 1, 4 and 7.
     */
    private final Map<UUID, Upgrade[]> shopOffers = new HashMap<>();
    private final Map<UUID, BossBar> shopBars = new HashMap<>();
    /**
     * Players who used the manual shop command in the current cycle. An entry is removed when
     * their automatic shop fires, which allows one manual opening per cycle.
     */
    private final Set<UUID> manualShops = new HashSet<>();
    private final Random random = new Random();

    /**
     * Upgrade catalogue shown in the shop. Its ordinal order is the starting order before the
     * offer pool is shuffled.
     */
    private enum Upgrade {
        MULTIPLIER(Material.EMERALD, "§aMoney Multiplier", 15_000, "§7+25% money on every step", 25),
        FLAT_BONUS(Material.GOLD_NUGGET, "§fGolden Boots", 12_000, "§7+$75 flat on every step", 75),
        INTEREST(Material.GOLD_INGOT, "§6Interest", 20_000, "§7+5% of balance every shop cycle", 5),
        SPRINT_BONUS(Material.SUGAR, "§cSprinter's Edge", 10_000, "§7+20% money while sprinting", 20),
        NIGHT_BONUS(Material.ENDER_PEARL, "§9Night Owl", 10_000, "§7+20% money at night", 20),
        CAVE_BONUS(Material.DEEPSLATE, "§8Deep Explorer", 10_000, "§7+20% money below Y=40", 20),
        SKY_BONUS(Material.FEATHER, "§fSky Walker", 10_000, "§7+20% money above Y=100", 20),
        WATER_BONUS(Material.HEART_OF_THE_SEA, "§bAqua Affinity", 12_000, "§7+25% money in water", 25),
        LAVA_BONUS(Material.MAGMA_CREAM, "§cFirewalker", 12_000, "§7+25% money near lava", 25),
        RAIN_BONUS(Material.WATER_BUCKET, "§3Storm Chaser", 10_000, "§7+20% money while raining", 20),
        ORE_BONUS(Material.RAW_IRON, "§5Fortune Steps", 18_000, "§7+30% money from rare blocks", 30),
        NETHER_BONUS(Material.NETHERRACK, "§4Nether Native", 15_000, "§7+30% money in the Nether", 30),
        END_BONUS(Material.END_STONE, "§dVoid Walker", 15_000, "§7+30% money in the End", 30),
        LUCKY_STEPS(Material.RABBIT_FOOT, "§dLucky Steps", 16_000, "§7+20% chance to double a step", 20),
        JACKPOT_STEPS(Material.NETHER_STAR, "§eJackpot Steps", 25_000, "§7+5% chance of a $" + FMT.format(JACKPOT_PAYOUT) + " bonus", 5),
        DAY_BONUS(Material.SUNFLOWER, "§eDay Walker", 10_000, "§7+20% money during the day", 20),
        DAWN_BONUS(Material.CLOCK, "§6Early Riser", 8_000, "§7+20% money at dawn", 20),
        PEAK_BONUS(Material.SNOWBALL, "§fMountain Peak", 12_000, "§7+25% money above Y=150", 25),
        ABYSS_BONUS(Material.OBSIDIAN, "§8Abyss Diver", 12_000, "§7+25% money below Y=0", 25),
        DESERT_BONUS(Material.SAND, "§eDesert Nomad", 8_000, "§7+15% money on sand", 15),
        SNOW_BONUS(Material.SNOW_BLOCK, "§bFrost Walker", 8_000, "§7+15% money on snow/ice", 15),
        FOREST_BONUS(Material.OAK_SAPLING, "§2Forest Ranger", 8_000, "§7+15% money on dirt/grass/wood", 15),
        URBAN_BONUS(Material.BRICK, "§7City Builder", 8_000, "§7+15% money on bricks/stone/concrete", 15),
        FULL_MOON_BONUS(Material.ENDER_EYE, "§5Full Moon", 14_000, "§7+30% money during a full moon", 30),
        WEEKEND_BONUS(Material.FIREWORK_ROCKET, "§dWeekend Warrior", 14_000, "§7+25% money on real-world weekends", 25),
        TRAVELER_BONUS(Material.COMPASS, "§aExplorer's Compass", 12_000, "§7+20% money 500+ blocks from spawn", 20),
        NOT_SNEAKING_BONUS(Material.LEATHER_BOOTS, "§fQuick Feet", 8_000, "§7+20% money while not sneaking", 20),
        TREASURE_HUNTER(Material.DIAMOND, "§bTreasure Hunter", 18_000, "§7+25% money from blocks worth $1,000+", 25),
        TRIPLE_LUCK(Material.RABBIT_FOOT, "§dTriple Luck", 18_000, "§7+10% chance to triple a step", 10),
        MEGA_JACKPOT(Material.BEACON, "§6Mega Jackpot", 35_000, "§7+3% chance of a $" + FMT.format(MEGA_JACKPOT_PAYOUT) + " bonus", 3),
        OCEAN_BONUS(Material.TROPICAL_FISH, "§bIsland Hopper", 10_000, "§7+20% money in Ocean biomes", 20),
        JUNGLE_BONUS(Material.JUNGLE_SAPLING, "§2Jungle Explorer", 10_000, "§7+20% money in Jungle biomes", 20),
        MOUNTAIN_BONUS(Material.STONE, "§fPeak Explorer", 10_000, "§7+20% money in Mountain biomes", 20),
        MUSHROOM_BONUS(Material.RED_MUSHROOM, "§dMycelium Wanderer", 14_000, "§7+25% money in Mushroom Fields", 25),
        SWAMP_BONUS(Material.LILY_PAD, "§2Swamp Dweller", 10_000, "§7+20% money in Swamp biomes", 20);

        final Material icon;
        final String display;
        final long cost;
        final String description;
        /**
         * Meaning depends on the upgrade: a percent bonus for most, a flat dollar amount for
         * FLAT_BONUS (75), a percent of balance for INTEREST, and a chance out of 100 for the luck
         * and jackpot upgrades.
         */
        final int magnitude;

        Upgrade(Material icon, String display, long cost, String description, int magnitude) {
            this.icon = icon;
            this.display = display;
            this.cost = cost;
            this.description = description;
            this.magnitude = magnitude;
        }
    }

    /**
     * Base dollar value of stepping on each listed block. Blocks not listed fall back to the rules
     * in getStepValue.
     */
    private static final Map<Material, Long> VALUES = new HashMap<>();
    static {
        // Each call assigns one value to a group of materials. A later call naming the same
        // material would replace the earlier value, because v uses put.
        v(1, GRASS_BLOCK, DIRT, COARSE_DIRT, ROOTED_DIRT, MYCELIUM, PODZOL);
        v(2, GRAVEL, SAND, RED_SAND);
        v(3, CLAY, SANDSTONE, RED_SANDSTONE, SMOOTH_SANDSTONE, CHISELED_SANDSTONE, NETHERRACK);
        v(4, SOUL_SAND, SOUL_SOIL, COBBLESTONE);
        v(5, STONE, SMOOTH_STONE, STONE_BRICKS, CRACKED_STONE_BRICKS, CHISELED_STONE_BRICKS);
        v(6, ANDESITE, DIORITE, GRANITE, POLISHED_ANDESITE, POLISHED_DIORITE, POLISHED_GRANITE);
        v(8, OAK_LOG, BIRCH_LOG, JUNGLE_LOG, SPRUCE_LOG, DARK_OAK_LOG, ACACIA_LOG, MANGROVE_LOG, CHERRY_LOG, OAK_PLANKS, BIRCH_PLANKS, JUNGLE_PLANKS, SPRUCE_PLANKS, DARK_OAK_PLANKS, ACACIA_PLANKS);
        v(10, ICE, SNOW_BLOCK, POWDER_SNOW);
        v(12, PACKED_ICE, TERRACOTTA);
        v(15, MAGMA_BLOCK, BASALT, POLISHED_BASALT, BLACKSTONE, POLISHED_BLACKSTONE);
        v(18, MOSSY_COBBLESTONE);
        v(20, PRISMARINE, PRISMARINE_BRICKS, DARK_PRISMARINE, SEA_LANTERN);
        // Ore values start at 100, the threshold at which ORE_BONUS applies in onMove.
        v(100, COAL_ORE, DEEPSLATE_COAL_ORE, COAL_BLOCK);
        v(250, IRON_ORE, DEEPSLATE_IRON_ORE, COPPER_ORE, DEEPSLATE_COPPER_ORE);
        v(400, LAPIS_ORE, DEEPSLATE_LAPIS_ORE);
        v(600, GOLD_ORE, DEEPSLATE_GOLD_ORE, REDSTONE_ORE, DEEPSLATE_REDSTONE_ORE);
        v(750, NETHER_GOLD_ORE);
        // Blocks worth 1,000 or more also count for TREASURE_HUNTER.
        v(1000, NETHER_QUARTZ_ORE);
        v(5000, DIAMOND_ORE, DEEPSLATE_DIAMOND_ORE, EMERALD_ORE, DEEPSLATE_EMERALD_ORE, ANCIENT_DEBRIS);
        v(2000, GLOWSTONE, SHROOMLIGHT);
        v(3000, CRYING_OBSIDIAN, OBSIDIAN);
        v(5000, BLUE_ICE, SPONGE, WET_SPONGE);
        v(3000, HONEY_BLOCK, SLIME_BLOCK);
        v(7_500, LODESTONE);
        v(10_000, CONDUIT);
        v(15_000, DIAMOND_BLOCK);
        v(20_000, EMERALD_BLOCK, GOLD_BLOCK);
        v(15_000, IRON_BLOCK);
        v(30_000, NETHERITE_SCRAP);
        v(50_000, BEACON);
        v(75_000, NETHERITE_BLOCK);
        v(250_000, DRAGON_EGG);
        v(500_000, BEDROCK);
    }

    private static void v(long val, Material... mats) {
        for (Material m : mats) VALUES.put(m, val);
    }

    @Override
    public void onEnable() {
        getServer().getPluginManager().registerEvents(this, this);
        // The executor always returns true, so the server never prints its own usage text. Every
        // error is reported through the messages below.
        getCommand("stepshop").setExecutor((sender, cmd, label, args) -> {
            if (args.length < 1) {
                sender.sendMessage("§7Usage: /stepshop <start|stop|reset|shop|threshold>");
                return true;
            }
            switch (args[0].toLowerCase()) {
                case "start" -> start();
                case "stop" -> stop();
                // Clears only money and upgrades. Countdowns, open shops and the running flag stay
                // as they are.
                case "reset" -> {
                    balances.clear();
                    owned.clear();
                    sender.sendMessage("§aReset.");
                }
                case "shop" -> {
                    if (!active) {
                        sender.sendMessage("§cChallenge isn't running.");
                        break;
                    }
                    if (sender instanceof Player p) {
                        // Set.add returns false when the player is already in the set, so a second
                        // manual opening in the same cycle is refused.
                        if (manualShops.add(p.getUniqueId())) openShop(p);
                        else p.sendMessage("§cYou already opened the shop this cycle.");
                    } else sender.sendMessage("§cOnly a player can open the shop.");
                }
                case "threshold" -> {
                    if (args.length < 2) {
                        sender.sendMessage("§eCurrent threshold: §a$" + FMT.format(goal));
                        break;
                    }
                    try {
                        // Keeps goal positive, which the HUD's balance-to-goal ratio and the win
                        // check depend on. Non-numeric text and values outside the long range land
                        // in the catch block.
                        long newGoal = Long.parseLong(args[1]);
                        if (newGoal <= 0) {
                            sender.sendMessage("§cThreshold must be greater than 0.");
                            break;
                        }
                        goal = newGoal;
                        sender.sendMessage("§aThreshold set to $" + FMT.format(goal));
                    } catch (NumberFormatException e) {
                        sender.sendMessage("§cInvalid number: " + args[1]);
                    }
                }
                default -> sender.sendMessage("§7Usage: /stepshop <start|stop|reset|shop|threshold>");
            }
            return true;
        });
    }

    @Override
    public void onDisable() {
        // Only cancels the timer. Shops and boss bars are not closed here.
        stopTasks();
    }

    private void start() {
        getServer().broadcastMessage("§7Thank you for watching §bPebblecast§7!");
        // Greeting title shown to every online player: 10 ticks fade-in, 60 ticks on screen, 20
        // ticks fade-out.
        getServer().getOnlinePlayers().forEach(p -> p.sendTitle("§bPebblecast", "§7Thank you for watching!", 10, 60, 20));
        // Restarting an active race stops it first, which cancels the old HUD timer before a new
        // one is scheduled. Without this, two timers would each lower the countdowns by 5 ticks
        // per run.
        if (active) stop();
        active = true;
        balances.clear();
        owned.clear();
        // A fresh race gives every player a full countdown and a new manual shop allowance.
        shopCountdown.clear();
        manualShops.clear();
        broadcast("§e§l💰 STEP SHOP CHALLENGE STARTED! §r§7Walk to earn money and buy 1 upgrade every 60s!");
        broadcast("§7Goal: §e§l$" + FMT.format(goal));
        // Runs on the main thread with no delay and then every 5 ticks. The countdown and
        // step-hint arithmetic assume this 5-tick period.
        hudTask = getServer().getScheduler().runTaskTimer(this, this::tick, 0L, 5L);
    }

    private void stop() {
        active = false;
        stopTasks();
        // closing fires InventoryCloseEvent, which removes entries from openShops
        new ArrayList<>(openShops.values()).forEach(Inventory::close);
        // Closing the shops has already removed their entries through onClose. Clearing again also
        // drops any entries whose close did not fire.
        openShops.clear();
        shopOffers.clear();
        // Hides each player's boss bar. Clearing the map makes updateHud create new bars in the
        // next race.
        shopBars.values().forEach(bb -> bb.removeAll());
        shopBars.clear();
        // An empty action bar removes the last balance line from the screen.
        getServer().getOnlinePlayers().forEach(p -> p.sendActionBar(Component.empty()));
        broadcast("§7Step Shop Challenge stopped.");
    }

    private void stopTasks() {
        if (hudTask != null) {
            hudTask.cancel();
            hudTask = null;
        }
    }

    /**
     * Called every 5 ticks by the HUD task. It counts down shop timers, opens any shop that is
     * due, and then redraws the HUD.
     */
    private void tick() {
        for (Player p : getServer().getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            // Players with a shop open keep their countdown frozen until onClose resets it.
            if (openShops.containsKey(id)) continue;
            // A first run for a player starts from 1,200 and stores 1,195. The 240th run reaches 0
            // and opens the shop.
            int remaining = shopCountdown.getOrDefault(id, SHOP_INTERVAL_TICKS) - 5;
            if (remaining <= 0) {
                // Automatic opening starts a new cycle, so the manual allowance is given back
                // here.
                manualShops.remove(id);
                openShop(p);
            } else {
                shopCountdown.put(id, remaining);
            }
        }
        updateHud();
    }

    /**
     * MONITOR priority runs after other listeners have had their say on the move. This handler
     * only reads the event and never changes it.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onMove(PlayerMoveEvent event) {
        if (!active) return;
        Player player = event.getPlayer();
        Location to = event.getTo();
        if (to == null) return;

        int bx = to.getBlockX(), by = to.getBlockY(), bz = to.getBlockZ();
        long[] last = lastBlockPos.get(player.getUniqueId());
        // Moves within the same block, such as turning or small steps, earn nothing. Only the
        // first event in a new block counts.
        if (last != null && last[0] == bx && last[1] == by && last[2] == bz) return;
        // The position is recorded before the ground check, so jumping into a block and landing in
        // that same block does not earn anything.
        lastBlockPos.put(player.getUniqueId(), new long[]{bx, by, bz});

        // Mid-air moves, for example while jumping or falling, give no money.
        if (!player.isOnGround()) return;

        long base = getStepValue(to);
        // Air and other non-solid blocks that are not listed have value 0 and end processing here.
        if (base <= 0) return;

        UUID id = player.getUniqueId();
        // An empty immutable set stands in for players who have bought nothing, so pctBonus and
        // contains checks need no null checks.
        Set<Upgrade> owns = owned.getOrDefault(id, Set.of());
        World world = to.getWorld();

        Block standing = to.getBlock();
        Block below = standing.getRelative(0, -1, 0);
        Material belowMat = below.getType();
        Material inMat = standing.getType();
        boolean inWater = belowMat == WATER || inMat == WATER;
        boolean inLava = belowMat == LAVA || inMat == LAVA;
        // Prefers the block underfoot. It falls back to the feet block when the one below is air
        // or water, for example a carpet or snow layer above air, or a player swimming at the
        // surface.
        Material standOn = (!belowMat.isAir() && belowMat != WATER) ? belowMat : inMat;
        String standOnName = standOn.name();
        // The biome key's path without its namespace, such as warm_ocean, so the substring tests
        // below match whole biome families.
        String biome = below.getBiome().getKey().getKey();

        // Every applicable percent bonus adds up into one fraction, so bonuses never compound with
        // each other. For example, 25% plus 20% gives 0.45.
        double pct = 0;
        pct += pctBonus(owns, Upgrade.MULTIPLIER);
        if (player.isSprinting()) pct += pctBonus(owns, Upgrade.SPRINT_BONUS);
        if (!player.isSneaking()) pct += pctBonus(owns, Upgrade.NOT_SNEAKING_BONUS);

        long time = world.getTime();
        // World time runs from 0 to 23,999 ticks. 13,000 to 22,999 counts as night and everything
        // else as day, so exactly one of the two bonuses below can apply.
        boolean isNight = time >= 13000 && time < 23000;
        if (isNight) pct += pctBonus(owns, Upgrade.NIGHT_BONUS);
        if (!isNight) pct += pctBonus(owns, Upgrade.DAY_BONUS);
        // Dawn wraps around midnight (22,500 to 23,999 and 0 to 999), so it overlaps the end of
        // night and the start of day.
        if (time >= 22500 || time < 1000) pct += pctBonus(owns, Upgrade.DAWN_BONUS);

        if (to.getBlockY() < 40) pct += pctBonus(owns, Upgrade.CAVE_BONUS);
        if (to.getBlockY() > 100) pct += pctBonus(owns, Upgrade.SKY_BONUS);
        if (to.getBlockY() > 150) pct += pctBonus(owns, Upgrade.PEAK_BONUS);
        if (to.getBlockY() < 0) pct += pctBonus(owns, Upgrade.ABYSS_BONUS);
        if (inWater) pct += pctBonus(owns, Upgrade.WATER_BONUS);
        if (inLava) pct += pctBonus(owns, Upgrade.LAVA_BONUS);
        if (world.hasStorm()) pct += pctBonus(owns, Upgrade.RAIN_BONUS);

        // Uses the base value, so water (2,000) and lava (15,000) also count as rare blocks
        // alongside ores.
        if (base >= 100) pct += pctBonus(owns, Upgrade.ORE_BONUS);
        if (base >= 1000) pct += pctBonus(owns, Upgrade.TREASURE_HUNTER);
        if (world.getEnvironment() == World.Environment.NETHER) pct += pctBonus(owns, Upgrade.NETHER_BONUS);
        if (world.getEnvironment() == World.Environment.THE_END) pct += pctBonus(owns, Upgrade.END_BONUS);

        // Name substrings group materials into families: SANDSTONE matches SAND, PACKED_ICE
        // matches ICE, STONE_BRICKS matches BRICK, and OAK_LOG matches LOG.
        if (standOnName.contains("SAND")) pct += pctBonus(owns, Upgrade.DESERT_BONUS);
        if (standOnName.contains("SNOW") || standOnName.contains("ICE")) pct += pctBonus(owns, Upgrade.SNOW_BONUS);
        if (standOnName.contains("DIRT") || standOnName.contains("GRASS") || standOnName.contains("LOG") || standOnName.contains("WOOD")) pct += pctBonus(owns, Upgrade.FOREST_BONUS);
        if (standOnName.contains("BRICK") || standOnName.contains("CONCRETE") || standOnName.contains("TERRACOTTA")) pct += pctBonus(owns, Upgrade.URBAN_BONUS);

        // Each call reads the world clock and the system clock on every counted step.
        if (isFullMoon(world)) pct += pctBonus(owns, Upgrade.FULL_MOON_BONUS);
        if (isWeekend()) pct += pctBonus(owns, Upgrade.WEEKEND_BONUS);
        if (to.distance(world.getSpawnLocation()) >= 500) pct += pctBonus(owns, Upgrade.TRAVELER_BONUS);

        if (biome.contains("ocean")) pct += pctBonus(owns, Upgrade.OCEAN_BONUS);
        if (biome.contains("jungle")) pct += pctBonus(owns, Upgrade.JUNGLE_BONUS);
        if (biome.contains("peak") || biome.contains("windswept") || biome.contains("grove") || biome.contains("meadow")) pct += pctBonus(owns, Upgrade.MOUNTAIN_BONUS);
        if (biome.contains("mushroom")) pct += pctBonus(owns, Upgrade.MUSHROOM_BONUS);
        if (biome.contains("swamp")) pct += pctBonus(owns, Upgrade.SWAMP_BONUS);

        // A stone step (5) with MULTIPLIER and sprinting gives round(5 × 1.45) = round(7.25) = 7.
        // With FLAT_BONUS that becomes 82.
        long earned = Math.round(base * (1.0 + pct));
        if (owns.contains(Upgrade.FLAT_BONUS)) earned += Upgrade.FLAT_BONUS.magnitude;

        String tag = "";
        // Each luck roll is independent, with nextInt(100) below the magnitude. Doubling comes
        // before tripling, so both together multiply by 6. Jackpots are added afterward and are
        // never multiplied. The tag shows only the last roll that hit.
        if (owns.contains(Upgrade.LUCKY_STEPS) && random.nextInt(100) < Upgrade.LUCKY_STEPS.magnitude) {
            earned *= 2;
            tag = " §d✦LUCKY!";
        }
        if (owns.contains(Upgrade.TRIPLE_LUCK) && random.nextInt(100) < Upgrade.TRIPLE_LUCK.magnitude) {
            earned *= 3;
            tag = " §d✦✦TRIPLE!";
        }
        if (owns.contains(Upgrade.JACKPOT_STEPS) && random.nextInt(100) < Upgrade.JACKPOT_STEPS.magnitude) {
            earned += JACKPOT_PAYOUT;
            tag = " §e★JACKPOT +$" + FMT.format(JACKPOT_PAYOUT) + "!";
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.8f);
        }
        if (owns.contains(Upgrade.MEGA_JACKPOT) && random.nextInt(100) < Upgrade.MEGA_JACKPOT.magnitude) {
            earned += MEGA_JACKPOT_PAYOUT;
            tag = " §6★★MEGA JACKPOT +$" + FMT.format(MEGA_JACKPOT_PAYOUT) + "!";
            player.playSound(player.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 2.0f);
        }

        // No upper bound is applied. The win check compares the new total against the current
        // goal.
        long bal = balances.getOrDefault(id, 0L) + earned;
        balances.put(id, bal);

        String blockName = formatName(standOn);
        stepHint.put(id, "§7(" + blockName + ") §a§l+$" + FMT.format(earned) + tag);
        // 30 ticks at 5 per HUD run shows the hint on six redraws, about 1.5 seconds.
        stepHintTicks.put(id, 30);

        // Reaching the goal stops the race at once. Later moves return early because active is
        // false.
        if (bal >= goal) triggerWin(player);
    }

    private boolean isFullMoon(World world) {
        // Counts whole in-game days from the world's full time and treats the first day of every
        // eight-day cycle as the full moon. For example, full time 192,000 is day 8, and 8 % 8 ==
        // 0.
        long day = world.getFullTime() / 24000;
        return day % 8 == 0;
    }

    /**
     * Uses the server's default time zone and locale, not the player's.
     */
    private boolean isWeekend() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int day = cal.get(java.util.Calendar.DAY_OF_WEEK);
        return day == java.util.Calendar.SATURDAY || day == java.util.Calendar.SUNDAY;
    }

    private double pctBonus(Set<Upgrade> owns, Upgrade u) {
        // Turns a percent magnitude into a fraction: 25 becomes 0.25. Upgrades the player does not
        // own add 0.
        return owns.contains(u) ? u.magnitude / 100.0 : 0.0;
    }

    /**
     * Base value of a step. Lava beats water, and both beat any block value. A listed block
     * underfoot comes before a listed feet block. An unlisted solid block is worth 1, and anything
     * else is worth 0.
     */
    private long getStepValue(Location loc) {
        World world = loc.getWorld();
        if (world == null) return 0;
        Block standing = loc.getBlock();
        Block below = standing.getRelative(0, -1, 0);
        Material mat = below.getType();
        Material inMat = standing.getType();
        if (mat == LAVA || inMat == LAVA) return 15_000;
        if (mat == WATER || inMat == WATER) return 2_000;
        long val = VALUES.getOrDefault(mat, 0L);
        if (val == 0) val = VALUES.getOrDefault(inMat, 0L);
        // Unlisted solid blocks such as wool still pay 1, so walking on any ground earns
        // something.
        if (val == 0 && mat.isSolid()) val = 1;
        return val;
    }

    private void openShop(Player p) {
        // Interest is paid each time a shop opens, whether automatically or by command, so a
        // manual opening adds one extra payment per cycle.
        applyInterest(p);

        // Offers come only from upgrades the player does not own yet, so no upgrade can be bought
        // twice.
        Set<Upgrade> owns = owned.getOrDefault(p.getUniqueId(), Set.of());
        List<Upgrade> pool = new ArrayList<>();
        for (Upgrade u : Upgrade.values()) {
            if (!owns.contains(u)) pool.add(u);
        }
        Collections.shuffle(pool, random);

        // Fewer than three upgrades left gives fewer offers. With everything owned, count is 0 and
        // the shop shows only filler.
        int count = Math.min(3, pool.size());
        Upgrade[] offers = new Upgrade[count];
        for (int i = 0; i < count; i++) offers[i] = pool.get(i);
        shopOffers.put(p.getUniqueId(), offers);

        // Nine slots is one chest row. There is no holder, so onClick and onClose recognise the
        // shop by object identity through openShops.
        Inventory inv = getServer().createInventory(null, 9, Component.text("§8§lUpgrade Shop"));

        ItemStack filler = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta fm = filler.getItemMeta();
        fm.displayName(Component.text(" "));
        filler.setItemMeta(fm);
        // Grey panes fill every slot except 1, 4 and 7, which hold the offers.
        for (int slot : new int[]{0, 2, 3, 5, 6, 8}) inv.setItem(slot, filler);

        // three selectable offers sit in slots 1, 4, 7
        int[] slots = {1, 4, 7};
        for (int i = 0; i < count; i++) inv.setItem(slots[i], buildOfferItem(offers[i]));
        // Empty offer slots get filler. The click handler still rejects those slots because
        // offerIndex is not below offers.length.
        for (int i = count; i < 3; i++) inv.setItem(slots[i], filler);

        // Recorded before opening, because opening an inventory can close the previous one and
        // fire onClose. The shop must already be tracked when the countdown is paused.
        openShops.put(p.getUniqueId(), inv);
        p.openInventory(inv);
        p.playSound(p.getLocation(), Sound.BLOCK_CHEST_OPEN, 1f, 1f);
        p.sendTitle("§6§lUPGRADE SHOP", "§7Pick 1 upgrade to earn faster!", 5, 40, 10);
    }

    private ItemStack buildOfferItem(Upgrade u) {
        ItemStack item = new ItemStack(u.icon);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Component.text(u.display));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text(u.description));
        lore.add(Component.text("§7Cost: §e$" + FMT.format(u.cost)));
        lore.add(Component.text("§aClick to purchase!"));
        meta.lore(lore);
        item.setItemMeta(meta);
        return item;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player p)) return;
        Inventory shop = openShops.get(p.getUniqueId());
        if (shop == null) return;
        if (event.getView().getTopInventory() != shop) return;
        // Cancels every click while the shop is the top view, including clicks in the player's own
        // inventory. This stops items from being moved in or out.
        event.setCancelled(true);
        if (event.getClickedInventory() != shop) return;

        // Maps the three offer slots to indexes in shopOffers. Clicks on filler slots return
        // early.
        int offerIndex = switch (event.getSlot()) {
            case 1 -> 0;
            case 4 -> 1;
            case 7 -> 2;
            default -> -1;
        };
        if (offerIndex < 0) return;

        Upgrade[] offers = shopOffers.get(p.getUniqueId());
        if (offers == null || offerIndex >= offers.length) return;
        Upgrade u = offers[offerIndex];
        long bal = balances.getOrDefault(p.getUniqueId(), 0L);
        // If the player cannot afford it, the shop stays open, so another offer can still be
        // chosen in the same cycle.
        if (bal < u.cost) {
            p.sendMessage("§cNot enough money! Need §e$" + FMT.format(u.cost));
            p.playSound(p.getLocation(), Sound.ENTITY_VILLAGER_NO, 1f, 1f);
            return;
        }
        // The balance never goes below zero, because this line only runs when bal is at least the
        // cost.
        balances.put(p.getUniqueId(), bal - u.cost);
        owned.computeIfAbsent(p.getUniqueId(), id -> new HashSet<>()).add(u);
        p.sendMessage("§aPurchased " + u.display + "§a!");
        p.playSound(p.getLocation(), Sound.ENTITY_PLAYER_LEVELUP, 1f, 1.2f);
        // Closing fires onClose, which clears the shop state and restarts the 60-second countdown.
        // Only one upgrade can be bought per shop.
        p.closeInventory();
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player p)) return;
        Inventory shop = openShops.get(p.getUniqueId());
        // The identity check skips close events for any other inventory the player had open.
        if (shop != null && event.getInventory() == shop) {
            openShops.remove(p.getUniqueId());
            shopOffers.remove(p.getUniqueId());
            // Any shop closing, manual or automatic, bought from or not, restarts the full
            // 60-second countdown.
            shopCountdown.put(p.getUniqueId(), SHOP_INTERVAL_TICKS);
        }
    }

    private void applyInterest(Player p) {
        if (!owned.getOrDefault(p.getUniqueId(), Set.of()).contains(Upgrade.INTEREST)) return;
        long bal = balances.getOrDefault(p.getUniqueId(), 0L);
        // 5% rounded to the nearest dollar. A balance of 40,000 gains 2,000, and 9 gains
        // round(0.45) = 0, which is skipped.
        long gain = Math.round(bal * (Upgrade.INTEREST.magnitude / 100.0));
        if (gain > 0) {
            balances.put(p.getUniqueId(), bal + gain);
            p.sendMessage("§6Interest: §a+$" + FMT.format(gain));
        }
    }

    private void triggerWin(Player winner) {
        // Stops the race first, so the move that triggered the win is the last one that earns
        // money.
        stop();
        broadcast("§6§l★ " + winner.getName() + " REACHED $" + FMT.format(goal) + "! ★");
        getServer().getOnlinePlayers().forEach(p -> {
            p.sendTitle("§6§l$" + FMT.format(goal) + "!", "§e§l" + winner.getName() + " WON!", 5, 100, 20);
            p.playSound(p.getLocation(), Sound.UI_TOAST_CHALLENGE_COMPLETE, 1f, 0.8f);
        });
    }

    /**
     * Redraws, for every online player, the action-bar balance with a ten-cell progress bar, the
     * boss-bar shop timer and any recent step hint.
     */
    private void updateHud() {
        for (Player p : getServer().getOnlinePlayers()) {
            UUID id = p.getUniqueId();
            long bal = balances.getOrDefault(id, 0L);
            // Fraction of the goal, capped at 1. For example, 350,000 of 1,000,000 gives 0.35,
            // which fills 3 cells.
            double pct = Math.min(1.0, (double) bal / goal);
            int filled = (int) (pct * 10);
            StringBuilder bar = new StringBuilder("§a");
            // Filled cells inherit the green code at the start. The first empty cell switches to
            // grey.
            for (int i = 0; i < 10; i++) bar.append(i < filled ? "█" : "§7░");
            String base = "§e§l$" + FMT.format(bal) + " §r" + bar;

            // An open shop shows 0 seconds. A missing countdown shows the full 60.
            int remainingTicks = openShops.containsKey(id) ? 0 : shopCountdown.getOrDefault(id, SHOP_INTERVAL_TICKS);
            int seconds = Math.max(0, remainingTicks / 20);
            // Bars are created the first time they are needed and kept in shopBars, so stop can
            // remove them all.
            BossBar shopBar = shopBars.computeIfAbsent(id, uid -> {
                BossBar bb = getServer().createBossBar("", BarColor.YELLOW, BarStyle.SOLID);
                bb.addPlayer(p);
                return bb;
            });
            if (openShops.containsKey(id)) {
                shopBar.setTitle("§6Shop is open!");
                shopBar.setProgress(0.0);
            } else {
                shopBar.setTitle("§6Next Shop: §e" + seconds + "s");
                // The bar drains as the countdown falls. For example, 600 of 1,200 ticks left
                // shows half the bar. The clamp keeps the value within the 0 to 1 range the bar
                // accepts.
                shopBar.setProgress(Math.max(0.0, Math.min(1.0, remainingTicks / (double) SHOP_INTERVAL_TICKS)));
            }

            int ticks = stepHintTicks.getOrDefault(id, 0);
            if (ticks > 0) {
                p.sendActionBar(Component.text(base + "  " + stepHint.getOrDefault(id, "")));
                // Counts down in steps of 5 to match the task period. After reaching 0 or below,
                // only the balance line is shown.
                stepHintTicks.put(id, ticks - 5);
            } else {
                p.sendActionBar(Component.text(base));
            }
        }
    }

    /**
     * Converts an enum name to title case for the step hint, so DEEPSLATE_IRON_ORE becomes
     * Deepslate Iron Ore.
     */
    private String formatName(Material m) {
        String[] words = m.name().split("_");
        StringBuilder sb = new StringBuilder();
        for (String w : words) {
            if (sb.length() > 0) sb.append(" ");
            sb.append(Character.toUpperCase(w.charAt(0)));
            sb.append(w.substring(1).toLowerCase());
        }
        return sb.toString();
    }

    /**
     * Sends the message to everyone on the server, including the console.
     */
    private void broadcast(String msg) {
        getServer().broadcastMessage(msg);
    }
}
